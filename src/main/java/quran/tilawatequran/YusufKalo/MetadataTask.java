package quran.tilawatequran.YusufKalo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Reads a track's info in the background and hands it to a callback on the main thread. */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

	final TrackInfoCallback callback;

	MetadataTask(final TrackInfoCallback callback) {
		this.callback = callback;
	}

	/** Not called once the task is cancelled, so a cancelled task reports nothing. */
	@Override
	protected void onPostExecute(final TrackInfo result) {
		callback.onTrackInfo(result);
	}

	/** The artist, album and year tags of the retriever's data source. */
	static TrackInfo readTags(final MediaMetadataRetriever retriever) {
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}
}
