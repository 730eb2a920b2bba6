/*
 * Both time entry points reduce to whole seconds and share format, which splits them into hours,
 * minutes and seconds. The size helpers fill a caller's format string with Formatter's short
 * sizes. toProgressUnits scales bytes down so that a ProgressBar's int fields can hold them.
 */
package quran.tilawatequran.YusufKalo;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times ("m:ss", or "h:mm:ss" from one hour on) and download sizes.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A time in milliseconds as "m:ss" or "h:mm:ss". Negative times read "0:00". */
    public static String formatMillis(int ms) {
        // Dividing by 1000L truncates toward zero, so 999 ms reads "0:00", and -500 ms becomes 0
        // before format sees it.
        return format(ms / 1000L);
    }

    /** A time in seconds as "m:ss" or "h:mm:ss". Negative times read "0:00". */
    public static String formatSeconds(int s) {
        return format(s);
    }

    private static String format(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        long hours = seconds / 3600;
        // The modulo matters only when hours show: 3725 s gives 1 h, 2 min, 5 s and reads
        // "1:02:05", while 125 s reads "2:05".
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * fmt (a string with one %s, e.g. R.string.downloading_x_bytesize) filled with bytes as a
     * short size such as "1.2 MB".
     */
    public static String formatBytes(Context context, long bytes, String fmt) {
        return String.format(fmt, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * fmt (a string with two %s, e.g. R.string.downloading_x_of_y_bytesize) filled with the
     * downloaded and the total size as short sizes.
     */
    public static String formatByteProgress(Context context, long done, long total, String fmt) {
        return String.format(fmt, Formatter.formatShortFileSize(context, done),
                Formatter.formatShortFileSize(context, total));
    }

    /** A byte count on the int scale used for ProgressBar max and progress: KiB, capped at Integer.MAX_VALUE. */
    public static int toProgressUnits(long bytes) {
        // Dividing first keeps the value in int range for all but huge inputs: 5,000,000 bytes
        // give 4882. Negative counts stay negative.
        return (int) Math.min(bytes / 1024L, Integer.MAX_VALUE);
    }
}
