/*
 * Preference fragment that shows the settings from podcast_preferences and keeps each list
 * preference's summary equal to its chosen entry label. The change listener is registered in
 * onResume and removed in onPause, so summaries update live only while the screen is visible;
 * onResume refreshes the play mode summary for changes made meanwhile.
 */
package quran.tilawatequran.YusufKalo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // The preference manager must exist, so this runs only after the superclass has set it up.
    if (preferenceManager == null) {
      throw new RuntimeException(
          "This should be called after super.onCreate.");
    }
    // Inflates into the current screen and swaps the manager's root by hand, detaching an old root
    // first; message 1 is posted only when init is done and none is already pending.
    PreferenceScreen newRoot =
        preferenceManager.inflateFromResource(R.xml.podcast_preferences, getPreferenceScreen());
    boolean rootChanged;
    if (newRoot != preferenceManager.preferenceScreen) {
      // Detach the previous root before replacing it.
      if (preferenceManager.preferenceScreen != null) {
        preferenceManager.preferenceScreen.onDetached();
      }
      preferenceManager.preferenceScreen = newRoot;
      rootChanged = true;
    } else {
      rootChanged = false;
    }

    if (rootChanged && newRoot != null) {
      havePreferences = true;
      if (initDone && !handler.hasMessages(1)) {
        handler.obtainMessage(1).sendToTarget();
      }
    }

    // Same key that PodcastPreferences.getDefaultPlayMode reads.
    playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
  }


  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (prefs != null) {
      prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Sets the summary to the label of the stored value on every resume.
    playModePreference.setSummary(playModePreference.getEntry().toString());
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (prefs != null) {
      prefs.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    // Preferences that are not lists keep their summary unchanged.
    Preference pref = findPreference(key);

    if (pref instanceof ListPreference) {
      ListPreference listPref = (ListPreference) pref;
      pref.setSummary(listPref.getEntry());
    }
  }


}
