package quran.tilawatequran.YusufKalo;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void start() throws Exception {
		try (TestHost host = new TestHost()) {
			host.page("http://audio.example.com/recitations.xml", "application/rss+xml",
					"<rss version=\"2.0\"><channel><title>R</title>"
					+ "<item><title>E1</title><enclosure url=\"http://audio.example.com/e1.mp3\" type=\"audio/mpeg\"/></item>"
					+ "<item><title>E2</title><enclosure url=\"http://audio.example.com/e2.mp3\" type=\"audio/mpeg\"/></item>"
					+ "</channel></rss>");
			host.answerBinds(AudioService.class, "quran.tilawatequran.YusufKalo.audio.action.START");
			Audio358368 activity = Robolectric.buildActivity(Audio358368.class).setup().get();
			host.deliver();
			RecyclerView list = activity.findViewById(R.id.recycler);
			assertEquals(5, list.getAdapter().getItemCount());
		}
	}
}
