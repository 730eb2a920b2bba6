package quran.tilawatequran.YusufKalo;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  @Override
  public final void a() {
    if (a == null) {
      throw new RuntimeException(
          "This should be called after super.onCreate.");
    }
    PreferenceScreen newRoot =
        a.a(R.xml.podcast_preferences, b());
    boolean rootChanged;
    if (newRoot != a.c) {
      // Detach the previous root before replacing it.
      if (a.c != null) {
        a.c.l();
      }
      a.c = newRoot;
      rootChanged = true;
    } else {
      rootChanged = false;
    }

    if (rootChanged && newRoot != null) {
      b = true;
      if (c && !e.hasMessages(1)) {
        e.obtainMessage(1).sendToTarget();
      }
    }

    // Looked up by the key that getDefaultPlayMode reads. The cast assumes that key names a
    // ListPreference.
    playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
  }


  @Override
  public void onPause() {
    super.onPause();
    // Registration in onResume and removal here stay paired, so change callbacks arrive only while
    // the fragment is resumed.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (prefs != null) {
      prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Depends on playModePreference having been found by key in the method above.
    playModePreference.a((CharSequence) playModePreference.f().toString());
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (prefs != null) {
      prefs.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    Preference pref = a(key);

    // Only list preferences are refreshed. Other types and unknown keys, where pref is null, are
    // skipped.
    if (pref instanceof ListPreference) {
      ListPreference listPref = (ListPreference) pref;
      pref.a(listPref.f());
    }
  }


}
