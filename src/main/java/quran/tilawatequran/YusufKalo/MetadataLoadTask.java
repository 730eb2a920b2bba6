/*
 * Fetches a live stream's server status page on a background thread, takes the text between the
 * body tags, splits it into seven comma-separated values and builds a TrackInfo from them. Every
 * read or parse failure goes through fail, which first reports a status code to the optional
 * PlaylistLoadListener and then yields null. MetadataTask.onPostExecute then hands the TrackInfo
 * or null to the callback on the main thread; for a listener, that callback is its onLoadResult.
 */
package quran.tilawatequran.YusufKalo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a live stream server's status page ("/7.html" at the stream's scheme, host and port),
 * whose body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * The result is null when the page could not be read or understood.
 */
final class MetadataLoadTask extends MetadataTask<String> {

	/** Hears a failed load's status (before the result), then the result. */
	interface PlaylistLoadListener {

		/** source is the stream's URI; status -1: the page could not be read, -3: it could not be understood. */
		void onLoadStatus(String source, int status);

		void onLoadResult(TrackInfo trackInfo);
	}

	/** Servers of this kind answer plain HTML to a browser. */
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";
	private static final int TIMEOUT_MS = 15000;

	private final PlaylistLoadListener loadListener;

	MetadataLoadTask(final TrackInfoCallback callback) {
		super(callback);
		loadListener = null;
	}

	MetadataLoadTask(final PlaylistLoadListener loadListener) {
		super(loadListener::onLoadResult);
		this.loadListener = loadListener;
	}

	@Override
	protected TrackInfo doInBackground(final String... params) {
		final String uri = params[0];
		final String page;
		try {
			page = readStatusPage(uri);
		} catch (IOException e) {
			return fail(uri, -1);
		}
		// The tags are searched for in a lowercased copy so that <BODY> matches as well, and the
		// indexes found there are then used on the original page.
		final String lower = page.toLowerCase(Locale.ROOT);
		final int start = lower.indexOf("<body>");
		final int end = lower.indexOf("</body>");
		if (start < 0 || end < start) {
			return fail(uri, -3);
		}
		// The song title, last, may itself hold commas.
		final String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
		// Fewer than seven values cannot fill every field, and the limit of 7 means there are
		// never more: "1,1,5,100,3,128,A, B" gives the title "A, B".
		if (values.length < 7) {
			return fail(uri, -3);
		}
		try {
			// Values are passed by position: index 1 (stream status) goes first, then 0, 4, 2, 3
			// and 5, with the title last; one non-numeric counter fails the whole page.
			return new TrackInfo(Integer.parseInt(values[1].trim()), Integer.parseInt(values[0].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[2].trim()),
					Integer.parseInt(values[3].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
		} catch (NumberFormatException e) {
			return fail(uri, -3);
		}
	}

	private TrackInfo fail(final String uri, final int status) {
		// A cancelled task reports no status, just as onPostExecute is skipped for it.
		if (loadListener != null && !isCancelled()) {
			loadListener.onLoadStatus(uri, status);
		}
		return null;
	}

	private static String readStatusPage(final String uri) throws IOException {
		final URL stream = new URL(uri);
		final URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try {
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// An HTTP error status makes getInputStream throw.
			final StringBuilder text = new StringBuilder();
			try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
				final char[] buffer = new char[1024];
				for (int n; (n = reader.read(buffer)) != -1; ) {
					text.append(buffer, 0, n);
				}
			}
			return text.toString();
		} finally {
			connection.disconnect();
		}
	}
}
