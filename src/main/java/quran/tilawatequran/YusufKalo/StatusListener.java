/*
 * One listener can follow many cache entries, because each call names the entry by its key.
 */
package quran.tilawatequran.YusufKalo;

import quran.tilawatequran.YusufKalo.CacheItem.CacheItemStatus;

/**
 * Told when the status of a cache entry changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItemStatus status);
}
