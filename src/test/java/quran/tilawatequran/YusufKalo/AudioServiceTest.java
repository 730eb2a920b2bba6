package quran.tilawatequran.YusufKalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService driven as the screens drive it: their playlist handed over, then the actions started. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	static final String EXTRA = "quran.tilawatequran.YusufKalo.extra.";
	static final String BROADCAST = "quran.tilawatequran.YusufKalo.broadcast.";

	@Before
	public void forgetEarlierServices() throws Exception {
		for (String name : new String[] {"instance", "loadedPlaylist"}) {
			Field field = AudioService.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	static void start(TestHost host, AudioService service, String action, int index) {
		Intent intent = new Intent(action, null, host.app, AudioService.class);
		if (index >= 0) {
			intent.putExtra(EXTRA + "TRACK_INDEX", index);
		}
		host.app.startService(intent);
		host.deliver();
	}

	static List<String> states(List<Intent> got) {
		List<String> states = new ArrayList<>();
		for (Intent intent : got) {
			if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
				states.add(intent.getStringExtra(EXTRA + "STATE"));
			}
		}
		got.clear();
		return states;
	}

	static Playlist remoteTracks(int n) {
		String[] files = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "http://audio.example.com/t" + i + ".mp3";
		}
		return new Playlist.PlaylistExpander("list", "List").addTracks(files, files, files, null).build();
	}

	/** Track 0 of the launcher screen's list is bundled under the list's folder, track 1 is remote. */
	@Test
	public void playBundledAndRemoteTrack() throws Exception {
		try (TestHost host = new TestHost()) {
			PlaylistManagerTest.serveFeeds(host);
			Playlist list = PlaylistManagerTest.expand(host, PlaylistManagerTest.AUDIO);
			List<Intent> got = PlaylistManagerTest.listen(host.app, BROADCAST + "STATE_CHANGED", BROADCAST + "ERROR");
			AudioService service = host.service(AudioService.class);
			service.setPlaylist(list);
			service.setActive(true);
			start(host, service, service.getPlayAction(), 0);
			AudioItem current = got.get(1).getParcelableExtra(EXTRA + "CURRENT_ITEM");
			assertEquals(Arrays.asList("Preparing", "Playing"), states(got));
			assertEquals("track1.wav", current.uri);
			assertTrue(service.isPlaying() && !service.isStreaming());
			Notification notification = shadowOf(service).getLastForegroundNotification();
			assertEquals(Audio358368.class.getName(),
					shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

			start(host, service, service.getPlayAction(), 1);
			assertEquals(Arrays.asList("Preparing", "Playing"), states(got));
			assertEquals("http://audio.example.com/track2.mp3", service.getCurrentItem().uri);
			assertTrue(service.isStreaming());

			// A refresh re-expands the list (the manager hands AudioService the screen's empty stand-in).
			PlaylistManagerTest.expand(host, PlaylistManagerTest.AUDIO);
			assertEquals(5, service.getPlaylist().size());
			assertEquals(1, service.currentIndex);
		}
	}

	@Test
	public void pauseStopPreviousNextAndSeek() {
		try (TestHost host = new TestHost()) {
			List<Intent> got = PlaylistManagerTest.listen(host.app, BROADCAST + "STATE_CHANGED", BROADCAST + "POSITION_CHANGED");
			AudioService service = host.service(AudioService.class);
			service.setPlaylist(remoteTracks(3));
			start(host, service, service.getPlayAction(), 0);
			start(host, service, service.getPauseAction(), -1);
			assertEquals(Arrays.asList("Preparing", "Playing", "Paused"), states(got));
			start(host, service, service.getPlayAction(), 0); // the play button: the current track resumes
			assertEquals(Arrays.asList("Playing"), states(got));

			service.seekTo(4000);
			TestHost.idle();
			assertEquals(4000, got.get(0).getIntExtra(EXTRA + "SEEK_POSITION", -1));
			assertEquals(4000, service.getCurrentPosition());

			start(host, service, service.getNextAction(), -1);
			assertEquals(1, service.currentIndex);
			start(host, service, service.getPreviousAction(), -1);
			assertEquals(0, service.currentIndex);
			assertTrue(service.isPlaying());
			got.clear();
			start(host, service, service.getStopAction(), -1);
			assertEquals(Arrays.asList("Stopped"), states(got));
			assertTrue(shadowOf(service).isForegroundStopped());
			assertEquals(-1, service.getCurrentPosition());
		}
	}

	/** At a track's end: OFF stops after the last, ONE_TRACK repeats, ALL_TRACKS wraps, shuffle goes by its order. */
	@Test
	public void trackEndFollowsRepeatAndShuffle() {
		try (TestHost host = new TestHost()) {
			List<Intent> got = PlaylistManagerTest.listen(host.app, BROADCAST + "STATE_CHANGED");
			AudioService service = host.service(AudioService.class);
			Playlist list = remoteTracks(3);
			service.setPlaylist(list);
			Object[][] cases = {
				{Playlist.RepeatMode.ONE_TRACK, 1, 1},
				{Playlist.RepeatMode.ALL_TRACKS, 2, 0},
				{Playlist.RepeatMode.OFF, 1, 2},
				{Playlist.RepeatMode.OFF, 2, -1},
			};
			for (Object[] c : cases) {
				service.setRepeatMode((Playlist.RepeatMode) c[0]);
				start(host, service, service.getPlayAction(), (Integer) c[1]);
				got.clear();
				endTrack();
				assertEquals(c[0] + " after " + c[1], c[2].equals(-1) ? Arrays.asList("Stopped") : Arrays.asList("Preparing", "Playing"), states(got));
				if (!c[2].equals(-1)) {
					assertEquals(c[2], service.currentIndex);
				}
			}

			list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
			start(host, service, service.getPlayAction(), 2);
			endTrack();
			assertEquals(0, service.currentIndex);
			endTrack();
			assertEquals(1, service.currentIndex);
			endTrack();
			assertTrue(service.isStopped());
		}
	}

	private static void endTrack() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10001));
	}

	/** A PLAY for a list the service does not hold loads it through the screen's PLAYLIST_LOAD_INTENT, then plays. */
	@Test
	public void playWaitsForPlaylistLoad() {
		try (TestHost host = new TestHost()) {
			PlaylistManagerTest.Manager m = PlaylistManagerTest.AUDIO;
			PlaylistManagerTest.save(host, m, PlaylistManagerTest.sample(m));
			m.setCurrent.accept(null);

			AudioService service = host.service(AudioService.class);
			Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
			play.putExtra(EXTRA + "TRACK_INDEX", 1);
			play.putExtra(EXTRA + "PLAYER_TYPE", 0);
			play.putExtra(EXTRA + "PLAYLIST_ID", m.screen);
			play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio358368_PlaylistManager.getPrefix());
			play.putExtra(EXTRA + "TITLE", "B");
			play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, RequestCodes.next(),
					Audio358368_PlaylistManager.createLoadIntent(host.app, m.file), 0));
			host.app.startService(play);
			host.deliver();
			assertEquals(m.screen, service.getPlaylist().playlistId);
			assertEquals("http://audio.example.com/b.mp3", service.getCurrentItem().uri);
			assertTrue(service.isPlaying());
		}
	}
}
