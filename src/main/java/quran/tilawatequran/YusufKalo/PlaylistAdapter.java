/*
 * Binds RecyclerView rows to the tracks of a Playlist kept in a package-visible field. With no
 * playlist the list is empty and getItem gives null. Each row's holder gets the two listeners,
 * which receive positions rather than items, so a caller maps a position back to its track through
 * getItem. setPlaylist swaps the playlist and rebinds every row, and getRowLayout and getSubtitle
 * fix the row layout and its second line.
 */
package quran.tilawatequran.YusufKalo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * The tracks of a playlist, one row each, the current one marked. A tap goes to the click
 * listener; a long press opens the row's context menu built by the long-click listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackLongClickListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackLongClickListener longClickListener;
    /**
     * Package-visible and reassigned by setPlaylist; it may be null, which getItem and
     * getItemCount check before reading it.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackLongClickListener longClickListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because any position may now hold a different track or a different
        // current index.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(getRowLayout(), parent, false),
                clickListener, longClickListener);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A position with no item leaves the holder as it was last bound; otherwise isCurrentIndex
        // picks the one bold, highlighted row.
        if (item != null) {
            holder.bind(item, getSubtitle(item), playlist.isCurrentIndex(position));
        }
    }

    int getRowLayout() {
        return R.layout.audio_track_row;
    }

    /** The track's description, else its artist. */
    CharSequence getSubtitle(AudioItem item) {
        // An empty description counts as none, so "" never hides the artist; a null artist reaches
        // the holder, which hides an empty subtitle.
        return (item.description == null || item.description.length() == 0) ? item.artist : item.description;
    }
}
