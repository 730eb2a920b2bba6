/*
 * Drives the podcast list screen Podcast33119 end to end. host() resets static state and serves a
 * two-episode feed, the episode files and the service binds. startList() creates the screen and
 * lets its load or expansion finish. The tests then read rows, options menus and context menus as
 * a user sees them. Each menu action is followed by host.deliver() or an idle, so the work of
 * AudioService and AudioCacheService and the updates back to the screen finish before the checks.
 */
package quran.tilawatequran.YusufKalo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** The podcast list (Podcast33119), started as the launcher starts it, through its own views and menus. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
	static final String FEED = "http://podcast.example.net/feed.xml";
	static final String E1 = "http://podcast.example.net/e1.mp3";
	static final String E2 = "http://podcast.example.net/e2.mp3";

	/** A feed of n episodes ("Episode i", file ei.mp3, 10 s), each published two hours ago. */
	static String feed(int n) {
		// The date is formatted in US locale so day and month names parse whatever the default
		// locale. Every item shares it, and 0:10 makes each episode 10 seconds long.
		String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
				.format(new Date(System.currentTimeMillis() - 7200000L));
		StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Example podcast</title>");
		for (int i = 1; i <= n; i++) {
			rss.append("<item><title>Episode ").append(i).append("</title><description>Notes ").append(i)
					.append("</description><pubDate>").append(date).append("</pubDate><itunes:duration>0:10</itunes:duration>")
					.append("<enclosure url=\"http://podcast.example.net/e").append(i).append(".mp3\" type=\"audio/mpeg\"/></item>");
		}
		return rss.append("</channel></rss>").toString();
	}

	/**
	 * The system's part: the feed, its episode files, mounted storage and the binds the screens and
	 * AudioService make. Clears the statics earlier tests left (the manager's list, the cache maps).
	 */
	static TestHost host() throws Exception {
		// cacheMaps is private and static, so reflection sets it to null; together with the
		// cleared current list, each test starts from an empty state.
		Podcast33119_PlaylistManager.setCurrentPlaylist(null);
		Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
		maps.setAccessible(true);
		maps.set(null, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestHost host = new TestHost();
		host.page(FEED, "application/rss+xml", feed(2));
		// Files e1 to e3 are served, 40000 zero bytes each, so episodes of a feed later grown to
		// three can also be fetched.
		for (int i = 1; i <= 3; i++) {
			host.page("http://podcast.example.net/e" + i + ".mp3", 200, "audio/mpeg", new byte[40000]);
		}
		// Answers binds to the cache and audio services on their START actions, so the screens and
		// AudioService can reach them.
		host.answerBinds(AudioCacheService.class, "quran.tilawatequran.YusufKalo.AudioCache.action.START", null);
		host.answerBinds(AudioService.class, "quran.tilawatequran.YusufKalo.audio.action.START");
		return host;
	}

	static ActivityController<Podcast33119> startList(TestHost host) {
		// setup() takes the screen through create, start and resume; deliver() then runs the load
		// or expansion that started.
		ActivityController<Podcast33119> list = Robolectric.buildActivity(Podcast33119.class).setup();
		host.deliver();
		return list;
	}

	/** Row i as the list shows it. */
	static View row(Activity list, int i) {
		// Idling first applies pending list updates; child 0 of the recycler view is the ListView
		// whose child i is the row.
		TestHost.idle();
		return ((ListView) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(i);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The options menu as the screen's toolbar holds it. */
	static Menu options(Activity activity) {
		// Idling lets a pending menu rebuild reach the toolbar before the menu is read.
		TestHost.idle();
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	/** The context menu a long press on view opens. */
	static ContextMenu contextMenu(View view) {
		// Has the view fill a fresh menu the way a long press would, through the screen's
		// context-menu callback.
		ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
		view.createContextMenu(menu);
		return menu;
	}

	static List<String> titles(Menu menu) {
		// Only visible items count, in menu order, since entries that don't apply are hidden, not
		// removed.
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				titles.add(menu.getItem(i).getTitle().toString());
			}
		}
		return titles;
	}

	static MenuItem item(Menu menu, String title) {
		// Searches hidden items too, so a test can still select one; the error lists only the
		// visible titles.
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError(title + " not in " + titles(menu));
	}

	/** Runs the host until done holds (downloads and deletes run on worker threads), for 10 s at most. */
	static void waitFor(TestHost host, BooleanSupplier done) throws InterruptedException {
		// At most 1000 rounds of deliver plus a 10 ms sleep, about 10 s. A last deliver and check
		// fail the test if done never holds.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			host.deliver();
			Thread.sleep(10);
		}
		host.deliver();
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void listExpandsTheFeedSavesItAndLoadsTheFreshCopyNextTime() throws Exception {
		try (TestHost host = host()) {
			ActivityController<Podcast33119> first = startList(host);
			// The first start finds no saved file, so it expands the feed and saves it: two rows
			// and status SAVED.
			assertEquals(2, ((RecyclerView) first.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
			assertEquals("Episode 2", text(row(first.get(), 1), R.id.row_title));
			assertEquals(PlaylistStatus.SAVED, Podcast33119_PlaylistManager.loadStatus(first.get()));
			first.pause().stop().destroy();

			// With the feed now answering 404, the second screen can only show Episode 2 by
			// loading the file the first one saved.
			host.page(FEED, 404, "text/plain", new byte[0]); // expanding again would fail now
			Podcast33119 second = startList(host).get();
			assertEquals("Episode 2", text(row(second, 1), R.id.row_title));
		}
	}

	@Test
	public void optionsMenuRefreshesGoesToTheCurrentEpisodeRepeatsStopsAndOpensPreferences() throws Exception {
		try (TestHost host = host()) {
			Podcast33119 list = startList(host).get();
			AudioService service = host.service(AudioService.class);
			assertEquals(asList("Refresh", "Stop", "Repeat", "Preferences"), titles(options(list)));

			host.page(FEED, "application/rss+xml", feed(3));
			// While the refresh runs, the refresh item shows a ProgressBar. Delivery clears it and
			// brings in the third episode from feed(3).
			list.onOptionsItemSelected(options(list).findItem(R.id.refresh));
			assertTrue(options(list).findItem(R.id.refresh).getActionView() instanceof ProgressBar);
			host.deliver();
			assertNull(options(list).findItem(R.id.refresh).getActionView());
			assertEquals("Episode 3", text(row(list, 2), R.id.row_title));

			// Streaming row 1 makes it the current track, so goto_current_track opens the episode
			// screen with TRACK_INDEX 1.
			list.onContextItemSelected(item(contextMenu(row(list, 1)), "Stream"));
			host.deliver();
			assertTrue(service.isPlaying() && service.isStreaming());
			list.onOptionsItemSelected(options(list).findItem(R.id.goto_current_track));
			Intent episode = shadowOf(list).getNextStartedActivity();
			assertEquals(Podcast33119_Episode.class.getName(), episode.getComponent().getClassName());
			assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

			list.onOptionsItemSelected(options(list).findItem(R.id.repeat_mode_single));
			assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
			list.onOptionsItemSelected(options(list).findItem(R.id.stop));
			host.deliver();
			assertTrue(service.isStopped());
			list.onOptionsItemSelected(options(list).findItem(R.id.preferences));
			assertEquals(PodcastPreferences.class.getName(),
					shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void rowContextMenuFollowsTheCacheStateAndEachEntryDoesItsWork() throws Exception {
		try (TestHost host = host()) {
			Podcast33119 list = startList(host).get();
			AudioCacheService cache = host.service(AudioCacheService.class);
			AudioService service = host.service(AudioService.class);
			// A row that is not downloaded offers only Stream.
			assertEquals(asList("Stream"), titles(contextMenu(row(list, 0))));

			// Setting the status directly shows that row text and menu follow the cache state:
			// while downloading, only Cancel download is offered.
			cache.setStatus(E1, CacheItem.CacheItemStatus.DOWNLOADING);
			assertEquals("Downloading…", text(row(list, 0), R.id.row_status));
			ContextMenu menu = contextMenu(row(list, 0));
			assertEquals(asList("Cancel download"), titles(menu));
			list.onContextItemSelected(menu.getItem(0));
			host.deliver();
			assertEquals("Download cancelled", text(row(list, 0), R.id.row_status));

			// The download runs on a worker thread, so the test polls until the cache reports the
			// file; the path is kept to check the delete later.
			cache.startDownloadIfNeeded(E1, false);
			waitFor(host, () -> cache.hasFile(E1));
			String path = cache.getFilePath(E1);
			assertEquals("Downloaded", text(row(list, 0), R.id.row_status));
			assertEquals(asList("Play", "Delete"), titles(contextMenu(row(list, 0))));
			list.onContextItemSelected(item(contextMenu(row(list, 0)), "Play"));
			host.deliver();
			assertTrue(service.isPlaying() && service.isPlayingLocalFile());
			// Advancing the main looper 2 s moves playback on, so Rewind has a position to go back
			// from.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertEquals(asList("Pause", "Stop", "Rewind", "Delete"), titles(contextMenu(row(list, 0))));
			list.onContextItemSelected(item(contextMenu(row(list, 0)), "Rewind"));
			TestHost.idle();
			assertTrue(service.getCurrentPosition() < 1000); // from 2 s back to the start
			list.onContextItemSelected(item(contextMenu(row(list, 0)), "Pause"));
			host.deliver();
			assertTrue(service.isPaused());
			// Paused playback swaps Pause for Play and drops Rewind.
			assertEquals(asList("Play", "Stop", "Delete"), titles(contextMenu(row(list, 0))));
			list.onContextItemSelected(item(contextMenu(row(list, 0)), "Stop"));
			host.deliver();
			assertTrue(service.isStopped());

			// Delete also runs on a worker thread. The test waits until both the file on disk and
			// the cache entry are gone, then expects Ready, the toast and no Delete entry.
			list.onContextItemSelected(item(contextMenu(row(list, 0)), "Delete"));
			waitFor(host, () -> !new File(path).exists() && !cache.hasFile(E1));
			assertEquals("Ready", text(row(list, 0), R.id.row_status));
			assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());
			assertFalse(titles(contextMenu(row(list, 0))).contains("Delete"));
		}
	}
}
