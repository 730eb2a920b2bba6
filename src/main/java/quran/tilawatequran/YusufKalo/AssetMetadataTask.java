package quran.tilawatequran.YusufKalo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset; null when they cannot be read. Closes the descriptor. */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	AssetMetadataTask(final TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(final AssetFileDescriptor... params) {
		final AssetFileDescriptor descriptor = params[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				descriptor.close();
			} catch (IOException e) {
				// Nothing more to free.
			}
		}
	}
}
