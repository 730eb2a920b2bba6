/*
 * Drives the podcast episode screen as a user would. open() taps a row of the podcast list built
 * by PodcastTest's helpers and starts the screen from the intent that tap produced. statusTexts()
 * records every later change of the status line. The tests press the play and pause buttons, the
 * seek bar and the context and options menus, then check the screen's texts and views against the
 * state of AudioService and AudioCacheService. Downloads are waited for through waitFor, and
 * between screens the list is stopped and restarted as Android would do it.
 */
package quran.tilawatequran.YusufKalo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quran.tilawatequran.YusufKalo.PodcastTest.E1;
import static quran.tilawatequran.YusufKalo.PodcastTest.E2;
import static quran.tilawatequran.YusufKalo.PodcastTest.contextMenu;
import static quran.tilawatequran.YusufKalo.PodcastTest.host;
import static quran.tilawatequran.YusufKalo.PodcastTest.item;
import static quran.tilawatequran.YusufKalo.PodcastTest.options;
import static quran.tilawatequran.YusufKalo.PodcastTest.row;
import static quran.tilawatequran.YusufKalo.PodcastTest.startList;
import static quran.tilawatequran.YusufKalo.PodcastTest.text;
import static quran.tilawatequran.YusufKalo.PodcastTest.titles;
import static quran.tilawatequran.YusufKalo.PodcastTest.waitFor;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The episode screen (Podcast33119_Episode), opened from the podcast list, through its own views and menus. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {

	/** Taps row i of the list and starts the episode screen it asks for; the list is stopped meanwhile. */
	private static ActivityController<Podcast33119_Episode> open(TestHost host, ActivityController<Podcast33119> list, int i) {
		row(list.get(), i).performClick();
		// The tap only records the intent, and the screen is built from it here.
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		// Pausing and stopping the list first matches how Android covers it with the new screen.
		list.pause().stop();
		// setup() takes the screen through creation to resumed and visible.
		ActivityController<Podcast33119_Episode> episode = Robolectric.buildActivity(Podcast33119_Episode.class, intent).setup();
		host.deliver();
		return episode;
	}

	/** Every text the status line is given from now on. */
	private static List<String> statusTexts(Podcast33119_Episode episode) {
		final List<String> texts = new ArrayList<>();
		((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			// afterTextChanged sees the whole new text, so each change adds one entry; texts set
			// before the watcher was added are not seen.
			public void afterTextChanged(Editable s) {
				texts.add(s.toString());
			}
		});
		return texts;
	}

	@Test
	public void aRowOpensItsEpisodeAndUpGoesBack() throws Exception {
		try (TestHost host = host()) {
			Podcast33119_Episode episode = open(host, startList(host), 1).get();
			// Row 1 is the second of two episodes.
			assertEquals("Episode 2", text(episode, R.id.title_text));
			assertEquals("2 of 2", text(episode, R.id.track_text));
			assertEquals("2 hr. ago", text(episode, R.id.date_text));
			assertEquals("Notes 2", text(episode, R.id.description_text));
			assertEquals("0:10", text(episode, R.id.time_total));
			shadowOf(episode).clickMenuItem(android.R.id.home);
			assertTrue(episode.isFinishing());
		}
	}

	@Test
	public void inStreamModePlayStreamsAndPauseKeepsThePosition() throws Exception {
		try (TestHost host = host()) {
			ActivityController<Podcast33119> list = startList(host);
			ActivityController<Podcast33119_Episode> controller = open(host, list, 0);
			Podcast33119_Episode episode = controller.get();
			AudioService service = host.service(AudioService.class);
			List<String> status = statusTexts(episode);
			episode.findViewById(R.id.play).performClick();
			host.deliver();
			assertTrue(service.isPlaying() && service.isStreaming());
			// The status line passed through Buffering… while the stream prepared.
			assertTrue(status.toString(), status.contains("Buffering…"));
			assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

			// Three seconds of play, so the position paused at is at least 3000 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
			episode.findViewById(R.id.pause).performClick();
			host.deliver();
			assertTrue(service.isPaused());
			int pausedAt = service.getCurrentPosition();
			assertEquals("Paused", text(episode, R.id.status_text));
			assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
			// 600 ms into the pause, the current-time view is invisible.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			assertEquals(View.INVISIBLE, episode.findViewById(R.id.time_current).getVisibility());

			controller.pause().stop().destroy(); // the other episode plays meanwhile
			list.restart().resume();
			host.deliver();
			// Playing episode 2 from its own screen makes it the current track while episode 1's
			// screen is gone.
			ActivityController<Podcast33119_Episode> other = open(host, list, 1);
			other.get().findViewById(R.id.play).performClick();
			host.deliver();
			other.pause().stop().destroy();
			list.restart().resume();
			host.deliver();
			episode = open(host, list, 0).get();
			assertTrue(pausedAt >= 3000);
			// Episode 1's reopened screen still shows the position it was paused at, not the other
			// episode's position.
			assertEquals(pausedAt, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
		}
	}

	@Test
	public void downloadThenPlayChosenInPreferencesIsUsedOnReturn() throws Exception {
		try (TestHost host = host()) {
			ActivityController<Podcast33119_Episode> controller = open(host, startList(host), 0);
			Podcast33119_Episode episode = controller.get();
			episode.onOptionsItemSelected(options(episode).findItem(R.id.preferences));
			assertEquals(PodcastPreferences.class.getName(),
					shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
			// The preferences screen would cover this one, so it is stopped; the new play mode is
			// written meanwhile and read on restart.
			controller.pause().stop();
			PreferenceManager.getDefaultSharedPreferences(episode).edit()
					.putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
			controller.restart().resume();
			host.deliver();

			AudioService service = host.service(AudioService.class);
			AudioCacheService cache = host.service(AudioCacheService.class);
			List<String> status = statusTexts(episode);
			episode.findViewById(R.id.play).performClick();
			waitFor(host, () -> cache.hasFile(E1));
			// The status "Downloading 40 kB of 40 kB" shows the final progress step.
			assertTrue(status.toString(), status.contains("Downloading 40 kB of 40 kB"));
			assertEquals("Downloaded", text(episode, R.id.status_text));
			assertTrue(service.isStopped()); // downloaded, not streamed

			episode.findViewById(R.id.play).performClick(); // the autoplay flag sent with the download has no PendingIntent
			host.deliver();
			assertTrue(service.isPlaying() && service.isPlayingLocalFile());
		}
	}

	@Test
	public void aFailedDownloadShowsTheServersMessage() throws Exception {
		try (TestHost host = host()) {
			PreferenceManager.getDefaultSharedPreferences(host.app).edit()
					.putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
			// With E1's page removed the host answers 404, and the screen shows that status line
			// after "Error:".
			host.pages.remove(E1);
			Podcast33119_Episode episode = open(host, startList(host), 0).get();
			AudioCacheService cache = host.service(AudioCacheService.class);
			episode.findViewById(R.id.play).performClick();
			waitFor(host, () -> cache.getStatus(E1) == CacheItem.CacheItemStatus.ERROR);
			assertEquals("Error: HTTP/1.1 404 Not Found", text(episode, R.id.status_text));
		}
	}

	/** A download that ends while another episode plays keeps this episode's own position. */
	@Test
	public void aDownloadLeavesTheOtherEpisodesPositionAlone() throws Exception {
		try (TestHost host = host()) {
			PreferenceManager.getDefaultSharedPreferences(host.app).edit()
					.putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
			ActivityController<Podcast33119> list = startList(host);
			// Streams E2 from the list's context menu; the three seconds that follow give E2 a
			// position to keep.
			list.get().onContextItemSelected(item(contextMenu(row(list.get(), 1)), "Stream"));
			host.deliver();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
			Podcast33119_Episode episode = open(host, list, 0).get();
			AudioCacheService cache = host.service(AudioCacheService.class);
			episode.findViewById(R.id.play).performClick();
			waitFor(host, () -> cache.hasFile(E1));
			// E2 still plays after E1's download ends, and E1's stored progress stays 0 rather
			// than taking E2's position.
			assertEquals(E2, host.service(AudioService.class).getCurrentItem().uri);
			assertEquals(0, cache.getProgress(E1));
		}
	}

	@Test
	public void theSeekBarResumesFromTheStoredPosition() throws Exception {
		try (TestHost host = host()) {
			ActivityController<Podcast33119> list = startList(host);
			ActivityController<Podcast33119_Episode> first = open(host, list, 0);
			SeekBar bar = first.get().findViewById(R.id.seekbar);
			bar.setProgress(4000);
			// setProgress alone reports fromUser as false, so the listener is called with true to
			// stand for a drag.
			shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true); // the user's drag
			first.pause().stop().destroy();
			list.restart().resume();
			host.deliver();

			Podcast33119_Episode episode = open(host, list, 0).get();
			// The stored 4000 ms comes back on the bar and as 0:04, and play then starts from
			// there.
			assertEquals(4000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
			assertEquals("0:04", text(episode, R.id.time_current));
			episode.findViewById(R.id.play).performClick();
			host.deliver();
			assertTrue(host.service(AudioService.class).getCurrentPosition() >= 4000);
		}
	}

	@Test
	public void contextAndOptionsMenusFollowTheStateAndDoTheirWork() throws Exception {
		try (TestHost host = host()) {
			ActivityController<Podcast33119> list = startList(host);
			// Streams E1 from the list, then opens the screen of episode 2, which is not playing.
			list.get().onContextItemSelected(item(contextMenu(row(list.get(), 0)), "Stream"));
			host.deliver();
			Podcast33119_Episode episode = open(host, list, 1).get();
			AudioService service = host.service(AudioService.class);
			AudioCacheService cache = host.service(AudioCacheService.class);
			View play = episode.findViewById(R.id.play);
			// For an episode that is neither playing nor downloaded, the play button offers only
			// Stream.
			assertEquals(asList("Stream"), titles(contextMenu(play)));
			assertEquals(asList("Go to current track", "Rewind", "Stop", "Preferences"), titles(options(episode)));

			// Moves this screen to the track playing, episode 1.
			episode.onOptionsItemSelected(options(episode).findItem(R.id.goto_current_track));
			assertEquals("Episode 1", text(episode, R.id.title_text));
			// After two seconds of play the menu offers Pause, Stop and Rewind, and Rewind has a
			// distance to cover.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertEquals(asList("Stream", "Pause", "Stop", "Rewind"), titles(contextMenu(play)));
			episode.onContextItemSelected(item(contextMenu(play), "Rewind"));
			TestHost.idle();
			assertTrue(service.getCurrentPosition() < 1000); // from 2 s back to the start
			episode.onContextItemSelected(item(contextMenu(play), "Pause"));
			host.deliver();
			assertTrue(service.isPaused());
			episode.onOptionsItemSelected(options(episode).findItem(R.id.stop));
			host.deliver();
			assertTrue(service.isStopped());

			// Marked DOWNLOADING directly, with no transfer running; the menu then offers only
			// Cancel download.
			cache.setStatus(E1, CacheItem.CacheItemStatus.DOWNLOADING);
			assertEquals(asList("Cancel download"), titles(contextMenu(play)));
			episode.onContextItemSelected(item(contextMenu(play), "Cancel download"));
			host.deliver();
			assertEquals("Download cancelled", text(episode, R.id.status_text));

			cache.startDownloadIfNeeded(E1, false);
			waitFor(host, () -> cache.hasFile(E1));
			String path = cache.getFilePath(E1);
			// Once downloaded, Play and Delete are offered; Delete removes the cache's file record
			// and the file on disk.
			assertEquals(asList("Play", "Delete"), titles(contextMenu(play)));
			episode.onContextItemSelected(item(contextMenu(play), "Delete"));
			waitFor(host, () -> !cache.hasFile(E1) && !new File(path).exists());
			assertEquals("Deleted", text(episode, R.id.status_text));
		}
	}

	@Test
	public void anotherEpisodesDownloadLeavesTheScreenAlone() throws Exception {
		try (TestHost host = host()) {
			Podcast33119_Episode episode = open(host, startList(host), 0).get();
			AudioCacheService cache = host.service(AudioCacheService.class);
			List<String> status = statusTexts(episode);
			cache.startDownloadIfNeeded(E2, false);
			waitFor(host, () -> cache.hasFile(E2));
			// E2's download and deletion leave this E1 screen's menu, status line and progress bar
			// untouched.
			assertEquals(asList("Stream"), titles(contextMenu(episode.findViewById(R.id.play))));
			cache.deleteFile(E2);
			waitFor(host, () -> !cache.hasFile(E2));
			assertEquals(asList(), status);
			assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
		}
	}
}
