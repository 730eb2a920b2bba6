/*
 * Exercises AudioCacheService together with the FileDownloader it starts, over HTTP pages that
 * TestHost serves. setUp clears the static map registry and creates the service. It then registers
 * one receiver that stores each cache broadcast in got, and, at every download PROGRESS broadcast,
 * the download notification posted at that moment. Downloads run on a worker thread, so tests poll
 * with await(), which idles the main looper until a condition holds. got(), errors() and
 * statuses() then read the stored broadcasts.
 */
package quran.tilawatequran.YusufKalo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import quran.tilawatequran.YusufKalo.CacheItem.CacheItemStatus;

/** The download cache: AudioCacheService with the services it starts, the test playing the system. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String X = "quran.tilawatequran.YusufKalo.extra.";
	private static final String URI = "http://audio.example.com/surah1.mp3";
	/**
	 * 50000 zero bytes, served as the audio body and compared byte for byte with the downloaded
	 * file.
	 */
	private static final byte[] AUDIO = new byte[50000];

	/**
	 * Every broadcast except PROGRESS, in arrival order.
	 */
	private final List<Intent> got = new ArrayList<>();
	/**
	 * The download notification as it stood after each PROGRESS broadcast.
	 */
	private final List<Notification> progress = new ArrayList<>();
	private TestHost host;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// Clears the registry before the service is created, so no map from an earlier test is
		// reused.
		newProcess();
		host = new TestHost();
		cache = host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter("quran.tilawatequran.YusufKalo.FileDownloader.broadcast.PROGRESS");
		for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED"}) {
			filter.addAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast." + name);
		}
		// An intent filter matches only when it lists each of the intent's categories, so
		// broadcasts sent with the default category need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		final NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
		// Registered after the cache's receivers, so it runs after them.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().endsWith("PROGRESS")) {
					// Reading the notification at this point shows what the cache posted for this
					// progress step.
					progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
				} else {
					got.add(intent);
				}
			}
		}, filter);
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void downloadsWithProgressThenAnswersFromTheCache() throws Exception {
		host.page(URI, 200, "audio/mpeg", AUDIO);
		PendingIntent autoplay = PendingIntent.getService(host.app, 1,
				new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
		// The autoplay PendingIntent fires after the download ends, as the AudioService start
		// checked further down shows.
		assertTrue(cache.startDownload(URI, false, true, autoplay));
		// While the uri is still pending this returns true but starts nothing, as the next line
		// checks.
		assertTrue(cache.startDownloadIfNeeded(URI, false));
		Intent download = shadowOf(host.app).getNextStartedService();
		assertNull("a pending uri starts no second download", shadowOf(host.app).peekNextStartedService());
		// Robolectric only records started services, so the recorded download intent is handed to
		// FileDownloader by hand.
		host.service(FileDownloader.class).onStartCommand(download, 0, 1);
		await(() -> got("DOWNLOADED") != null);

		// The statuses come in order: QUEUED at the start, DOWNLOADING while bytes flow,
		// DOWNLOADED at the end, each exactly once.
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(URI));
		File file = new File(cache.getFilePath(URI));
		assertEquals(file.getPath(), got("DOWNLOADED").getStringExtra(X + "TO_PATH"));
		assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertTrue(cache.getItem(URI).pinned);
		// The last progress notification shows the file name and 50000 of 50000, so the final step
		// is reported in full.
		Notification last = progress.get(progress.size() - 1);
		assertEquals("surah1.mp3", last.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(AUDIO.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(AUDIO.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
		// The autoplay PendingIntent has fired.
		assertEquals(AudioService.ACTION_PLAY, shadowOf(host.app).getNextStartedService().getAction());

		// Now that the file is cached this still returns true, but no service starts. The answer
		// is an ALREADY_IN_CACHE broadcast, seen once the looper idles, and status READY.
		assertTrue(cache.startDownloadIfNeeded(URI, false));
		assertNull(shadowOf(host.app).peekNextStartedService());
		TestHost.idle();
		assertEquals(file.getPath(), got("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		assertEquals(CacheItemStatus.READY, cache.getStatus(URI));
		assertNull("a cache hit leaves no foreground notification", shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void failuresEndInErrorAndCancelStopsADownload() throws Exception {
		String page = "http://audio.example.com/page.mp3";
		String missing = "http://audio.example.com/missing.mp3";
		// This page is served as HTML, so the download is refused; missing has no page and gets a
		// 404.
		host.page(page, "text/html; charset=utf-8", "<html><body>Moved</body></html>");
		cache.startDownload(page, false, false, null);
		cache.startDownload(missing, false, false, null);
		host.deliver();
		await(() -> errors().size() == 2);
		// Each message is the one its ERROR broadcast carries: the refusal by content type, then
		// the server's status line.
		assertEquals("[The server sent text/html, not audio, HTTP/1.1 404 Not Found]", errors().toString());
		assertEquals(CacheItemStatus.ERROR, cache.getStatus(page));
		assertEquals(CacheItemStatus.ERROR, cache.getStatus(missing));

		HttpServer slow = servingSlowly();
		try {
			String uri = "http://audio.example.com/long.mp3";
			cache.startDownload(uri, false, false, null);
			host.deliver();
			// The cancel waits for DOWNLOADING, so that a transfer is actually in flight.
			await(() -> cache.getStatus(uri) == CacheItemStatus.DOWNLOADING);
			cache.cancelDownload(uri);
			host.deliver();
			await(() -> cache.getStatus(uri) == CacheItemStatus.CANCELLED);
			// Neither the cancelled partial file nor the failed downloads leave anything in the
			// cache folder.
			assertEquals(0, new File(cache.getCacheDirectory()).list().length);
		} finally {
			// stop(0) closes the server without waiting for its endless handler to finish.
			slow.stop(0);
		}
	}

	@Test
	public void deleteRemovesTheFileAndUnpins() throws Exception {
		File file = holdDownloaded("audio_cache.dat");
		// deleteFile returns at once; the DELETED broadcast, naming the uri and the old path,
		// comes later.
		assertTrue(cache.deleteFile(URI));
		await(() -> got("DELETED") != null);
		assertFalse(file.exists());
		assertFalse(cache.getItem(URI).pinned);
		assertEquals(URI, got("DELETED").getStringExtra(X + "FROM_URI"));
		assertEquals(file.getPath(), got("DELETED").getStringExtra(X + "TO_PATH"));
	}

	@Test
	public void audioServicePlaysTheCachedFileElseStreams() throws Exception {
		File file = holdDownloaded("audio_cache.dat");
		List<DataSource> sources = new ArrayList<>();
		// Records each data source the player opens and reports each as 10000 ms long, with no
		// preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(10000, 0);
		});
		host.answerBinds(AudioCacheService.class, (String) null);
		Playlist list = new Playlist();
		list.playlistId = "recitations";
		list.items.add(new AudioItem(URI, "Cached", "", AudioItem.Source.REMOTE));
		list.items.add(new AudioItem("http://audio.example.com/surah2.mp3", "Remote", "", AudioItem.Source.REMOTE));
		AudioService player = host.service(AudioService.class);
		player.setPlaylist(list);
		// Track 0 is held downloaded, so it plays from the file; track 1 is not, so it streams.
		for (int track = 0; track < 2; track++) {
			host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
					.putExtra(AudioService.EXTRA_TRACK_INDEX, track));
			host.deliver();
			assertEquals(track == 0, player.isPlayingLocalFile());
			assertEquals(track == 1, player.isStreaming());
		}
		// The player was given the cached file's path for the first track and the remote uri for
		// the second.
		assertEquals(DataSource.toDataSource(file.getPath()), sources.get(0));
		assertEquals(DataSource.toDataSource(list.items.get(1).uri), sources.get(1));
	}

	@Test
	public void statesComeBackFromTheCacheFile() throws Exception {
		cache.setCurrentFile("audio_cache.dat");
		host.deliver();
		cache.setProgressAndStatus(URI, 42000, CacheItemStatus.PAUSED);
		cache.setPinned(URI, true);
		// Writes the map to its cache file, and onDestroy then ends this service.
		AudioCacheService.saveCache(host.app, cache);
		host.deliver();
		cache.onDestroy();

		// With the registry cleared, the next service can get these states back only from the
		// file.
		newProcess();
		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		next.setCurrentFile("audio_cache.dat");
		host.deliver();
		assertEquals(CacheItemStatus.PAUSED, next.getStatus(URI));
		assertEquals(42000, next.getProgress(URI));
		assertTrue(next.getItem(URI).pinned);
	}

	@Test
	public void loadAndMergeAdoptsAnOlderCacheFileOnce() throws Exception {
		// A map with the service's capacity and no listener, saved under a second file name.
		AudioCacheMap older = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
		older.setProgressAndStatusImpl(URI, 7000, CacheItemStatus.PAUSED);
		older.save(host.app, "Audio358368_cache.dat");
		String queued = "http://audio.example.com/surah2.mp3";

		cache.setCurrentFile("audio_cache.dat");
		// An entry that exists only in the current map, which the merge must keep.
		cache.setStatus(queued, CacheItemStatus.QUEUED);
		cache.loadAndMerge("Audio358368_cache.dat");
		host.deliver();
		// Adopting the older file deletes it; await polls because the load finishes later.
		await(() -> !host.app.getFileStreamPath("Audio358368_cache.dat").exists());
		assertEquals("Audio358368_cache.dat", got("LOADED").getStringExtra(X + "FILENAME"));
		assertEquals(CacheItemStatus.PAUSED, cache.getStatus(URI));
		assertEquals(7000, cache.getProgress(URI));
		assertEquals(CacheItemStatus.QUEUED, cache.getStatus(queued));
		// The adopted file is not left registered as a cache of its own.
		assertNull(AudioCacheService.findCache("Audio358368_cache.dat"));

		// The file is gone now, so a second call starts no service.
		cache.loadAndMerge("Audio358368_cache.dat");
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
		host.page(URI, 200, "audio/mpeg", AUDIO);
		// The download starts while this file is current and finishes after the switch.
		cache.setCurrentFile("Podcast33119_cache.dat");
		assertTrue(cache.startDownload(URI, false, false, null));
		cache.setCurrentFile("audio_cache.dat");
		// Each pass delivers the intents started meanwhile, the download's included, before
		// checking.
		await(() -> {
			host.deliver();
			return got("DOWNLOADED") != null;
		});
		AudioCacheMap recorded = AudioCacheMap.load(host.app, "Podcast33119_cache.dat");
		assertEquals(CacheItemStatus.DOWNLOADED, recorded.getStatus(URI));
		assertTrue(recorded.hasFile(URI));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(recorded.getFilePath(URI)).toPath()));
		// The current map never got the entry.
		assertFalse(cache.isCached(URI));
	}

	/** The map registry is static: clearing it is what a new process starts with. */
	private static void newProcess() throws ReflectiveOperationException {
		// cacheMaps is static, so only reflection can reset it between tests.
		Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
		maps.setAccessible(true);
		maps.set(null, null);
	}

	/** Makes name the current cache file, holding URI downloaded to a file. */
	private File holdDownloaded(String name) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
		File file = new File(map.createTempPath(URI));
		// The cache folder may not exist yet in a fresh test.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		map.setFilePath(URI, file.getPath());
		map.setPinned(URI, true);
		map.setStatus(URI, CacheItemStatus.DOWNLOADED);
		// Registered under name in the static registry that newProcess clears, then made current.
		AudioCacheService.registerCache(name, map);
		cache.setCurrentFile(name);
		return file;
	}

	/** A server, in place of the host's, that sends any file slowly without end. */
	private static HttpServer servingSlowly() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Announces 1 << 30 bytes, that is 1,073,741,824. At 4096 bytes every 10 ms that would
			// take about 2,600 s, far longer than any test.
			exchange.sendResponseHeaders(200, 1 << 30);
			try (OutputStream out = exchange.getResponseBody()) {
				while (true) {
					out.write(new byte[4096]);
					out.flush();
					Thread.sleep(10);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.start();
		// The http.proxyPort system property is read by the JVM's HTTP client; pointing it at this
		// server is how the server takes the host's place.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	/** Runs the main looper until done holds, for at most 5 s (downloads run on a worker thread). */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// A 5 s deadline: a condition that never holds fails with "timed out".
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// Idling the main looper lets posted broadcasts and callbacks run before the check.
			TestHost.idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Gives the worker thread time between checks.
			Thread.sleep(10);
		}
	}

	private Intent got(String name) {
		// Keeps the last match, so repeated broadcasts yield the newest one; returns null when
		// there is none.
		Intent last = null;
		for (Intent intent : got) {
			if (intent.getAction().endsWith(".broadcast." + name)) {
				last = intent;
			}
		}
		return last;
	}

	private List<String> errors() {
		List<String> messages = new ArrayList<>();
		for (Intent intent : got) {
			if (intent.getAction().endsWith(".ERROR")) {
				messages.add(intent.getStringExtra(X + "ERROR_MESSAGE"));
			}
		}
		return messages;
	}

	private String statuses(String uri) {
		List<String> statuses = new ArrayList<>();
		for (Intent intent : got) {
			// Only STATUS_CHANGE broadcasts whose FILE extra is uri, in arrival order, printed as
			// a list such as [QUEUED, DOWNLOADING, DOWNLOADED].
			if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(X + "FILE"))) {
				statuses.add(intent.getStringExtra(X + "STATUS"));
			}
		}
		return statuses.toString();
	}
}
