package quran.tilawatequran.YusufKalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void timeFormats() {
		assertEquals("0:59", TimeFormatter.formatMillis(59999));
		assertEquals("1:00", TimeFormatter.formatMillis(60000));
		assertEquals("59:59", TimeFormatter.formatMillis(3599999));
		assertEquals("1:00:00", TimeFormatter.formatMillis(3600000));
		assertEquals("1:01:01", TimeFormatter.formatSeconds(3661));
	}

	@Test
	public void feedDates() {
		assertEquals(1704099600000L, DateParser.parse("Mon, 01 Jan 2024 10:00:00 +0100").getTime());
		assertNull(DateParser.parse("sometime in January"));
	}

	@Test
	public void blinkerRepeatsUntilStopped() {
		AtomicInteger runs = new AtomicInteger();
		Blinker blinker = new Blinker(runs::incrementAndGet);
		blinker.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(runs.get() >= 2);
		blinker.stop();
		int stopped = runs.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(stopped, runs.get());
	}

	/** Up is offered on a screen after the first of activity_000_classes, not on the first. */
	@Test
	public void parentReachable() {
		assertFalse(Robolectric.buildActivity(Audio358368.class).get().isParentReachable());
		assertTrue(Robolectric.buildActivity(Podcast33119.class).get().isParentReachable());
	}
}
