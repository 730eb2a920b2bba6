/*
 * Each lookup builds a one-attribute TypedArray from the context's current theme, reads index 0
 * and recycles the array in a finally block, so it is released even when reading throws. The
 * colour helpers return plain ARGB ints. getSecondaryColor combines a caller's colour with the
 * alpha of the theme's secondary text colour.
 */
package quran.tilawatequran.YusufKalo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
public final class ThemeUtils {

    /** The colour returned when the theme does not set the attribute (Color.WHITE, i.e. -1). */
    static final int NO_COLOR = Color.WHITE;

    private ThemeUtils() {
    }

    /**
     * The colour the theme gives to attr (the default colour of a colour state list), or -1
     * (Color.WHITE) when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        // A one-element attribute array, so the value is always at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, NO_COLOR);
        } finally {
            // TypedArrays are pooled; recycle hands this one back, and it must not be read
            // afterwards.
            a.recycle();
        }
    }

    /** The resource id (a style, a colour, ...) the theme gives to attr, or 0 when unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** A context with themeRes applied over the context's own theme. */
    public static Context wrapTheme(Context context, int themeRes) {
        // Nothing is cached: each call wraps again, and attributes resolved through the result see
        // themeRes layered over the base theme.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's android:colorAccent. */
    public static int getAccentColor(Context context) {
        return resolveColor(context, android.R.attr.colorAccent);
    }

    /** The theme's android:textColorPrimary, the colour of titles. */
    public static int getTitleColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * color softened the way the theme softens secondary text: its red, green and blue with the
     * alpha of the theme's android:textColorSecondary. color is returned as it is when the theme
     * does not set textColorSecondary.
     */
    public static int getSecondaryColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            // Without a value, getColor would return color itself, and the result would be color
            // unchanged anyway; this returns early.
            if (!a.hasValue(0)) {
                return color;
            }
            int secondary = a.getColor(0, color);
            // Keeps color's red, green and blue and takes only the alpha of the secondary colour:
            // color 0xFF2196F3 with a secondary of 0x8A000000 gives 0x8A2196F3.
            return (color & 0x00FFFFFF) | (Color.alpha(secondary) << 24);
        } finally {
            a.recycle();
        }
    }
}
