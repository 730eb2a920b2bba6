/*
 * Launches the app the way the launcher would, with TestHost serving a two-item RSS feed and
 * answering binds to the cache and audio services. It then prints the text of every shown view and
 * saves a PNG of the window. The activity class comes from the launch intent the package manager
 * builds from the manifest, so the run follows whichever screen is first. deliver runs after
 * setup, so the services started during creation have run before the screen is read.
 */
package quran.tilawatequran.YusufKalo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Not a test (surefire's default includes skip it): starts the app as the launcher does and shows
 * its first screen. Run with
 * {@code mvn -B -ntp -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false}.
 * It prints the screen's visible texts and writes target/start-example.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		try (TestHost host = new TestHost()) {
			// The system's part: the sample's podcast feed on the web, the player's binds, the started services.
			host.page("http://audio.example.com/recitations.xml", "application/rss+xml",
					"<rss version=\"2.0\"><channel><title>Recitations</title>"
					+ "<item><title>Surah Al-Fatiha</title><enclosure url=\"http://audio.example.com/001.mp3\" type=\"audio/mpeg\"/></item>"
					+ "<item><title>Surah Al-Baqarah</title><enclosure url=\"http://audio.example.com/002.mp3\" type=\"audio/mpeg\"/></item>"
					+ "</channel></rss>");
			// The null action also answers a bind intent that carries no action.
			host.answerBinds(AudioCacheService.class, "quran.tilawatequran.YusufKalo.AudioCache.action.START", null);
			host.answerBinds(AudioService.class, "quran.tilawatequran.YusufKalo.audio.action.START");

			// The launcher's part: the manifest's first MAIN/LAUNCHER activity, started and resumed.
			Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
			// asSubclass throws at once if the launch component is not an Activity.
			Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
			// Hands the started services their intents and runs the looper, so their work is done
			// before the screen is read.
			host.deliver();

			View window = activity.getWindow().getDecorView();
			List<String> texts = new ArrayList<>();
			visibleTexts(window, texts);
			System.out.println("Started " + screen.getSimpleName() + "; its screen shows:");
			for (String text : texts) {
				System.out.println("  " + text);
			}

			// The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes draw
			// paint real pixels into it.
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			File png = new File("target", "start-example.png");
			try (OutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the quality argument of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture of the screen: " + png.getAbsolutePath());
		}
	}

	/**
	 * Walks depth-first, parents before children, so texts come out in view-tree order. A view
	 * that is not shown ends the walk for its whole subtree, and empty texts are skipped.
	 */
	private static void visibleTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				visibleTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
