/*
 * Records a finished download in a cache file even when no screen has that file's map open. When
 * the map is registered with AudioCacheService, it is changed in place, so in-memory users see the
 * change at once. Otherwise the map is read from disk, or a new empty map is used when no file
 * exists yet. After the entry is updated, the whole map is saved under the same name, and a
 * broadcast reports the result together with the autoplay extras so the receiver can start the new
 * file.
 */
package quran.tilawatequran.YusufKalo;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

import quran.tilawatequran.YusufKalo.CacheItem.CacheItemStatus;

/**
 * Records a download made for another cache file in that file: with the action
 * "quran.tilawatequran.YusufKalo.AudioCacheUpdater.action.SET_DOWNLOADED", the entry KEY of the
 * map of AUDIO_CACHE_FILENAME (the registered one, else the saved one, else a new one) gets the
 * file PATH and is marked downloaded, and the map is saved under that name. Runs in the
 * foreground and answers with a local broadcast
 * "quran.tilawatequran.YusufKalo.AudioCacheUpdater.broadcast." SAVED, CANCELLED (something
 * missing) or ERROR, each with AUDIO_CACHE_FILENAME, KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once. The
        // channel is the one AudioCacheService creates.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.savingNotification(this));

        // super queues the intent for onHandleIntent; with its own notification id, this service's
        // notification is kept separate from AudioCacheSaver's.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String audioFilename = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.KEY");
        String path = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.PATH");

        String result;
        // Another action, or any missing or empty extra, cancels without reading or writing
        // anything.
        if (!"quran.tilawatequran.YusufKalo.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) ||
                audioFilename == null || audioFilename.length() == 0 ||
                key == null || key.length() == 0 ||
                path == null || path.length() == 0) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap cache = AudioCacheService.findCache(audioFilename);
                if (cache == null) {
                    // A map read from disk has no delete callback or listener, so its evictions
                    // delete files without telling anyone.
                    try {
                        cache = AudioCacheMap.load(this, audioFilename);
                    } catch (FileNotFoundException ex) {
                        // A missing file is not an error: the first download recorded under that
                        // name starts a new map with the service's capacity.
                        cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                    }
                }

                // Each of these calls spares key when trimming, and pinning keeps the entry out of
                // later evictions, so the downloaded file stays.
                cache.setFilePath(key, path);
                cache.setPinned(key, true);
                // On a registered map, a status change here notifies that map's listener if one is
                // set.
                cache.setStatus(key, CacheItemStatus.DOWNLOADED);
                // The file is written even when the map is the registered one, so the change
                // outlives the process.
                cache.save(this, audioFilename);
                result = "SAVED";
            } catch (Exception ex) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("quran.tilawatequran.YusufKalo.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("quran.tilawatequran.YusufKalo.extra.AUDIO_CACHE_FILENAME", audioFilename);
        broadcast.putExtra("quran.tilawatequran.YusufKalo.extra.KEY", key);
        broadcast.putExtra("quran.tilawatequran.YusufKalo.extra.PATH", path);
        // AUTOPLAY and AUTOPLAY_INTENT are only passed through; this service never sends the
        // PendingIntent.
        broadcast.putExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY",
                intent.getBooleanExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            broadcast.putExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
