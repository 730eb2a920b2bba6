/*
 * Starts SetRingtoneService with the extras the app's context menu uses and checks the broadcast
 * it sends. A bundled asset must become the default ringtone, notification and alarm sound with
 * the same bytes. An asset that is not there must give the error broadcast and leave the ringtone
 * unset. setAs registers the listener before starting the service and returns the intents heard
 * once TestHost has delivered the start.
 */
package quran.tilawatequran.YusufKalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.util.List;

/** SetRingtoneService started with the intent the list screen's context menu builds. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * The service's action and extra names all share this prefix.
	 */
	static final String PREFIX = "quran.tilawatequran.YusufKalo.SetRingtoneService.";

	static List<Intent> setAs(TestHost host, AudioItem item, int type) {
		// Listening starts before the service runs, so a broadcast sent during deliver is caught.
		List<Intent> got = PlaylistManagerTest.listen(host.app, PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
		Intent intent = new Intent(host.app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		// With the item's file name this folder gives the asset path that
		// bundledTrackBecomesDefaultSound reads back.
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio358368/playlist_0");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		host.app.startService(intent);
		host.deliver();
		return got;
	}

	@Test
	public void bundledTrackBecomesDefaultSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (TestHost host = new TestHost()) {
			AudioItem track = new AudioItem("track1.wav", "Bundled sample", "", AudioItem.Source.ASSET);
			for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
				List<Intent> got = setAs(host, track, type);
				assertEquals(PREFIX + "RINGTONE_SET", got.get(0).getAction());
				// Opening the stored URI through the content resolver compares what was saved with
				// the asset, byte for byte.
				Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
				assertArrayEquals(readAll(host.app.getAssets().open("Audio358368/playlist_0/track1.wav")),
						readAll(host.app.getContentResolver().openInputStream(sound)));
			}
		}
	}

	/**
	 * Closes the stream even when reading fails.
	 */
	static byte[] readAll(InputStream in) throws Exception {
		try (InputStream input = in) {
			return input.readAllBytes();
		}
	}

	@Test
	public void trackThatCannotBeCopiedIsAnError() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (TestHost host = new TestHost()) {
			List<Intent> got = setAs(host, new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET), RingtoneManager.TYPE_RINGTONE);
			assertEquals(PREFIX + "ERROR", got.get(0).getAction());
			// A failed copy must leave no default ringtone behind.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
		}
	}
}
