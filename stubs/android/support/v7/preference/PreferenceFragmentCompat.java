// Stand-in for the support-library class android.support.v7.preference.PreferenceFragmentCompat,
// built over the Android framework (android.app.Fragment showing its PreferenceScreen in a ListView).
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Shows the preferences of its PreferenceManager's screen, one row each; a tap on a row acts on its
 * preference. On the handler, message 1 shows the preferences.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
	public PreferenceManager preferenceManager;
	/** True once it has preferences. */
	public boolean havePreferences;
	/** True once its view is ready. */
	public boolean initDone;
	public final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				showPreferences();
			}
		}
	};
	private ListView list;

	/** Creates the preferences; called from onCreate once preferenceManager exists. */
	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No preferenceTheme is looked up; the support library throws when the activity's theme
		// lacks one.
		preferenceManager = new PreferenceManager(getActivity());
		onCreatePreferences(savedInstanceState, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(getActivity());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((Preference) parent.getItemAtPosition(position)).onClick();
			}
		});
		return list;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Nothing in this class sets havePreferences; the support library sets its own flag when a
		// screen is given through setPreferenceScreen.
		if (havePreferences) {
			showPreferences();
		}
		initDone = true;
	}

	@Override
	public void onDestroyView() {
		handler.removeMessages(1);
		initDone = false;
		list = null;
		super.onDestroyView();
	}

	/** The root screen, or null. */
	public PreferenceScreen getPreferenceScreen() {
		return preferenceManager == null ? null : preferenceManager.preferenceScreen;
	}

	/** The preference with this key, or null. */
	public Preference findPreference(String key) {
		PreferenceScreen root = getPreferenceScreen();
		return root == null ? null : root.findPreference(key);
	}

	private void showPreferences() {
		PreferenceScreen root = getPreferenceScreen();
		if (list != null && root != null) {
			list.setAdapter(root.rows);
		}
	}
}
