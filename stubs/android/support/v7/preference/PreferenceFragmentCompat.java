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
 * Shows the preferences of a.c, one row each; a tap on a row acts on its preference. The fields
 * keep the short names the subclass uses: a its PreferenceManager, b true once it has preferences,
 * c true once its view is ready, e the Handler on which message 1 shows the preferences.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
	public PreferenceManager a;
	public boolean b;
	public boolean c;
	public final Handler e = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				showPreferences();
			}
		}
	};
	private ListView list;

	/** Creates the preferences; called from onCreate once field a exists. */
	public abstract void a();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a = new PreferenceManager(getActivity());
		a();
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
		if (b) {
			showPreferences();
		}
		c = true;
	}

	@Override
	public void onDestroyView() {
		e.removeMessages(1);
		c = false;
		list = null;
		super.onDestroyView();
	}

	/** The root screen, or null. */
	public PreferenceScreen b() {
		return a == null ? null : a.c;
	}

	/** The preference with this key, or null. */
	public Preference a(String key) {
		PreferenceScreen root = b();
		return root == null ? null : root.c(key);
	}

	private void showPreferences() {
		PreferenceScreen root = b();
		if (list != null && root != null) {
			list.setAdapter(root.rows);
		}
	}
}
