/*
 * Extends the playlist row adapter with a podcast row layout, a status line and a date subtitle.
 * Binding first lets the base class fill the row, then asks the cache status provider for the
 * episode's status by its uri and shows that status's label. The subtitle parses the feed date
 * with DateParser and formats it for the device locale, falling back to the raw text.
 */
package quran.tilawatequran.YusufKalo;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * The episodes of a podcast playlist, one row each with its date and its download status as the
 * cache status provider reports it (no status without a provider). Taps and long presses are
 * handled as in PlaylistAdapter.
 */
public class EpisodeAdapter extends PlaylistAdapter {
    private final Context context;
    private CacheStatusProvider cacheStatusProvider;

    public EpisodeAdapter(Context context, PlaylistAdapter.OnTrackClickListener clickListener,
                          PlaylistAdapter.OnTrackLongClickListener longClickListener, Playlist playlist,
                          CacheStatusProvider cacheStatusProvider) {
        super(context, clickListener, longClickListener, playlist);
        this.context = context;
        this.cacheStatusProvider = cacheStatusProvider;
    }

    /** A null provider hides the status of every row. */
    public void setCacheStatusProvider(CacheStatusProvider cacheStatusProvider) {
        this.cacheStatusProvider = cacheStatusProvider;
        // Rebinds every row so that each status is looked up again through the new provider.
        notifyDataSetChanged();
    }

    @Override
    int getRowLayout() {
        return R.layout.podcast_episode_row;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // The base binding runs first, so the status below is set last.
        super.onBindViewHolder(holder, position);
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }

        // NONE means the cache knows nothing of the episode: no text.
        CharSequence status = null;
        if (cacheStatusProvider != null) {
            CacheItem.CacheItemStatus cacheStatus = cacheStatusProvider.getStatus(item.uri);
            // A null status is treated like NONE.
            if (cacheStatus != null && cacheStatus != CacheItem.CacheItemStatus.NONE) {
                status = cacheStatus.getLabel(context);
            }
        }
        holder.setStatus(status);
    }

    /** The feed's date, abbreviated without time; the raw text when it does not parse. */
    @Override
    CharSequence getSubtitle(AudioItem item) {
        if (item.pubDate == null || item.pubDate.length() == 0) {
            return null;
        }
        Date date = DateParser.parse(item.pubDate);
        if (date == null) {
            return item.pubDate;
        }
        // For example "Mon, 09 Apr 2018 08:00:00 +0000" parses and is shown as a short date alone,
        // with its time and zone dropped.
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    }
}
