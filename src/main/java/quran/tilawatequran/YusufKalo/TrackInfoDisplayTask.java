/*
 * Shows track info without fetched tags. It removes dialog 3, fills the owner's fields from the
 * item's title and description, blanks artist, album, year and shoutcast, then refreshes the view
 * and shows dialog 2.
 */
package quran.tilawatequran.YusufKalo;

/** Runnable to display a track's info without fetched tags. */
final class TrackInfoDisplayTask implements Runnable {

	final Audio358368 owner;
	final AudioItem item;

	TrackInfoDisplayTask(final Audio358368 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
