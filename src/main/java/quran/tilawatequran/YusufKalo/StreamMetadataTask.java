/*
 * Gives MetadataTask its callback and supplies only how readTags points the retriever at a remote
 * URI.
 */
package quran.tilawatequran.YusufKalo;

import java.util.HashMap;

/** Reads the tags of a remote file by its URI; null when they cannot be read. */
final class StreamMetadataTask extends MetadataTask<String> {

	StreamMetadataTask(final TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(final String... params) {
		// Only params[0] is read, and the empty header map adds no request headers.
		return readTags(retriever -> retriever.setDataSource(params[0], new HashMap<String, String>()), null);
	}
}
