/*
 * Holds the serializable state of one cached remote file: a status from a fixed set of labelled
 * states, a pin flag, the stored file name, a playback position and a change time. The copy
 * constructor makes an independent snapshot of another item, and one shared default instance
 * stands for an absent entry.
 */
package quran.tilawatequran.YusufKalo;

import android.content.Context;

import java.io.Serializable;

/**
 * One entry of the download cache: the state of one remote file, keyed by its uri in
 * AudioCacheMap.
 */
public class CacheItem implements Serializable {
    /**
     * Fixed so that stored entries keep deserializing as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheItemStatus {
        NONE(R.string.cache_status_none),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        READY(R.string.cache_status_ready),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error);

        /**
         * A string resource id, resolved only when getLabel is called, so the label follows the
         * given context's current language.
         */
        private final int labelRes;

        CacheItemStatus(int labelRes) {
            this.labelRes = labelRes;
        }

        public String getLabel(Context context) {
            return context.getString(labelRes);
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheItemStatus status = CacheItemStatus.NONE;
    /** The file is downloaded and kept: it is never evicted. */
    public boolean pinned;
    /** Name of the file in the cache directory, or "". */
    public String fileName = "";
    /** The stored playback position, in milliseconds. */
    public int progress;
    /** When this entry last changed (wall-clock milliseconds); merging keeps the newer entry. */
    long modifiedAt;

    CacheItem() {
    }

    /**
     * Copies all five fields; changing the copy leaves other as it was.
     */
    CacheItem(CacheItem other) {
        status = other.status;
        pinned = other.pinned;
        fileName = other.fileName;
        progress = other.progress;
        modifiedAt = other.modifiedAt;
    }

    /**
     * The one shared item that stands for "not in the cache". Read it, never change it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
