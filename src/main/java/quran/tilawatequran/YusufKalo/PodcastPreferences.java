/*
 * Activity that hosts PodcastPreferencesFragment under a toolbar with an up button, plus a static
 * reader for the default play mode.
 */
package quran.tilawatequran.YusufKalo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
  protected Toolbar toolbar;

  /**
   * Reads the "DEFAULT_PLAY_MODE" entry, the key the fragment's list preference writes, as a
   * PlayMode name; STREAM when unset.
   */
  public static PlayMode getDefaultPlayMode(Context ctx) {
    PlayMode playmode = PlayMode.STREAM;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    if (prefs != null) {
      playmode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
    }
    return playmode;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.podcast_preferences_layout);

    // The fragment is replaced on each onCreate, so a recreated activity shows one fresh fragment.
    getSupportFragmentManager()
        .beginTransaction()
        .replace(
            R.id.podcast_pref_content,
            new PodcastPreferencesFragment())
        .commit();

    toolbar = (Toolbar) this.findViewById(R.id.toolbar);

    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }

    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.show();
      ab.setDisplayShowHomeEnabled(false);
      ab.setHomeButtonEnabled(true);
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setDisplayShowTitleEnabled(true);
      ab.setTitle(R.string.options_menu_preferences);
    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow closes the activity; the item is still passed to super.
    if (item.getItemId() == android.R.id.home) {
      finish();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    ActivityHelper.onActivityStopped(this);
  }


}
