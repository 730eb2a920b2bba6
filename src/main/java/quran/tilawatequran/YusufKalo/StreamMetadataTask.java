package quran.tilawatequran.YusufKalo;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote file by its URI; null when they cannot be read. */
final class StreamMetadataTask extends MetadataTask<String> {

	StreamMetadataTask(final TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(final String... params) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing more to free.
			}
		}
	}
}
