/*
 * Finds its three text views once and wires both listeners to the row view. The listeners pass
 * getAdapterPosition at the moment of the event, not the position at binding. bind shows a track's
 * title, subtitle and current-track highlight, and setStatus fills the optional status line.
 * setText hides any view without text and skips a view the layout lacks.
 */
package quran.tilawatequran.YusufKalo;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * Row holder of PlaylistAdapter and EpisodeAdapter. A tap reports the row's position to the
 * click listener; a long press opens the row's context menu, which the long-click listener fills
 * and the activity's onContextItemSelected answers.
 */
public class TrackViewHolder extends RecyclerView.ViewHolder {
    final TextView titleText;
    final TextView subtitleText;
    /** Only in rows that show a download status; null otherwise. */
    final TextView statusText;

    public TrackViewHolder(View itemView, final PlaylistAdapter.OnTrackClickListener clickListener,
                           final PlaylistAdapter.OnTrackLongClickListener longClickListener) {
        super(itemView);
        titleText = (TextView) itemView.findViewById(R.id.row_title);
        subtitleText = (TextView) itemView.findViewById(R.id.row_subtitle);
        // findViewById gives null when the row layout has no row_status, and setText accepts that.
        statusText = (TextView) itemView.findViewById(R.id.row_status);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the adapter's data is
                // being changed, and the listener receives that value as it is.
                clickListener.onTrackClick(getAdapterPosition());
            }
        });
        // Also makes the row long-clickable; a long press then shows this menu.
        itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Only the menu and the position reach the listener; the view and the menu info
                // are dropped.
                longClickListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        });
    }

    /**
     * Shows the item's title (its uri when it has none) and the subtitle, hidden when empty.
     * The current track is shown bold on a highlighted background.
     */
    void bind(AudioItem item, CharSequence subtitle, boolean current) {
        String title = item.title;
        // A row without a title shows the raw uri, so it is never blank.
        if (title == null || title.length() == 0) {
            title = item.uri;
        }
        titleText.setText(title);
        // Set on every bind, normal as well as bold, because a recycled holder would otherwise
        // keep the bold of an earlier current row.
        titleText.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        setText(subtitleText, subtitle);
        if (current) {
            itemView.setBackgroundResource(R.color.track_row_current);
        } else {
            // Resource 0 clears the background, removing a highlight a recycled row may still
            // carry.
            itemView.setBackgroundResource(0);
        }
    }

    /** Shows the status text, hidden when empty. */
    void setStatus(CharSequence status) {
        setText(statusText, status);
    }

    private static void setText(TextView view, CharSequence text) {
        if (view == null) {
            return;
        }
        if (text == null || text.length() == 0) {
            // The text is cleared as well as hidden, so a later visibility change cannot bring
            // back stale text.
            view.setText("");
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }
}
