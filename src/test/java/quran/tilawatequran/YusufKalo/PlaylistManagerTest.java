/*
 * Runs the audio and podcast playlist managers through the same scenarios, each pass in a fresh
 * TestHost. A test first puts a list in the manager's static current-playlist slot. It then starts
 * the manager with an intent built the way its screen builds one, and lets the host deliver the
 * queued work. Finally it checks the local broadcasts, the stored status and the JSON file in the
 * app's files directory. The Manager records hold everything that differs between the two
 * managers, so each test is one loop over BOTH.
 */
package quran.tilawatequran.YusufKalo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Both playlist managers, started with the intents their screens build. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix of every extra name both managers read and write, e.g. EXTRA + "FILENAME".
	 */
	static final String EXTRA = "quran.tilawatequran.YusufKalo.PlaylistManager.extra.";
	static final String AUDIO_FEED = "http://audio.example.com/recitations.xml";
	static final String PODCAST_FEED = "http://podcast.example.net/feed.xml";

	/** What differs between the two managers and their screens. */
	static final class Manager {
		final Class<? extends IntentService> cls;
		final String prefix, file, screen, activity, folder;
		final int[] arrays;
		/**
		 * Reads the status the manager stored for a context; the two managers name this getter
		 * differently, so it is passed in.
		 */
		final Function<ContextWrapper, PlaylistStatus> status;
		/**
		 * Getter and setter of the manager's static current playlist: helpers set it before
		 * starting the service and read it after delivery.
		 */
		final Supplier<Playlist> current;
		final Consumer<Playlist> setCurrent;

		Manager(Class<? extends IntentService> cls, String prefix, String screen, String activity, String folder, int[] arrays,
				Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
			this.cls = cls;
			this.prefix = prefix;
			// The file name comes from the screen class's simple name, e.g.
			// "quran.tilawatequran.YusufKalo.Audio358368" gives "Audio358368_playlist.json".
			this.file = screen.substring(screen.lastIndexOf('.') + 1) + "_playlist.json";
			this.screen = screen;
			this.activity = activity;
			this.folder = folder;
			this.arrays = arrays;
			this.status = status;
			this.current = current;
			this.setCurrent = setCurrent;
		}

		Intent intent(Context context, String action) {
			// Explicit intent to the manager class whose action is prefix + "action." + name, e.g.
			// prefix + "action.LOAD". Every intent carries FILENAME, so all actions in one pass
			// work on the same file.
			return new Intent(prefix + "action." + action, null, context, cls).putExtra(EXTRA + "FILENAME", file);
		}
	}

	/**
	 * Screen and activity are the same class here, so the list's activityClassName points back at
	 * the audio list itself.
	 */
	static final Manager AUDIO = new Manager(Audio358368_PlaylistManager.class, Audio358368_PlaylistManager.getPrefix(),
			Audio358368.class.getName(), Audio358368.class.getName(), "Audio358368/playlist_0",
			new int[] {R.array.Audio358368_track_files, R.array.Audio358368_track_titles,
					R.array.Audio358368_track_descriptions, R.array.Audio358368_track_types},
			Audio358368_PlaylistManager::getStatus, Audio358368_PlaylistManager::getCurrentPlaylist,
			Audio358368_PlaylistManager::setCurrentPlaylist);

	/**
	 * Here the activity differs from the screen: the list's activityClassName is the episode
	 * screen, while the file name and PLAYLIST_ID still come from the list screen Podcast33119.
	 */
	static final Manager PODCAST = new Manager(Podcast33119_PlaylistManager.class, Podcast33119_PlaylistManager.getActionPrefix(),
			Podcast33119.class.getName(), Podcast33119_Episode.class.getName(), "Podcast33119/podcast_playlist_1",
			new int[] {R.array.Podcast33119_track_files, R.array.Podcast33119_track_titles,
					R.array.Podcast33119_track_descriptions, R.array.Podcast33119_track_types},
			Podcast33119_PlaylistManager::loadStatus, Podcast33119_PlaylistManager::getCurrentPlaylist,
			Podcast33119_PlaylistManager::setCurrentPlaylist);

	static final Manager[] BOTH = {AUDIO, PODCAST};

	/** The local broadcasts of these actions, in order. */
	static List<Intent> listen(Context context, String... actions) {
		// The returned list starts empty and gains each matching broadcast as it is delivered, so
		// callers clear it before an action and read it after host.deliver(). The receiver stays
		// registered for the life of the context.
		List<Intent> got = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				got.add(intent);
			}
		}, filter);
		return got;
	}

	static String feed(String title, String... enclosures) {
		StringBuilder rss = new StringBuilder("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
				+ "<title>" + title + "</title><description>About " + title + "</description><language>ar</language>"
				+ "<itunes:author>Reciter</itunes:author><itunes:image href=\"http://audio.example.com/cover.png\"/>");
		// Items are titled E0, E1, … in order. A null enclosure leaves its item without an
		// enclosure tag. Every item lasts 1:02:03, which is 3723 seconds.
		for (int i = 0; i < enclosures.length; i++) {
			rss.append("<item><title>E").append(i).append("</title><pubDate>Mon, 06 Jan 2025 10:00:00 GMT</pubDate>")
					.append("<itunes:duration>1:02:03</itunes:duration>")
					.append(enclosures[i] == null ? "" : "<enclosure url=\"" + enclosures[i] + "\" type=\"audio/mpeg\"/>")
					.append("</item>");
		}
		return rss.append("</channel></rss>").toString();
	}

	static void serveFeeds(TestHost host) throws Exception {
		// Both feeds carry two episodes each, so an expansion that follows a feed link finds the
		// same shape of data for either manager.
		host.page(AUDIO_FEED, "application/rss+xml", feed("Recitations", "http://audio.example.com/e0.mp3", "http://audio.example.com/e1.mp3"));
		host.page(PODCAST_FEED, "application/rss+xml", feed("Podcast", "http://podcast.example.net/p0.mp3", "http://podcast.example.net/p1.mp3"));
	}

	/** As the screen's expand: its empty list handed over, then EXPAND of its arrays, saving after. */
	static Intent expandIntent(TestHost host, Manager m) {
		// Builds an empty list with the screen as id and a null title, and makes it current before
		// EXPAND. The four resource ids go in the order files, titles, descriptions, types.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(m.screen, null);
		expander.folder = m.folder;
		expander.activityClassName = m.activity;
		m.setCurrent.accept(expander.build());
		return m.intent(host.app, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", m.arrays[0])
				.putExtra(EXTRA + "TITLES_RES_ID", m.arrays[1]).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.arrays[2])
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.arrays[3]).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	static Playlist expand(TestHost host, Manager m) {
		// Runs EXPAND to the end, then returns whatever list the manager now holds as current.
		host.app.startService(expandIntent(host, m));
		host.deliver();
		return m.current.get();
	}

	/** The screen's refresh: LOAD with an age limit of one day, or the given one. */
	static PlaylistStatus load(TestHost host, Manager m, long maxAge, List<Intent> got) {
		// Clearing first means exactly one answer to this LOAD is counted; got must listen for
		// every outcome action the caller expects, or the size check fails.
		got.clear();
		host.app.startService(m.intent(host.app, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
		host.deliver();
		assertEquals(1, got.size());
		// A NOT_LOADED broadcast carries the status name, which must match the status the manager
		// stored; a loaded answer has no status to compare.
		if (got.get(0).getAction().endsWith("NOT_LOADED")) {
			assertEquals(m.status.apply(host.app).name(), got.get(0).getStringExtra(EXTRA + "STATUS"));
		}
		return m.status.apply(host.app);
	}

	static void setSavedAt(Context context, String file, long savedAt) throws Exception {
		// Rewrites only the savedAt field and keeps the items, so a test can age a saved file
		// without waiting; the file must already exist from an earlier SAVE.
		File f = new File(context.getFilesDir(), file);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(f.toPath()), UTF_8));
		Files.write(f.toPath(), json.put("savedAt", savedAt).toString().getBytes(UTF_8));
	}

	/** The screens' save: their list handed over, then SAVE. */
	static void save(TestHost host, Manager m, Playlist list) {
		// The list must be current before SAVE, since the SAVE intent carries only the file name.
		m.setCurrent.accept(list);
		host.app.startService(m.intent(host.app, "SAVE"));
		host.deliver();
	}

	static Playlist sample(Manager m) {
		// Two tracks of different types, a local asset and a remote URL, so a round trip through
		// the file has to keep both kinds.
		return new Playlist.PlaylistExpander(m.screen, "Sample").addTracks(new String[] {"a.wav", "http://audio.example.com/b.mp3"},
				new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"asset", "remote"}).build();
	}

	@Test
	public void saveThenLoadWithinAge() {
		for (Manager m : BOTH) {
			try (TestHost host = new TestHost()) {
				List<Intent> got = listen(host.app, m.prefix + "broadcast.PLAYLIST_SAVED", m.prefix + "broadcast.PLAYLIST_LOADED");
				Playlist saved = sample(m);
				save(host, m, saved);
				assertEquals(m.file, got.get(0).getStringExtra(EXTRA + "FILENAME"));
				assertEquals(PlaylistStatus.SAVED, m.status.apply(host.app));
				assertTrue(new File(host.app.getFilesDir(), m.file).exists());

				// Clearing the current list proves that the list seen after LOAD comes from the
				// file; equality with saved and the remote URI of track 1 show the file kept the
				// tracks.
				m.setCurrent.accept(null);
				got.clear();
				host.app.startService(m.intent(host.app, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
				host.deliver();
				assertEquals(m.prefix + "broadcast.PLAYLIST_LOADED", got.get(0).getAction());
				assertEquals(m.screen, got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
				assertEquals(saved, m.current.get());
				assertEquals("http://audio.example.com/b.mp3", m.current.get().getItem(1).uri);
				// A successful load turns SAVED into FRESH.
				assertEquals(PlaylistStatus.FRESH, m.status.apply(host.app));
			}
		}
	}

	@Test
	public void staleOrMissingFileIsNotLoaded() throws Exception {
		for (Manager m : BOTH) {
			try (TestHost host = new TestHost()) {
				List<Intent> got = listen(host.app, m.prefix + "broadcast.PLAYLIST_NOT_LOADED");
				// Before any SAVE there is no file, so LOAD answers NOT_FOUND. After saving,
				// savedAt two days back under a one-day limit gives STALE.
				assertEquals(PlaylistStatus.NOT_FOUND, load(host, m, 86400000L, got));
				save(host, m, sample(m));
				setSavedAt(host.app, m.file, System.currentTimeMillis() - 2 * 86400000L);
				assertEquals(PlaylistStatus.STALE, load(host, m, 86400000L, got));
			}
		}
	}

	/** The age limit: a file saved "in the future" is stale; 0 means no limit; a corrupt file is an error. */
	@Test
	public void ageLimitAndCorruptFile() throws Exception {
		for (Manager m : BOTH) {
			try (TestHost host = new TestHost()) {
				List<Intent> got = listen(host.app, m.prefix + "broadcast.PLAYLIST_NOT_LOADED", m.prefix + "broadcast.PLAYLIST_LOADED");
				save(host, m, sample(m));
				// A savedAt one minute ahead of now also counts as STALE under a one-day limit.
				setSavedAt(host.app, m.file, System.currentTimeMillis() + 60000L);
				assertEquals(PlaylistStatus.STALE, load(host, m, 86400000L, got));
				// A savedAt of 1000 ms is far older than the one-day limit, yet the intent from
				// createLoadIntent still loads the file as FRESH.
				setSavedAt(host.app, m.file, 1000L);
				got.clear();
				host.app.startService(m == AUDIO ? Audio358368_PlaylistManager.createLoadIntent(host.app, m.file)
						: Podcast33119_PlaylistManager.createLoadIntent(host.app, m.file));
				host.deliver();
				assertEquals(m.prefix + "broadcast.PLAYLIST_LOADED", got.get(0).getAction());
				assertEquals(PlaylistStatus.FRESH, m.status.apply(host.app));

				// Truncated JSON under limit 0: the age check cannot reject it, so the failure
				// comes from parsing and is reported as ERROR_LOADING.
				Files.write(new File(host.app.getFilesDir(), m.file).toPath(), "{\"items\": [".getBytes(UTF_8));
				assertEquals(PlaylistStatus.ERROR_LOADING, load(host, m, 0L, got));
			}
		}
	}

	@Test
	public void expandResourceArraysAndSave() throws Exception {
		for (Manager m : BOTH) {
			try (TestHost host = new TestHost()) {
				serveFeeds(host);
				List<Intent> got = listen(host.app, m.prefix + "broadcast.PLAYLIST_EXPANDED", m.prefix + "broadcast.PLAYLIST_SAVED");
				AudioService service = host.service(AudioService.class);
				Intent expand = expandIntent(host, m);
				// The test expects the player, given the list before expansion, to end up holding
				// the very object the manager holds after it.
				service.setPlaylist(m.current.get()); // the player holds the list before its expansion
				host.app.startService(expand);
				host.deliver();
				Playlist list = m.current.get();
				assertSame(list, service.getPlaylist());
				assertEquals(m.prefix + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
				assertEquals(m.screen, got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
				// EXPANDED comes first and SAVED second, since SAVE_AFTER_EXPANDING saves once the
				// expansion has ended.
				assertEquals(m.prefix + "broadcast.PLAYLIST_SAVED", got.get(1).getAction());
				assertEquals(PlaylistStatus.SAVED, m.status.apply(host.app));
				assertTrue(new File(host.app.getFilesDir(), m.file).exists());

				// The feed's episodes follow the plain tracks; the channel fills the details.
				AudioItem episode = list.getItem(list.size() - 1);
				// Five items for audio and two for podcast. The last is feed item E1, whose
				// 1:02:03 becomes 3723 seconds, and author and language come from the feed's
				// channel.
				assertEquals(m == AUDIO ? 5 : 2, list.size());
				assertEquals("E1", episode.title);
				assertEquals(3723, episode.duration);
				assertEquals("Reciter", list.author);
				assertEquals("ar", list.language);
				// The notification of AudioService opens this screen.
				assertEquals(m.activity, list.activityClassName);
			}
		}
	}

	/** A CANCEL that arrives while EXPAND fetches the feed ends it with CANCELLED_EXPANDING. */
	@Test
	public void cancelDuringExpansion() throws Exception {
		for (Manager m : BOTH) {
			// The loopback ServerSocket with backlog 1 acts as HTTP proxy through the http.proxy
			// properties. The feed fetch connects to it and is accepted but never answered, which
			// holds EXPAND in its fetch.
			try (TestHost host = new TestHost(); ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				System.setProperty("http.proxyHost", "127.0.0.1");
				System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
				// accept gives up after 10 s if no fetch arrives, so the test fails instead of
				// hanging.
				proxy.setSoTimeout(10000);
				List<Intent> got = listen(host.app, m.prefix + "broadcast.ERROR", m.prefix + "broadcast.PLAYLIST_EXPANDED");
				IntentService manager = host.service(m.cls);
				Intent expand = expandIntent(host, m);
				Playlist before = m.current.get();
				// Calling onStartCommand directly hands the command to the service without a start
				// through the host; startIds 1 and 2 number the two commands.
				manager.onStartCommand(expand, 0, 1);
				// CANCEL is sent while the fetch connection is still open, so it reaches the
				// manager while EXPAND waits on the feed; leaving the block then closes that
				// connection.
				try (Socket fetch = proxy.accept()) {
					manager.onStartCommand(m.intent(host.app, "CANCEL"), 0, 2);
				}
				proxy.close(); // no retry of the fetch gets an answer
				// IntentService keeps its worker looper in a private field, read here by
				// reflection so the test can run what that looper still has queued; the main
				// looper then delivers the broadcasts.
				Field looper = IntentService.class.getDeclaredField("mServiceLooper");
				looper.setAccessible(true);
				shadowOf((Looper) looper.get(manager)).idle();
				TestHost.idle();
				// Exactly one broadcast, an ERROR with the cancel status and no EXPANDED. The
				// current list must be the same object as before the cancelled expansion.
				assertEquals(1, got.size());
				assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), got.get(0).getStringExtra(EXTRA + "STATUS"));
				assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(host.app));
				assertSame(before, m.current.get());
			} finally {
				// Runs after every pass, so the next manager's pass and later tests connect
				// without the proxy.
				System.clearProperty("http.proxyHost");
				System.clearProperty("http.proxyPort");
			}
		}
	}
}
