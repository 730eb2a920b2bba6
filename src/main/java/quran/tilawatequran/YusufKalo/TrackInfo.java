/*
 * Holds either a file's artist, album and year or a stream server's numbers and now-playing text,
 * depending on which constructor built it. The fields of the other kind keep their defaults, null
 * or 0, and nowPlaying is "" for file tags.
 */
package quran.tilawatequran.YusufKalo;

/** A track's info: the tags of a file, or a live stream server's stats and current song. */
final class TrackInfo {

	/**
	 * Shared by every empty() call while artist, album and year stay writable, so a write through
	 * any holder changes what all of them see.
	 */
	private static final TrackInfo EMPTY = new TrackInfo("", "", "");

	String artist;
	String album;
	String year;
	/** The stream server's status; 0 = offline. */
	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private final String nowPlaying;

	/** A file's tags. */
	TrackInfo(final String artist, final String album, final String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
		nowPlaying = "";
	}

	/** A live stream server's stats and the song it plays. */
	TrackInfo(final int online, final int currentListeners, final int uniqueListeners,
			final int peakListeners, final int maxListeners, final int bitrate, final String nowPlaying) {
		this.online = online;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.nowPlaying = nowPlaying;
	}

	/** The song a live stream plays now; "" when none. */
	String getNowPlaying() {
		return nowPlaying;
	}

	/** The one shared "no info" instance; callers compare it by reference. */
	static TrackInfo empty() {
		return EMPTY;
	}
}
