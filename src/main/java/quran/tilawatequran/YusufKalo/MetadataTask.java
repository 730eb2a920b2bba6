/*
 * Base for background metadata readers: a subclass computes a TrackInfo in doInBackground, and
 * onPostExecute delivers it, possibly null, to the callback on the main thread. readTags is a
 * shared helper that lets the caller point a MediaMetadataRetriever at any data source and then
 * collects the artist, album and year tags.
 */
package quran.tilawatequran.YusufKalo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.Closeable;
import java.io.IOException;
import java.util.function.Consumer;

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

	/**
	 * The artist, album and year tags of the track that source points a retriever at; null when
	 * they cannot be read. Closes source's descriptor, when it has one, afterwards.
	 */
	static TrackInfo readTags(final Consumer<MediaMetadataRetriever> source, final Closeable descriptor) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// source sets the retriever's data source; a bad source throws a RuntimeException,
			// which the catch below turns into a null result.
			source.accept(retriever);
			return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// The retriever is freed on every path, including a failed source, and the
				// descriptor is closed after it.
				retriever.release();
				if (descriptor != null) {
					descriptor.close();
				}
			} catch (IOException e) {
				// Nothing more to free.
			}
		}
	}
}
