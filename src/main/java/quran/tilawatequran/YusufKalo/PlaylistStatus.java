/*
 * The constants fall into loading, expanding and saving, each with a running state followed by its
 * outcomes, and UNKNOWN comes before any of them.
 */
package quran.tilawatequran.YusufKalo;

/**
 * Where a playlist manager stands with its playlist. The managers store the name in their
 * preferences and send it in their ERROR broadcasts, so the names are part of the stored state.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** The saved file was loaded and is younger than the requested age. */
    FRESH,
    /** The saved file was loaded but is older than the requested age. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
