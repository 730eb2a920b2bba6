/*
 * Relays one item's metadata-load callbacks to the owner: a result goes to showTrackInfo with that
 * item, and a status of -3 or -1 keeps the source.
 */
package quran.tilawatequran.YusufKalo;

/** Handler for a track metadata load operation. */
final class PlaylistLoadHandler implements MetadataLoadTask.PlaylistLoadListener {

	final Audio358368 owner;
	final AudioItem item;

	PlaylistLoadHandler(final Audio358368 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoadStatus(final String source, final int status) {
		// Any other status leaves lastBadHtml as it was.
		if ((status == -3) || (status == -1))
			owner.lastBadHtml = source;
	}

	@Override
	public final void onLoadResult(final TrackInfo metadata) {
		owner.showTrackInfo(item, metadata);
	}
}
