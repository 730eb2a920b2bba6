// Stand-in for the support-library class android.support.v4.view.ViewCompat,
// built over the Android framework (android.view.View).
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
	/** Redraws the view on the next animation frame (View.postInvalidateOnAnimation). */
	public static void postInvalidateOnAnimation(View view) {
		// Calls the framework method directly; the support library falls back to a delayed
		// invalidate below API 16.
		view.postInvalidateOnAnimation();
	}
}
