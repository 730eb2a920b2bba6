package quran.tilawatequran.YusufKalo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.Date;

/**
 * The episodes of a podcast playlist, one row each with its date and its download status as the
 * cache status provider reports it (no status without a provider). Taps and long presses are
 * handled as in PlaylistAdapter.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<TrackViewHolder> {
    private final Context context;
    private final PlaylistAdapter.OnTrackClickListener clickListener;
    private final PlaylistAdapter.OnTrackLongClickListener longClickListener;
    private Playlist playlist;
    private CacheStatusProvider cacheStatusProvider;

    public EpisodeAdapter(Context context, PlaylistAdapter.OnTrackClickListener clickListener,
                          PlaylistAdapter.OnTrackLongClickListener longClickListener, Playlist playlist,
                          CacheStatusProvider cacheStatusProvider) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.cacheStatusProvider = cacheStatusProvider;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** A null provider hides the status of every row. */
    public void setCacheStatusProvider(CacheStatusProvider cacheStatusProvider) {
        this.cacheStatusProvider = cacheStatusProvider;
        notifyDataSetChanged();
    }

    /** The episode at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.podcast_episode_row, parent, false),
                clickListener, longClickListener);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        holder.bind(item, formatDate(item.pubDate), playlist.isCurrentIndex(position));

        // NONE means the cache knows nothing of the episode: no text.
        CharSequence status = null;
        if (cacheStatusProvider != null) {
            CacheItem.CacheItemStatus cacheStatus = cacheStatusProvider.getStatus(item.uri);
            if (cacheStatus != null && cacheStatus != CacheItem.CacheItemStatus.NONE) {
                status = cacheStatus.getLabel(context);
            }
        }
        holder.setStatus(status);
    }

    /** The feed's date, abbreviated without time; the raw text when it does not parse. */
    private String formatDate(String pubDate) {
        if (pubDate == null || pubDate.length() == 0) {
            return null;
        }
        Date date = DateParser.parse(pubDate);
        if (date == null) {
            return pubDate;
        }
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    }
}
