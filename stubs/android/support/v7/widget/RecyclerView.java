// Stand-in for the support-library class android.support.v7.widget.RecyclerView,
// built over the Android framework (a FrameLayout hosting a ListView that shows the adapter's rows).
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

/**
 * Usable from layouts as <android.support.v7.widget.RecyclerView>. The rows are laid out by the
 * inner ListView, one under the other, whatever the layout manager; row views are reused.
 */
public class RecyclerView extends FrameLayout {
	public static final int NO_POSITION = -1;

	final ListView listView;
	private Adapter adapter;
	private LayoutManager layoutManager;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		listView = new ListView(context);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** A layout hint only; the ListView measures itself. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layout) {
		if (layoutManager != null) {
			layoutManager.recyclerView = null;
		}
		layoutManager = layout;
		if (layout != null) {
			// A manager that is already set on another RecyclerView is taken over without
			// complaint; the support library throws IllegalArgumentException.
			layout.recyclerView = this;
		}
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		// Rows show whether or not a layout manager is set; the support library lays out nothing
		// without one.
		listView.setAdapter(adapter == null ? null : new Rows(adapter));
	}

	public Adapter getAdapter() {
		return adapter;
	}

	/** Makes the rows; notifyDataSetChanged binds the rows shown again. */
	public abstract static class Adapter<VH extends ViewHolder> {
		private final DataSetObservable observable = new DataSetObservable();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			observable.notifyChanged();
		}
	}

	/** One row's view, and the position it was last bound to. */
	public abstract static class ViewHolder {
		public final View itemView;
		int position = NO_POSITION;

		public ViewHolder(View itemView) {
			if (itemView == null) {
				throw new IllegalArgumentException("itemView may not be null");
			}
			this.itemView = itemView;
		}

		/** The adapter position of this row, or NO_POSITION before it is bound. */
		public final int getAdapterPosition() {
			// The last bound position is still returned after notifyDataSetChanged, whereas the
			// support library gives NO_POSITION until the next layout.
			return position;
		}
	}

	/** Places the rows; LinearLayoutManager is the one used. */
	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}

	/** Shows an Adapter's rows in the ListView: a holder per row view, bound on each getView. */
	private static final class Rows extends BaseAdapter {
		private final Adapter<ViewHolder> adapter;
		private final Map<View, ViewHolder> holders = new HashMap<>();

		@SuppressWarnings("unchecked")
		Rows(Adapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public int getCount() {
			return adapter.getItemCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = convertView == null ? null : holders.get(convertView);
			if (holder == null) {
				holder = adapter.onCreateViewHolder(parent, 0);
				holders.put(holder.itemView, holder);
			}
			holder.position = position;
			adapter.onBindViewHolder(holder, position);
			return holder.itemView;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.observable.registerObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.observable.unregisterObserver(observer);
		}
	}
}
