// Stand-in for the support-library class android.support.v7.widget.LinearLayoutManager,
// built over the Android framework (acts on the ListView of the RecyclerView it is set on).
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

/** A vertical list; works once set on a RecyclerView with setLayoutManager. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public LinearLayoutManager(Context context) {
	}

	/** Scrolls so that the row at position is at the top. */
	public void scrollToPosition(int position) {
		if (recyclerView != null) {
			recyclerView.listView.setSelection(position);
		}
	}

	/** The adapter position of the first row shown whole, or NO_POSITION when none is. */
	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView == null) {
			return RecyclerView.NO_POSITION;
		}
		ListView list = recyclerView.listView;
		int top = list.getPaddingTop();
		int bottom = list.getHeight() - list.getPaddingBottom();
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (child.getTop() >= top && child.getBottom() <= bottom) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		return RecyclerView.NO_POSITION;
	}
}
