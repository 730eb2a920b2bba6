// Stand-in for the support-library class android.support.v4.view.MenuItemCompat,
// built over the Android framework (android.view.MenuItem action views).
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {
	/** Shows the view in place of the item; null restores the item's icon. */
	public static MenuItem setActionView(MenuItem item, View view) {
		return item.setActionView(view);
	}

	/** Shows the layout, inflated with the menu's Context, in place of the item. */
	public static MenuItem setActionView(MenuItem item, int resId) {
		return item.setActionView(resId);
	}
}
