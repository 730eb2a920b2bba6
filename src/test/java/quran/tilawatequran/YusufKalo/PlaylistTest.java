/*
 * Checks the Playlist rules that the managers and AudioService depend on: how next and previous
 * behave at the ends under each repeat mode, that shuffle visits every track once, and that a feed
 * without enclosures still fills the channel details.
 */
package quran.tilawatequran.YusufKalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the managers and AudioService rest on: expanding, and moving through a list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/** next(MANUAL) from the last track and previous() from the first, under each repeat mode. */
	@Test
	public void nextAndPreviousAtBothEnds() {
		Playlist list = AudioServiceTest.remoteTracks(3);
		// -1 in a column means no move: the call must return false and leave the index where it
		// was. Otherwise it returns true and lands on the given index, e.g. next from 2 wraps to
		// 0.
		Object[][] cases = { // mode, next from last, previous from first
			{Playlist.RepeatMode.OFF, -1, -1},
			{Playlist.RepeatMode.ONE_TRACK, 0, 2},
			{Playlist.RepeatMode.ALL_TRACKS, 0, 2},
		};
		for (Object[] c : cases) {
			list.repeatMode = (Playlist.RepeatMode) c[0];
			list.setCurrentIndex(0);
			// From the first of three tracks, a manual next always moves to 1, whatever the mode.
			assertTrue(list.next(Playlist.ChangeReason.MANUAL));
			assertEquals(c[0].toString(), 1, list.getCurrentIndex());
			list.setCurrentIndex(2);
			assertEquals(c[0].toString(), !c[1].equals(-1), list.next(Playlist.ChangeReason.MANUAL));
			assertEquals(c[0].toString(), c[1].equals(-1) ? 2 : c[1], list.getCurrentIndex());
			list.setCurrentIndex(0);
			assertEquals(c[0].toString(), !c[2].equals(-1), list.previous());
			assertEquals(c[0].toString(), c[2].equals(-1) ? 0 : c[2], list.getCurrentIndex());
		}
	}

	@Test
	public void shufflePlaysEveryTrackOnce() {
		Playlist list = AudioServiceTest.remoteTracks(6);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffle();
		List<Integer> played = new ArrayList<>();
		// AUTOMATIC next runs until it returns false. The test expects every entry of shuffleOrder
		// to be reached in that order, six indices, each once.
		while (list.next(Playlist.ChangeReason.AUTOMATIC)) {
			played.add(list.getCurrentIndex());
		}
		assertEquals(list.shuffleOrder, played);
		played.sort(null);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), played);
	}

	/** A feed item without enclosure is no track; the feed's channel still fills the list. */
	@Test
	public void expandFeedWithoutEnclosures() throws Exception {
		try (TestHost host = new TestHost()) {
			host.page("http://podcast.example.net/bare.xml", "application/rss+xml", PlaylistManagerTest.feed("Bare", null, null));
			// build() fetches the feed itself, with no delivery step; since both items lack an
			// enclosure, no tracks result.
			Playlist list = new Playlist.PlaylistExpander("id", "T").addTracks(new String[] {"http://podcast.example.net/bare.xml"},
					new String[] {"Bare"}, new String[] {""}, new String[] {"podcast"}).build();
			assertEquals(0, list.size());
			assertEquals("Reciter", list.author);
		}
	}
}
