// Stand-in for the support-library class android.support.v4.view.MenuItemCompat,
// built over the Android framework (android.view.MenuItem action views).
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

public class MenuItemCompat {
	/** Restores the item: its action view is removed, so its icon shows again. */
	public static void a(MenuItem item) {
		item.setActionView(null);
	}

	/**
	 * Shows an indeterminate progress spinner in place of the item. A MenuItem does not expose
	 * its menu's Context, so a framework layout is set first, by resource, which the menu inflates
	 * with that Context; the spinner is then made with it.
	 */
	public static void b(MenuItem item) {
		item.setActionView(android.R.layout.simple_list_item_1);
		ProgressBar progress = new ProgressBar(item.getActionView().getContext());
		progress.setIndeterminate(true);
		item.setActionView(progress);
	}
}
