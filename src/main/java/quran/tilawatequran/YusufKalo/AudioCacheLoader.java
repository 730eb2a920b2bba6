/*
 * Turns a saved cache file back into a live map. onHandleIntent runs on the IntentService worker
 * thread, one intent at a time. It loads the map with AudioCacheMap.load and registers it with
 * AudioCacheService. Each non-null intent gets exactly one broadcast that carries the request's
 * extras back, so a caller can match the reply to what it asked for.
 */
package quran.tilawatequran.YusufKalo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Loads a saved AudioCacheMap from the app's files folder on a worker thread, registers it with
 * AudioCacheService under its file name and answers with a local broadcast
 * "quran.tilawatequran.YusufKalo.AudioCacheLoader.broadcast." LOADED, FILE_NOT_FOUND, CANCELLED
 * (no file name given) or ERROR, each with FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String audioFilename = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("quran.tilawatequran.YusufKalo.extra.MERGE_AND_DELETE", false);

        String result;
        // A null name and an empty name both cancel, and nothing is read.
        if (audioFilename == null || audioFilename.length() == 0) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheService.registerCache(audioFilename, AudioCacheMap.load(this, audioFilename));
                result = "LOADED";
            } catch (FileNotFoundException ex) {
                result = "FILE_NOT_FOUND";
            } catch (Exception ex) {
                // This covers read errors, a file holding something other than a map, and a class
                // that no longer matches; nothing is registered then.
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("quran.tilawatequran.YusufKalo.AudioCacheLoader.broadcast." + result);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, because a filter matches only when
        // it has every category of the intent.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("quran.tilawatequran.YusufKalo.extra.FILENAME", audioFilename);
        broadcast.putExtra("quran.tilawatequran.YusufKalo.extra.MERGE_AND_DELETE", mergeAndDelete);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
