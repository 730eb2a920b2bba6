/*
 * Runs MetadataTask's shared tag reading on a worker thread for one bundled asset, passed as an
 * AssetFileDescriptor.
 */
package quran.tilawatequran.YusufKalo;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of a bundled asset; null when they cannot be read. Closes the descriptor. */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	AssetMetadataTask(final TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(final AssetFileDescriptor... params) {
		final AssetFileDescriptor descriptor = params[0];
		// The start offset and length are needed because an asset's descriptor can span the whole
		// package file, not only the asset.
		return readTags(retriever -> retriever.setDataSource(descriptor.getFileDescriptor(),
				descriptor.getStartOffset(), descriptor.getLength()), descriptor);
	}
}
