/*
 * Drives the preferences screen under Robolectric and checks it end to end. It first checks the
 * default play mode before any choice, the toolbar title and the Up flags. It then opens the first
 * row's list dialog and picks its second option. The stored string, the mode read back and the
 * row's summary must all follow that choice. Finally, Up must finish the activity.
 */
package quran.tilawatequran.YusufKalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/** The screen, its Up, and the default play mode chosen from the list preference. */
	@Test
	public void choosePlayMode() {
		PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
		ActionBar bar = activity.getActionBar();
		assertEquals("Preferences", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		// Masking with shown checks only these two flags, so other display options the screen sets
		// cannot fail the assertion.
		int shown = ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE;
		assertEquals(shown, bar.getDisplayOptions() & shown);

		ListView list = (ListView) activity.getFragmentManager().findFragmentById(R.id.podcast_pref_content).getView();
		// Runs pending main-thread work, so the list's first row can be read.
		TestHost.idle();
		assertEquals("Stream", summary(list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		assertEquals("Download, then play", dialog.getListView().getAdapter().getItem(1).toString());
		shadowOf(dialog).clickOnItem(1);
		// Idle again so the work the click posts is done before the stored value and summary are
		// checked.
		TestHost.idle();
		assertEquals("DOWNLOAD_AND_PLAY", PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("DEFAULT_PLAY_MODE", null));
		assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(activity));
		assertEquals("Download, then play", summary(list));

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Reads the text2 view of row 0, which these checks treat as the play-mode summary.
	 */
	private static String summary(ListView list) {
		return ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString();
	}
}
