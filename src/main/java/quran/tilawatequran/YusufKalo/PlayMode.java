package quran.tilawatequran.YusufKalo;

/**
 * How a remote podcast episode is played. The constant names are the stored values of the
 * DEFAULT_PLAY_MODE list preference (see PodcastPreferences.getDefaultPlayMode).
 */
public enum PlayMode {
    /** Play the remote file while it is fetched. */
    STREAM,
    /** Download the file into the cache first, then play the cached copy. */
    DOWNLOAD_AND_PLAY
}
