// Stand-in for the support-library class android.support.v7.preference.PreferenceScreen,
// built over the Android framework (a BaseAdapter giving each preference a two-line row).
package android.support.v7.preference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The root of a preferences XML: its preferences, one row each (title and summary). */
public class PreferenceScreen extends Preference {
	private final List<Preference> preferences = new ArrayList<>();
	final BaseAdapter rows = new BaseAdapter() {
		@Override
		public int getCount() {
			return preferences.size();
		}

		@Override
		public Preference getItem(int position) {
			return preferences.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView : LayoutInflater.from(context)
					.inflate(android.R.layout.simple_list_item_2, parent, false);
			Preference preference = preferences.get(position);
			((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
			TextView summaryView = (TextView) row.findViewById(android.R.id.text2);
			summaryView.setText(preference.summary);
			summaryView.setVisibility(preference.summary == null || preference.summary.length() == 0
					? View.GONE : View.VISIBLE);
			return row;
		}
	};

	PreferenceScreen(Context context) {
		super(context);
	}

	void add(Preference preference) {
		preference.parent = this;
		// Adding the same preference twice gives two rows; the support library keeps one.
		preferences.add(preference);
		rows.notifyDataSetChanged();
	}

	/** The preference with this key, or null. */
	public Preference findPreference(String key) {
		for (Preference preference : preferences) {
			if (key != null && key.equals(preference.key)) {
				return preference;
			}
		}
		return null;
	}

	/** Detaches the screen and its preferences. */
	@Override
	public void onDetached() {
		super.onDetached();
		for (Preference preference : preferences) {
			preference.onDetached();
		}
	}

	void notifyChanged() {
		rows.notifyDataSetChanged();
	}
}
