/*
 * Lets a caller ask for the cached status and the stored playback position of a file by its uri.
 */
package quran.tilawatequran.YusufKalo;

import quran.tilawatequran.YusufKalo.CacheItem.CacheItemStatus;

/**
 * Read access to the download cache's state of an uri.
 */
public interface CacheStatusProvider {
    /** The stored playback position in milliseconds. */
    int getProgress(String key);

    CacheItemStatus getStatus(String key);
}
