/*
 * Drives AudioService through intents the way the screens do, and reads back its STATE_CHANGED
 * broadcasts. start() builds and delivers one action intent. states() turns the collected
 * broadcasts into their STATE strings and empties the list. endTrack() moves the main looper's
 * clock past a track's end. A @Before hook first clears the service's static fields, so no test
 * sees a service or playlist left over from another.
 */
package quran.tilawatequran.YusufKalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

	/**
	 * Prefixes that the service's extra names and broadcast actions are built from.
	 */
	static final String EXTRA = "quran.tilawatequran.YusufKalo.extra.";
	static final String BROADCAST = "quran.tilawatequran.YusufKalo.broadcast.";

	@Before
	public void forgetEarlierServices() throws Exception {
		// Static fields outlive a test, so setting both to null by reflection gives each test a
		// fresh start.
		for (String name : new String[] {"instance", "loadedPlaylist"}) {
			Field field = AudioService.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	static void start(TestHost host, AudioService service, String action, int index) {
		Intent intent = new Intent(action, null, host.app, AudioService.class);
		// A negative index sends no TRACK_INDEX extra at all.
		if (index >= 0) {
			intent.putExtra(EXTRA + "TRACK_INDEX", index);
		}
		// Under Robolectric startService only records the intent, so host.deliver() is called
		// before the caller looks at the service.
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
		// Clearing got means the next call sees only broadcasts sent after this one.
		got.clear();
		return states;
	}

	static Playlist remoteTracks(int n) {
		String[] files = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "http://audio.example.com/t" + i + ".mp3";
		}
		// The same uri array serves for all three arguments.
		return new Playlist.PlaylistExpander("list", "List").addTracks(files, files, files, null).build();
	}

	/** At a track's end: OFF stops after the last, ONE_TRACK repeats, ALL_TRACKS wraps. */
	@Test
	public void trackEndFollowsRepeatAndShuffle() {
		try (TestHost host = new TestHost()) {
			List<Intent> got = PlaylistManagerTest.listen(host.app, BROADCAST + "STATE_CHANGED");
			AudioService service = host.service(AudioService.class);
			service.setPlaylist(remoteTracks(3));
			// Each row holds the repeat mode, the index started, and the index playing after the
			// track ends; -1 means the service stops instead. With three tracks, ALL_TRACKS from 2
			// wraps to 0, while OFF from 2 has no next track.
			Object[][] cases = {
				{Playlist.RepeatMode.ONE_TRACK, 1, 1},
				{Playlist.RepeatMode.ALL_TRACKS, 2, 0},
				{Playlist.RepeatMode.OFF, 1, 2},
				{Playlist.RepeatMode.OFF, 2, -1},
			};
			for (Object[] c : cases) {
				service.setRepeatMode((Playlist.RepeatMode) c[0]);
				start(host, service, service.getPlayAction(), (Integer) c[1]);
				// Drops the states from starting the track, leaving only those caused by its end.
				got.clear();
				endTrack();
				assertEquals(c[0] + " after " + c[1], c[2].equals(-1) ? Arrays.asList("Stopped") : Arrays.asList("Preparing", "Playing"), states(got));
				if (!c[2].equals(-1)) {
					assertEquals(c[2], service.currentIndex);
				}
			}
		}
	}

	private static void endTrack() {
		// Advances the main looper's clock by 10001 ms, just over ten seconds, so the playing
		// track runs out.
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
			// RequestCodes.next() gives a request code not used before, so Android does not hand
			// back an earlier PendingIntent that carries other extras.
			play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, RequestCodes.next(),
					Audio358368_PlaylistManager.createLoadIntent(host.app, m.file), 0));
			host.app.startService(play);
			host.deliver();
			// The service held no playlist, so these hold only after the load intent has run and
			// the PLAY for index 1 has gone on.
			assertEquals(m.screen, service.getPlaylist().playlistId);
			assertEquals("http://audio.example.com/b.mp3", service.getCurrentItem().uri);
			assertTrue(service.isPlaying());
		}
	}
}
