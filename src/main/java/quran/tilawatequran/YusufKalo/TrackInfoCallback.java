package quran.tilawatequran.YusufKalo;

/** Receives the result of a track info task. */
interface TrackInfoCallback {

	/** trackInfo is null when the info could not be read. */
	void onTrackInfo(TrackInfo trackInfo);
}
