/*
 * Fills the owner's track-info fields when a lookup completes, taking title and description from
 * the item and artist, album and year from the result. It then refreshes the view and shows dialog
 * 2 after removing dialog 3.
 */
package quran.tilawatequran.YusufKalo;

/** Handler for a track metadata operation. */
final class TrackInfoHandler implements TrackInfoCallback {

	final Audio358368 owner;
	final AudioItem item;

	TrackInfoHandler(final Audio358368 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;
		// A null result gives empty strings for artist, album and year, not null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
