// Stand-in for the support-library class android.support.v7.app.ActionBar,
// built over the Android framework (wraps the activity's android.app.ActionBar).
package android.support.v7.app;

/**
 * The short names are the ones PodcastPreferences calls, in this order: a(), c(false), b(),
 * a(true), b(true), a(titleRes). Each gets the display setter its place implies, so that after the
 * sequence the bar is shown with the title and an Up arrow and without the app icon:
 * a() show, c(boolean) setDisplayShowHomeEnabled, b() setHomeButtonEnabled(true),
 * a(boolean) setDisplayHomeAsUpEnabled, b(boolean) setDisplayShowTitleEnabled, a(int) setTitle.
 */
public class ActionBar {
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	/** Shows the bar. */
	public void a() {
		bar.show();
	}

	/** Makes Home clickable; a tap on it arrives as the android.R.id.home menu item. */
	public void b() {
		bar.setHomeButtonEnabled(true);
	}

	/** Shows or hides the Up arrow at the start of the bar. */
	public void a(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	/** Shows or hides the title. */
	public void b(boolean showTitle) {
		bar.setDisplayShowTitleEnabled(showTitle);
	}

	/** Shows or hides the app icon (home). */
	public void c(boolean showHome) {
		bar.setDisplayShowHomeEnabled(showHome);
	}

	/** Sets the title from a string resource. */
	public void a(int titleRes) {
		bar.setTitle(titleRes);
	}
}
