package quran.tilawatequran.YusufKalo;

import android.widget.Toast;

/** Runnable to notify the user of a failure to display a track's metadata. */
final class TrackInfoErrorTask implements Runnable {

	final Audio358368 owner;

	TrackInfoErrorTask(final Audio358368 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the toast, and dialog 2 is never opened.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
