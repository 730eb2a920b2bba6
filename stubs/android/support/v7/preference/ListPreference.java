// Stand-in for the support-library class android.support.v7.preference.ListPreference,
// built over the Android framework (android.app.AlertDialog and the default SharedPreferences).
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * A choice among entries. The chosen entry's value is stored as a String under the key in the
 * default SharedPreferences, whose change listeners are then told.
 */
public class ListPreference extends Preference {
	CharSequence[] entries;
	CharSequence[] entryValues;
	String defaultValue;

	ListPreference(Context context) {
		super(context);
	}

	/** The entry of the stored value (else of the default value), or null when none matches. */
	public CharSequence getEntry() {
		int index = valueIndex();
		return index >= 0 && entries != null && index < entries.length ? entries[index] : null;
	}

	private int valueIndex() {
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
		if (value != null && entryValues != null) {
			for (int i = 0; i < entryValues.length; i++) {
				if (value.contentEquals(entryValues[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Offers the entries, the current one checked; a pick stores its value. */
	@Override
	void onClick() {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setSingleChoiceItems(entries, valueIndex(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						// The pick is written straight to the preferences with no call to the
						// preference's change listener, which the support library makes first and
						// which can refuse the change.
						prefs.edit().putString(key, entryValues[which].toString()).apply();
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
