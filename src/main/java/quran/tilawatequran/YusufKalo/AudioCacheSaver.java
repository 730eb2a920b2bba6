/*
 * Writes one registered cache map to its file off the main thread, as a foreground IntentService
 * so the write can finish while the app is in the background. findCache supplies the map, and
 * AudioCacheMap.save writes it under the map's lock. AudioCacheUpdater shows the same notification
 * through savingNotification.
 */
package quran.tilawatequran.YusufKalo;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Saves the AudioCacheMap registered with AudioCacheService under FILENAME to the file of that
 * name in the app's files folder, in the foreground, and answers with a local broadcast
 * "quran.tilawatequran.YusufKalo.AudioCacheSaver.broadcast." SAVED, CANCELLED (no name, or no map
 * registered under it) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once. The
        // channel is the one AudioCacheService creates.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));

        // super queues the intent for onHandleIntent on the worker thread, and the service stops
        // itself once the queue is empty, which also removes the notification.
        return super.onStartCommand(intent, flags, startId);
    }

    /** The ongoing "saving" notification of the cache file services. */
    static Notification savingNotification(Context context) {
        // The "audio_cache" channel must exist before this is shown; the ongoing flag keeps the
        // notification from being swiped away while the write runs.
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String audioFilename = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FILENAME");

        AudioCacheMap cache = AudioCacheService.findCache(audioFilename);
        String result;
        if (cache == null) {
            result = "CANCELLED";
        } else {
            try {
                // This saves the live map, not a copy, so edits from other threads wait until the
                // save releases the map's lock.
                cache.save(this, audioFilename);
                result = "SAVED";
            } catch (Exception ex) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("quran.tilawatequran.YusufKalo.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("quran.tilawatequran.YusufKalo.extra.FILENAME", audioFilename);

        // The broadcast is sent for every handled intent, so a waiting caller learns the result
        // even on failure.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
