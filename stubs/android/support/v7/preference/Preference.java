// Stand-in for the support-library class android.support.v7.preference.Preference,
// built over the Android framework (a row of a PreferenceScreen).
package android.support.v7.preference;

import android.content.Context;

/** One preference: its key, title and summary, shown as a row of its screen. */
public class Preference {
	final Context context;
	String key;
	CharSequence title;
	CharSequence summary;
	/** The screen showing this preference; null once detached. */
	PreferenceScreen parent;

	Preference(Context context) {
		this.context = context;
	}

	/** Sets the summary (the row's second line). */
	public void setSummary(CharSequence summary) {
		this.summary = summary;
		if (parent != null) {
			parent.notifyChanged();
		}
	}

	/** Detaches the preference from its screen; later changes are no longer shown there. */
	public void onDetached() {
		// Clears the link to the screen; in the support library this method is only a notice that
		// detaching happened.
		parent = null;
	}

	/** Called when the row is tapped. */
	void onClick() {
	}
}
