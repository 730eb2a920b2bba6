// Stand-in for the support-library class android.support.v7.app.ActionBar,
// built over the Android framework (wraps the activity's android.app.ActionBar).
package android.support.v7.app;

public class ActionBar {
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void show() {
		bar.show();
	}

	/** Makes Home clickable; a tap on it arrives as the android.R.id.home menu item. */
	public void setHomeButtonEnabled(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	/** Shows or hides the Up arrow at the start of the bar. */
	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		bar.setDisplayShowTitleEnabled(showTitle);
	}

	/** Shows or hides the app icon (home). */
	public void setDisplayShowHomeEnabled(boolean showHome) {
		bar.setDisplayShowHomeEnabled(showHome);
	}

	public void setTitle(int titleRes) {
		bar.setTitle(titleRes);
	}
}
