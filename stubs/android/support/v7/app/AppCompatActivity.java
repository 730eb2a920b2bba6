// Stand-in for the support-library class android.support.v7.app.AppCompatActivity,
// built over the Android framework (android.app.Activity and its own action bar and fragments).
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
	/** The activity's action bar, or null when the window has none. */
	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		// Each call makes a new wrapper; the support library returns the same ActionBar object
		// every time.
		return bar == null ? null : new ActionBar(bar);
	}

	/** Makes the toolbar the action bar; the window's theme must not have one of its own. */
	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	/** The framework's fragment manager (its fragments are android.app.Fragment). */
	public FragmentManager getSupportFragmentManager() {
		return getFragmentManager();
	}

	public void supportInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}

	/** Hook called when the activity is destroyed for a configuration change; its result is kept. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The custom object is returned as it is, so getLastNonConfigurationInstance gives it
		// back; the support library wraps it and hands it out through
		// getLastCustomNonConfigurationInstance.
		return onRetainCustomNonConfigurationInstance();
	}
}
