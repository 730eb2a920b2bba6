/*
 * Runs MetadataLoadTask against status pages served by TestHost and records what it hands its
 * listener. load starts a task for the stream URL, runs the main looper until the task finishes,
 * and returns the recorded calls in order. The cases check several things: the task reads 7.html
 * on the stream's host and port, and an error status or an unparsable page gives a negative status
 * and a null result. A cancelled task reports nothing, and the song title keeps its commas.
 */
package quran.tilawatequran.YusufKalo;

import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private static final String STREAM = "http://radio.example.com:8000/live";
	private static final String PAGE = "http://radio.example.com:8000/7.html";

	/** Records, in order, what a task hands on (a failed load's status comes from the task's thread). */
	private static final class Heard implements MetadataLoadTask.PlaylistLoadListener {
		/**
		 * Copy-on-write because onLoadStatus can arrive on the task's worker thread while the test
		 * thread reads the list.
		 */
		final List<String> calls = new CopyOnWriteArrayList<>();

		@Override
		public void onLoadStatus(String source, int status) {
			calls.add(source + " " + status);
		}

		@Override
		public void onLoadResult(TrackInfo t) {
			// A null result is recorded as a null entry, which the expected lists match.
			calls.add(t == null ? null : t.online + " " + t.currentListeners + " " + t.uniqueListeners + " "
					+ t.peakListeners + " " + t.maxListeners + " " + t.bitrate + " " + t.getNowPlaying());
		}
	}

	/** Runs the main looper until the task has finished (bounded). */
	private static void await(AsyncTask<?, ?, ?> task) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about ten seconds; a task still running after that leaves
		// the assertions to fail.
		for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			TestHost.idle();
			Thread.sleep(10);
		}
	}

	private static List<String> load(String uri) throws InterruptedException {
		Heard heard = new Heard();
		MetadataLoadTask task = new MetadataLoadTask(heard);
		task.execute(uri);
		await(task);
		return heard.calls;
	}

	@Test
	public void unreadableOrUnknownPageReportsItsStatusAndNoStats() throws Exception {
		try (TestHost host = new TestHost()) {
			host.page(PAGE, 500, "text/html", "<html><body>1,1,1,1,1,1,x</body></html>".getBytes(StandardCharsets.UTF_8));
			// The 500 status alone makes this -1: the body has seven fields and would otherwise
			// parse.
			assertEquals(Arrays.asList(STREAM + " -1", null), load(STREAM));
			host.page(PAGE, "text/html", "<html><head><title>Server</title></head></html>");
			// A 200 page without the comma list gives -3 instead.
			assertEquals(Arrays.asList(STREAM + " -3", null), load(STREAM));
		}
	}

	@Test
	public void cancelledTaskCallsNothing() throws Exception {
		Heard heard = new Heard();
		MetadataLoadTask task = new MetadataLoadTask(heard);
		// The socket listens on loopback with a backlog of 1, and accept waits up to 10 s for the
		// task's connection.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout(10000);
		task.execute("http://localhost:" + server.getLocalPort() + "/live");
		// Cancelled while it waits for the page; the fetch then fails, which a live task reports as -1.
		try (Socket fetch = server.accept()) {
			// The task is cancelled while its connection is open, and closing the server then
			// makes the fetch fail after the cancellation.
			task.cancel(true);
			server.close();
		}
		await(task);
		assertEquals(Collections.emptyList(), heard.calls);
	}

	@Test
	public void statusPageEdgeCases() throws Exception {
		try (TestHost host = new TestHost()) {
			// A field missing: no song title.
			host.page(PAGE, "text/html", "<html><body>12,1,40,500,9,128</body></html>");
			// Six fields and no title make the page unreadable, which gives status -3.
			assertEquals(Arrays.asList(STREAM + " -3", null), load(STREAM));
			// A count that is not a number.
			host.page(PAGE, "text/html", "<html><body>12,1,40,unlimited,9,128,Song</body></html>");
			assertEquals(Arrays.asList(STREAM + " -3", null), load(STREAM));
			// Commas belong to the song title, the last field; tag case does not matter.
			host.page(PAGE, "text/html", "<HTML><BODY>0,0,3,50,0,64,Juz 1, part 2, live</BODY></HTML>");
			// The first six fields fill the counts: 3 lands in peak, 50 in max, 64 in bitrate and
			// the zeros in the rest. Everything after the sixth comma is the title.
			assertEquals(Collections.singletonList("0 0 0 3 50 64 Juz 1, part 2, live"), load(STREAM));
		}
	}
}
