/*
 * Tracks audio downloads per cache file and hands the actual work to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, each started with an intent. Their
 * results come back as local broadcasts to four inner receivers, which update the active map and
 * send AudioCache broadcasts of their own. The active map is `cache`, and it belongs to
 * `currentFilename`. Maps are also kept by name in the static `cacheMaps` registry, which the
 * loader, saver and merge paths read. `activeDownloads` and `pendingDownloads` decide when the
 * foreground notification goes away. `pendingSaveFile` and `loadingFilename` allow one tracked
 * save and one tracked load at a time, and comparing `lastChangeTime` with `lastSavedTime` decides
 * whether a save is needed.
 */
package quran.tilawatequran.YusufKalo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import quran.tilawatequran.YusufKalo.CacheItem.CacheItemStatus;

/**
 * Answers the CacheStatusProvider queries (getProgress, getStatus) from whichever map is current,
 * and falls back to -1 or NONE when there is none.
 */
public class AudioCacheService extends Service implements CacheStatusProvider {
    /**
     * Every AudioCacheMap this service builds gets this capacity, whether it is built in a field
     * initializer, in onCreate or in switchToCache.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Each call must be matched by exactly one onDownloadFinished. For example, two downloads
     * start and the count reaches 2; the first finish brings it to 1 and the notification stays;
     * the second brings it to 0, which saves the cache and stops foreground.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification,
                notification);
    }

    /**
     * Runs when a merge load started by loadAndMerge reports LOADED. The other file's map is
     * looked up in the registry. If it is found, it absorbs the current entries, becomes `cache`
     * under `currentFilename`, and the other file is deleted, marked not found and unregistered.
     * Returns true only when a map was found. A name that is empty or equal to the current one is
     * refused.
     */
    private boolean mergeAndDelete(String audioFilename) {
        if (audioFilename != null &&
                audioFilename.length() > 0 &&
                !audioFilename.equals(currentFilename)) {

            final AudioCacheMap map = findCache(audioFilename);
            if (map != null) {
                map.deleteCallback = deleteCallback;
                map.statusListener = cacheStatusListener;
                // Skips merging a map into itself, and skips the merge when there is no current
                // map to take entries from.
                if (map != cache && cache != null) {
                    map.mergeFrom(cache);
                }
                cache = map;

                // Re-registers under the current name, so later findCache(currentFilename) calls
                // return the merged map. The entry under the other name is removed further down.
                registerCache(currentFilename, cache);

                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs asynchronously and only when the file exists.
                File file = getFileStreamPath(audioFilename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteResultListener(this, path)).execute(path);
                }

                // Once marked, the name makes isNotFound true, so loadAndMerge will not ask for
                // this file again.
                markNotFound(this, audioFilename);

                if (cacheMaps != null) {
                    cacheMaps.remove(audioFilename);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Runs for a DOWNLOADED event whose cache file is not the current one. The download then gets
     * recorded through AudioCacheUpdater, and its answers arrive at AudioCacheUpdaterReceiver.
     * Nothing starts unless all three strings are non-empty.
     */
    private void startUpdater(String audioFilename, String fromUri, String toPath, Intent downloaderIntent) {
        if (
                audioFilename != null && !audioFilename.isEmpty() &&
                fromUri != null && !fromUri.isEmpty() &&
                toPath != null && !toPath.isEmpty()
        ) {
            Intent updaterIntent = new Intent(
                    "quran.tilawatequran.YusufKalo.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,
                    getApplicationContext(),
                    AudioCacheUpdater.class
            );

            // Pass the downloader's extras on to the updater
            if (downloaderIntent != null) {
                // Copies every extra the downloader sent, including the autoplay ones. The three
                // puts that follow replace any values stored under the same keys.
                updaterIntent.putExtras(downloaderIntent.getExtras());
            }
            // Then, let's override some of it
            updaterIntent.putExtra("quran.tilawatequran.YusufKalo.extra.AUDIO_CACHE_FILENAME", audioFilename);
            updaterIntent.putExtra("quran.tilawatequran.YusufKalo.extra.KEY", fromUri);
            updaterIntent.putExtra("quran.tilawatequran.YusufKalo.extra.PATH", toPath);

            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Stores a "notfound_<name>" flag in the preferences file named after this class, the same
     * file isNotFound reads. apply() writes in the background. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String audioFilename) {
        if (audioFilename != null && audioFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + audioFilename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only one save is tracked. A request for the name already being saved is dropped. A request
     * for a different name replaces `pendingSaveFile`, so saver results for the earlier name no
     * longer match in AudioCacheSaverReceiver. The intent carries only the name, which is why the
     * map is registered under it first.
     */
    private void startSaving(String audioFilename, AudioCacheMap cache) {
        if (
                audioFilename != null && audioFilename.length() > 0 &&
                cache != null &&
                !audioFilename.equals(pendingSaveFile)
        ) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(audioFilename, cache);

            intent.putExtra("quran.tilawatequran.YusufKalo.extra.FILENAME", audioFilename);

            pendingSaveFile = audioFilename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes audioFilename current. An unknown name gets a fresh empty map and starts a loader.
     * When LOADED arrives this runs again with mergeCurrent true, and if a different map is
     * registered by then, the interim entries are merged into it. A known map is reused, and it
     * receives the current map's entries only when mergeCurrent is set.
     */
    private void switchToCache(String audioFilename, boolean mergeCurrent) {
        AudioCacheMap newCache = findCache(audioFilename);
        if (newCache == null) {
            // A fresh map is registered under the new name before the loader starts, so the name
            // already resolves while loading.
            cache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
            cache.statusListener = cacheStatusListener;
            AudioCacheService.registerCache(audioFilename, cache);

            startLoader(audioFilename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = cacheStatusListener;
            if (mergeCurrent && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // This is set last, and AudioCacheLoaderReceiver accepts a plain LOADED only for this
        // name.
        currentFilename = audioFilename;
    }

    /**
     * Reads the flag written by markNotFound. Returns false for a null or empty name, and for a
     * name that was never marked.
     */
    private static boolean isNotFound(Context context, String audioFilename) {
        if (audioFilename != null && audioFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                return prefs.getBoolean(
                        "notfound_" + audioFilename,
                        false
                );
            }
        }

        return false;
    }

    /**
     * Handles the answers to startUpdater. SAVED first fires the autoplay PendingIntent when
     * asked, then rebroadcasts DOWNLOADED. CANCELLED and ERROR only release the download's share
     * of the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("quran.tilawatequran.YusufKalo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.PATH");

                    if (intent.getBooleanExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Not a big deal; do nothing
                            }
                        }
                    }

                    // A uri that is still pending was not settled when DOWNLOADED arrived, so its
                    // count is released here. Otherwise only the DOWNLOADED event is sent on.
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);

                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("quran.tilawatequran.YusufKalo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            } else if ("quran.tilawatequran.YusufKalo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Each action is honoured only for the name in `pendingSaveFile`, so results from a replaced
     * save are dropped. Every matching branch clears `pendingSaveFile` so the next save can start.
     * It then starts any load waiting in `pendingLoadFilename`.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.YusufKalo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String audioFilename = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FILENAME");
                if (audioFilename != null && audioFilename.equals(pendingSaveFile)) {
                    // From this moment hasPendingChanges stays false until a status change moves
                    // `lastChangeTime` past it.
                    lastSavedTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    savedIntent.putExtra("quran.tilawatequran.YusufKalo.extra.FILENAME", audioFilename);

                    broadcastManager.sendBroadcast(savedIntent);

                    pendingSaveFile = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("quran.tilawatequran.YusufKalo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String audioFilename = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FILENAME");
                if (audioFilename != null && audioFilename.equals(pendingSaveFile)) {
                    broadcastCancelled(audioFilename);

                    pendingSaveFile = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("quran.tilawatequran.YusufKalo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String audioFilename = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FILENAME");
                if (audioFilename != null && audioFilename.equals(pendingSaveFile)) {
                    // This generic ERROR names no file. Listeners get only the failure, not which
                    // save failed.
                    broadcastError();

                    pendingSaveFile = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. Loads started by startLoader are tracked in `loadingFilename`.
     * Merge loads from loadAndMerge carry MERGE_AND_DELETE and are never tracked, so they go down
     * their own branches.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quran.tilawatequran.YusufKalo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String audioFilename = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FILENAME");
                if (audioFilename != null && audioFilename.length() > 0) {
                    if (intent.getBooleanExtra("quran.tilawatequran.YusufKalo.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(audioFilename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(audioFilename);
                        }
                    } else {
                        // A plain load counts only if its file is still current. If setCurrentFile
                        // moved on while the load ran, the result is ignored here.
                        if (audioFilename.equals(currentFilename)) {
                            // Passing true lets the loaded map absorb the entries gathered in the
                            // interim map while the load ran.
                            switchToCache(audioFilename, true);
                            if (audioFilename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(audioFilename);
                            // Clearing this lets startLoader load the same name again later.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("quran.tilawatequran.YusufKalo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String audioFilename = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FILENAME");
                // Only the tracked load can be cancelled this way. Merge loads never set
                // `loadingFilename`.
                if (audioFilename != null && audioFilename.equals(loadingFilename)) {
                    broadcastCancelled(audioFilename);
                    loadingFilename = "";
                }
            } else if ("quran.tilawatequran.YusufKalo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String audioFilename = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FILENAME");

                // For a merge load, a missing file is recorded so loadAndMerge skips the name from
                // then on.
                if (intent.getBooleanExtra("quran.tilawatequran.YusufKalo.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, audioFilename);
                } else {

                    if (audioFilename != null && audioFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("quran.tilawatequran.YusufKalo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String audioFilename = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FILENAME");
                // Merge load errors are dropped without marking the name, so a later loadAndMerge
                // may try it again.
                if (intent.getBooleanExtra("quran.tilawatequran.YusufKalo.extra.MERGE_AND_DELETE", false)) {
                    // Do nothing
                } else {
                    if (audioFilename != null && audioFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each event is applied when the download belongs to the current cache file or when its uri is
     * already in the active map. Downloads for another cache file are handed to the updater on
     * DOWNLOADED.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioFilename = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.AUDIO_CACHE_FILENAME");
            // startDownload tags each download with the cache file that was current when it began.
            // After a setCurrentFile the tag no longer matches, and this is false.
            boolean isCurrentFile = (audioFilename != null && audioFilename.equals(currentFilename));

            if ("quran.tilawatequran.YusufKalo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isCached(fromUri))) {
                    String toPath = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItemStatus.DOWNLOADING);
                    // Downloads reported here join the pending set even if another caller started
                    // them. Adding a uri that is already present has no effect.
                    addPendingDownload(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    downloadingIntent.putExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("quran.tilawatequran.YusufKalo.extra.TO_PATH", toPath);

                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // This is a separate if rather than an else-if. Only one action string can match, so
            // the chain still handles at most one event.
            if ("quran.tilawatequran.YusufKalo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.TO_PATH");

                        // A finished download is pinned as well as marked DOWNLOADED.
                        cache.setPinned(fromUri, true);
                        cache.setStatus(fromUri, CacheItemStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Not a big deal; do nothing
                                }
                            }
                        }

                        // This must be read before removePendingDownload, because the removal
                        // makes isPending false.
                        boolean doneDownloading = (isCurrentFile || isPending(fromUri));
                        removePendingDownload(fromUri);

                        broadcastDownloaded(fromUri, toPath);

                        if (doneDownloading) {
                            onDownloadFinished();
                        }
                    }

                    // This runs even when the branch above handled the uri. The updater records
                    // the download against the cache file it was started for.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.TO_PATH");

                        startUpdater(
                                audioFilename,
                                fromUri,
                                toPath,
                                intent
                        );
                    }
                }
            } else

            if ("quran.tilawatequran.YusufKalo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.isCached(fromUri)) {
                        // Both values are 0 when missing. The builder takes ints, so both are
                        // narrowed. For files under 2 GiB the values stay exact: for example,
                        // 1500000 of 3000000 bytes shows a half-full bar.
                        long progress = intent.getLongExtra("quran.tilawatequran.YusufKalo.extra.PROGRESS_BYTES", 0);
                        long length = intent.getLongExtra("quran.tilawatequran.YusufKalo.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.TO_PATH");
                        // For example, "/x/audio_cache/001.mp3" shows as "001.mp3".
                        String description = (toPath != null) ? fileNameOf(toPath) : "";

                        Notification notification = getNotificationBuilder()
                                .setContentText(description)
                                .setProgress((int) length, (int) progress, false)
                                .build();

                        // This uses the id passed to startForeground, so the foreground
                        // notification is updated in place rather than a second one being posted.
                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification
                        );
                    }
                }
            } else

            if ("quran.tilawatequran.YusufKalo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isCached(fromUri))) {
                    cache.setStatus(fromUri, CacheItemStatus.CANCELLED);

                    // A download for the current file always releases the count. One for another
                    // file releases it only while its uri is pending.
                    if (isCurrentFile || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            } else

            if ("quran.tilawatequran.YusufKalo.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isCached(fromUri))) {
                    cache.setStatus(fromUri, CacheItemStatus.ERROR);

                    // When a message is given, the ERROR carries the uri and the message.
                    // Otherwise it is the generic one with an empty FILE.
                    String message = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        errorIntent.putExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI", fromUri);
                        errorIntent.putExtra("quran.tilawatequran.YusufKalo.extra.ERROR_MESSAGE", message);

                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentFile || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    };

    @Override
    public final
    int getProgress(String key) {
        // -1 means no map is active, for example after onDestroy cleared it.
        int progress = -1;

        if (cache != null) {
            progress = cache.getProgress(key);
        }

        return progress;
    }

    /**
     * The registry is created on first use and is static, so it outlives this service instance
     * within the process. A null map removes the name's entry. A null or empty name is ignored,
     * which keeps null keys out of the ConcurrentHashMap.
     */
    public static void registerCache(String audioFilename, AudioCacheMap cache) {
        if (audioFilename != null && audioFilename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cache != null) {
                cacheMaps.put(audioFilename, cache);
            } else {
                cacheMaps.remove(audioFilename);
            }
        }
    }

    /**
     * Maps keyed by cache file name. registerCache writes to it, findCache reads it, and
     * mergeAndDelete removes from it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Uris of downloads that hold part of the foreground count. It is null whenever empty.
     */
    private Set<String> pendingDownloads;
    private int activeDownloads;
    /**
     * Set in onCreate. Every broadcast helper needs it, so nothing here may send a broadcast
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private StatusListener statusListener;
    /**
     * Given to every map this service makes current. It turns each delete result into a DELETED
     * broadcast or into an ERROR carrying the file path. This field must stay declared above
     * `cache`: fields initialize in textual order, and the initializer of `cache` reads this
     * field.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback() {
                @Override
                public void onDelete(String key, String path, boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
    /**
     * Built before onCreate runs, so calls made before a file is chosen have a map. onCreate adds
     * the status listener.
     */
    private AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
    /**
     * An empty string means no file is chosen yet. setCurrentFile treats that case by merging
     * instead of saving.
     */
    private String currentFilename = "";
    /**
     * The name whose save result is awaited. An empty string means none. onCreate resets it.
     */
    private String pendingSaveFile;
    private String pendingLoadFilename = "";
    /**
     * The name of the load started by startLoader. An empty string means none.
     */
    private String loadingFilename;
    /**
     * Bumped on every status change and on every accepted load or merge. If it is later than
     * `lastSavedTime`, there is something to save.
     */
    private long lastChangeTime;
    private long lastSavedTime;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to the active map. Every status change marks the cache as changed, is broadcast as
     * STATUS_CHANGE with the status name and key, and is then passed to `statusListener` when one
     * is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("quran.tilawatequran.YusufKalo.extra.STATUS", status.name());
            intent.putExtra("quran.tilawatequran.YusufKalo.extra.FILE", key);

            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgressImpl(key, progress);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItemStatus status) {
        if (cache != null) {
            cache.setProgressAndStatusImpl(key, progress, status);
        }
    }

    /**
     * The broadcast helpers send only through LocalBroadcastManager, so only receivers in this
     * process get them. Each adds CATEGORY_DEFAULT to match receivers filtered on it.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI", fromUri);
        intent.putExtra("quran.tilawatequran.YusufKalo.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("quran.tilawatequran.YusufKalo.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI", fromUri);
        intent.putExtra("quran.tilawatequran.YusufKalo.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This differs from broadcastErrorMessage: FILE is empty and there is no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("quran.tilawatequran.YusufKalo.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("quran.tilawatequran.YusufKalo.extra.ERROR_MESSAGE", message);
        intent.putExtra("quran.tilawatequran.YusufKalo.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String audioFilename) {
        Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("quran.tilawatequran.YusufKalo.extra.FILENAME", audioFilename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI", fromUri);
        intent.putExtra("quran.tilawatequran.YusufKalo.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set on first use, matching removePendingDownload, which drops it when it
     * empties.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Called before moving to another file. The outgoing map is registered under its own name, so
     * AudioCacheSaver can find it by that name.
     */
    private void saveCurrent() {
        AudioCacheService.registerCache(currentFilename, cache);
        startSave(currentFilename);
    }

    private void startSave(String audioFilename) {
        startSaving(audioFilename, cache);
    }

    /**
     * For example, a change at 1000 after a save at 900 gives true. At startup both are 0, which
     * gives false.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSavedTime;
    }

    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * With a live instance the save is checked directly. Without one, SAVE_CACHE with
     * ONLY_IF_CHANGED starts the service, and onStartCommand saves the current file only if it has
     * changes.
     */
    static void saveCache(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent(
                    "quran.tilawatequran.YusufKalo.AudioCache.action.SAVE_CACHE",
                    null,
                    context.getApplicationContext(),
                    AudioCacheService.class
            );
            intent.putExtra("quran.tilawatequran.YusufKalo.extra.ONLY_IF_CHANGED", true);

            context.startService(intent);
        }
    }

    /**
     * Built once and reused, so a content text set for one notification stays until it is
     * overwritten, which is why startDownload clears it. The "audio_cache" channel it names is
     * created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    public final void setStatus(String key, CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Reuses a cached file when one exists and sends no autoplay PendingIntent.
     */
    public final boolean startDownloadIfNeeded(String uri, boolean autoplay) {
        return startDownload(uri, false, autoplay, null);
    }

    /**
     * Only one load is tracked. A second request for the name already loading is dropped. A new
     * name replaces `loadingFilename`, so results for the older load no longer match its CANCELLED
     * or error branches.
     */
    final void startLoader(String audioFilename) {
        if (audioFilename != null && audioFilename.length() > 0 && !audioFilename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("quran.tilawatequran.YusufKalo.extra.FILENAME", audioFilename);

            loadingFilename = audioFilename;

            startService(intent);
            if (audioFilename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * Returns true when the uri is already pending, is already cached with its file present, or a
     * download was started. Returns false for an empty uri, when there is no cache, or when
     * offline. The foreground notification is posted before any of these checks; a return for a
     * file already cached and a false return settle it as a finished download does.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
        // An early return for a pending uri leaves the counters alone, so asking twice does not
        // hold the notification twice.
        if (isPending(uri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Every path after this either calls onDownloadFinished itself or leaves the uri pending,
        // whose later DOWNLOADED, CANCELLED or ERROR broadcast releases it.
        showForegroundNotification(notification);

        if (cache != null && uri != null && uri.length() > 0) {
            // Unless a new download is forced, reuse a file that is already cached
            if (!overwrite && cache.hasFile(uri)) {
                String path = cache.getFilePath(uri);
                // A recorded path whose file is gone falls through to a fresh download.
                if (new File(path).exists()) {
                    cache.setStatus(uri, CacheItemStatus.READY);
                    broadcastAlreadyInCache(uri, path);
                    onDownloadFinished();
                    return true;
                }
            }

            if (NetworkUtils.isOnline()) {
                // Update the status
                cache.setStatus(uri, CacheItemStatus.QUEUED);

                // Create the cache directory (if necessary)
                new File(cache.getCacheDirectory()).mkdirs();

                // Calculate the path to save to
                String toPath = cache.createTempPath(uri);
                // The temp path is stored in the map first, so the TO_PATH sent below is read back
                // from it.
                cache.setFilePath(uri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI", uri);
                intent.putExtra("quran.tilawatequran.YusufKalo.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("quran.tilawatequran.YusufKalo.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY", autoplay);
                // The receiver compares this with `currentFilename` when events come back.
                intent.putExtra("quran.tilawatequran.YusufKalo.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("quran.tilawatequran.YusufKalo.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayPendingIntent != null) {
                    intent.putExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                }
                // Never overwrite
                intent.putExtra("quran.tilawatequran.YusufKalo.extra.OVERWRITE", false);

                // Responses of these MIME types are to be refused by the downloader. Only
                // text/html is listed.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");

                intent.putStringArrayListExtra(
                        "quran.tilawatequran.YusufKalo.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes
                );

                startService(intent);

                addPendingDownload(uri);

                return true;
            }
        }

        // Reached for an empty uri, when there is no map, or when offline. The notification count
        // taken above is released here.
        onDownloadFinished();
        return false;
    }

    public final String getCacheDirectory() {
        String result = "";

        if (cache != null) {
            result = cache.getCacheDirectory();
        }

        return result;
    }

    @Override
    public final CacheItemStatus getStatus(String key) {
        CacheItemStatus result = CacheItemStatus.NONE;

        if (cache != null) {
            result = cache.getStatus(key);
        }

        return result;
    }

    public final void setPinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setPinned(key, pinned);
        }
    }

    /**
     * `audioFilename` must be non-null, since length() is called on it. An empty name is ignored,
     * and so is the current one. When no file was current yet, mergeCurrent is passed on so a
     * registered map takes the earlier entries. Otherwise the outgoing file is saved first. With
     * no map at all, the switch happens without merge or save.
     */
    public final void setCurrentFile(String audioFilename) {
        if (audioFilename.length() > 0) {
            boolean mergeCurrent = false;
            if (cache != null) {
                if (audioFilename.equals(currentFilename)) {
                    return;
                }
                if (!(currentFilename != null && currentFilename.length() > 0)) {
                    mergeCurrent = true;
                } else {
                    saveCurrent();
                }
            }

            switchToCache(audioFilename, mergeCurrent);
        }
    }

    /**
     * Asks the loader for another cache file with MERGE_AND_DELETE, and the result arrives at
     * mergeAndDelete. Names marked not found and the current name are skipped. Merge loads are not
     * tracked, so several can run at once. `audioFilename` must be non-null.
     */
    public final void loadAndMerge(String audioFilename) {
        if (
                audioFilename.length() > 0 &&
                !isNotFound(this, audioFilename) &&
                !audioFilename.equals(currentFilename)
        ) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("quran.tilawatequran.YusufKalo.extra.FILENAME", audioFilename);
            intent.putExtra("quran.tilawatequran.YusufKalo.extra.MERGE_AND_DELETE", true);

            startService(intent);
        }
    }

    /**
     * Returns null for a null or empty name, for an unregistered name, or before anything has been
     * registered.
     */
    public static AudioCacheMap findCache(String audioFilename) {
        AudioCacheMap cache = null;

        if (
                audioFilename != null &&
                audioFilename.length() > 0 &&
                cacheMaps != null
        ) {
            cache = cacheMaps.get(audioFilename);
        }

        return cache;
    }

    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Drops the set once it is empty. isPending treats a null set as "not pending".
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Never goes below zero. For example, an extra call at 0 gives -1, which is set back to 0, and
     * the save and stopForeground run again. The save starts before stopForeground(true) removes
     * the notification.
     */
    private void onDownloadFinished() {
        // Decrement the number of active downloads
        activeDownloads--;
        // Are we out of active downloads?
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent to the downloader. The result arrives later as a
     * CANCELLED broadcast.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItemStatus status = cache.getStatus(uri);
            if (status == CacheItemStatus.QUEUED || status == CacheItemStatus.DOWNLOADING) {
                Intent intent = new Intent(
                        "quran.tilawatequran.YusufKalo.FileDownloader.action.CANCEL",
                        null,
                        this.getApplicationContext(),
                        FileDownloader.class
                );

                intent.putExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI", uri);
                intent.putExtra("quran.tilawatequran.YusufKalo.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("quran.tilawatequran.YusufKalo.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Returns true once the outer checks pass, which is before the delete finishes. The outcome is
     * broadcast later from the listener. When the file is already missing, the item is just
     * unpinned and marked READY, with no broadcast. Returns false when offline.
     */
    public final boolean deleteFile(final String uri) {
        if (cache != null && uri != null && uri.length() > 0 && NetworkUtils.isOnline() && cache.hasFile(uri)) {
            final String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                cache.setPinned(uri, false);
                                cache.setStatus(uri, CacheItemStatus.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cache.setPinned(uri, false);
                    cache.setStatus(uri, CacheItemStatus.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * With no active map, these accessors return an empty item, false or an empty string instead
     * of touching `cache`.
     */
    public final CacheItem getItem(String key) {
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean isCached(String key) {
        return (cache != null) && cache.isCached(key);
    }

    public final boolean hasFile(String key) {
        return (cache != null) && cache.hasFile(key);
    }

    public final String getFilePath(String key) {
        return (cache != null) ? cache.getFilePath(key) : "";
    }

    public final String getFileName(String key) {
        return (cache != null) ? cache.getFileName(key) : "";
    }

    /**
     * The path a cached file of this name (a CacheItem's fileName) has in the cache directory, or
     * "" for an empty name.
     */
    public final String getCachedFilePath(String fileName) {
        return (fileName != null && fileName.length() > 0) ? new File(getCacheDirectory(), fileName).getPath() : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a LocalBinder wrapping this instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Downloads go to the app's own external files folder, or to its internal one when there
        // is no external storage.
        File filesDir = getExternalFilesDir(null);
        // This static field is set for every AudioCacheMap, and it must be set before
        // startDownload asks a map for its directory.
        AudioCacheMap.cacheDirectory = new File((filesDir != null) ? filesDir : getFilesDir(), "audio_cache").getPath();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. On older versions the channel id in the
        // builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map when an earlier onDestroy cleared it, or when it is the EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
        }
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.YusufKalo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("quran.tilawatequran.YusufKalo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("quran.tilawatequran.YusufKalo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("quran.tilawatequran.YusufKalo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.YusufKalo.FileDownloader.broadcast.ERROR");
            // All broadcasts here carry CATEGORY_DEFAULT. An intent matches only if the filter
            // lists every category it carries, so each filter adds it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.YusufKalo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("quran.tilawatequran.YusufKalo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.YusufKalo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            broadcastManager.registerReceiver(saverReceiver, filter);
            // Registering the saver receiver also resets its tracking, so no stale save is
            // awaited.
            pendingSaveFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.YusufKalo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("quran.tilawatequran.YusufKalo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("quran.tilawatequran.YusufKalo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.YusufKalo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.YusufKalo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("quran.tilawatequran.YusufKalo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.YusufKalo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first so no result arrives after `cache` is cleared. The
        // save runs while the map is still set. The listeners are then detached because the map
        // stays in the static registry.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null. START_NOT_STICKY means the system does not
        // restart the service with a null intent.
        String action = intent.getAction();

        if (action.equals("quran.tilawatequran.YusufKalo.AudioCache.action.START")) {
            // NOP
        } else

        if (action.equals("quran.tilawatequran.YusufKalo.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("quran.tilawatequran.YusufKalo.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY", false);
            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY_INTENT");

            startDownload(uri, overwrite, autoplay, autoplayPendingIntent);
        } else

        if (action.equals("quran.tilawatequran.YusufKalo.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI");

            deleteFile(uri);
        } else

        if (action.equals("quran.tilawatequran.YusufKalo.AudioCache.action.SAVE_CACHE")) {
            String audioFilename = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FILENAME");

            // A SAVE_CACHE without a name saves the current file.
            if ((audioFilename == null || audioFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                audioFilename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("quran.tilawatequran.YusufKalo.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only when a
            // change came after the last save.
            if (!onlyIfChanged || hasPendingChanges()) {
                startSave(audioFilename);
            }
        } else

        if (action.equals("quran.tilawatequran.YusufKalo.AudioCache.action.LOAD_CACHE")) {
            String audioFilename = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FILENAME");

            // A LOAD_CACHE without a name reloads the current file.
            if ((audioFilename == null || audioFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                audioFilename = currentFilename;
            }

            startLoader(audioFilename);
        } else

        if (action.equals("quran.tilawatequran.YusufKalo.AudioCache.action.SET_ITEM")) {
            // NOP
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Called when all clients have disconnected from a particular interface
    // published by the service.
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes later binds call onRebind instead of onBind.
        return true;
    }

    /**
     * Splits on the last '/', or on the last '\\' only when there is no '/'. For example,
     * "a/b\\c.mp3" gives "b\\c.mp3", "d\\e.mp3" gives "e.mp3", and "f.mp3" stays whole.
     */
    private static String fileNameOf(String pathname) {
        String filename = "";

        if (pathname == null) {
            return filename;
        }

        int lastIndex = pathname.lastIndexOf('/');
        if (lastIndex < 0) {
            lastIndex = pathname.lastIndexOf('\\');
        }
        filename = (lastIndex >= 0) ? pathname.substring(lastIndex+1) : pathname;

        return filename;
    }

} //end class
