/*
 * Tries a fixed list of date patterns in turn against a feed date with its leading day name
 * removed, and returns the first result that consumes the whole text.
 */
package quran.tilawatequran.YusufKalo;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates found in feeds: RFC 822 (with or without the day name and the seconds, zones
 * as "+0100" or names such as "GMT").
 */
public final class DateParser {

    /**
     * Tried in order: patterns with seconds before those without, and a numeric zone before a
     * named zone.
     */
    private static final String[] PATTERNS = {
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm z",
    };

    private DateParser() {
    }

    /**
     * The date text names, or null when no pattern matches the whole text. An RFC 822 day name
     * ("Mon, ") is skipped, so a feed's wrong day name does not reject its date.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "");
        for (String pattern : PATTERNS) {
            // A new formatter for each try, since SimpleDateFormat keeps parse state and is not
            // thread-safe; Locale.US makes month names such as Feb parse whatever the device
            // language.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
