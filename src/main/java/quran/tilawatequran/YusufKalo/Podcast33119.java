/*
 * Shows a list of podcast episodes and controls their playback through a bound audio service,
 * while a bound audio cache service tracks downloads and cached files. The list is either built at
 * once from resource arrays or, when it can be expanded, loaded and expanded by a playlist manager
 * service. The manager reports back through local broadcasts, and the activity then swaps in the
 * new playlist, hands it to the audio service when that service holds no list or the same one, and
 * refreshes the adapter. Both services are bound in onStart and released in onStop, along with
 * four local broadcast receivers. After the cache service connects, a background CacheStatusTask
 * brings each track's cache entry in line with the files on storage and with what the player is
 * doing. Menu and click handlers turn user choices into service intents, and requests that need
 * permissions are parked in two fields until the permission flow returns.
 */
package quran.tilawatequran.YusufKalo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as the track click and long-click
 * listener for the episode adapter, which refreshAdapter builds with this activity in all three
 * listener slots.
 */
public class Podcast33119 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackLongClickListener {

    //region Constants
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * parked ringtone request, so it must not clash with menu groups 1 to 3, which double as
     * runtime permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Player type written to the audio service and into play intents every time this screen hands
     * its playlist to the service.
     */
    private static final int PLAYER_AUDIO_TRACK = 2;

    /**
     * Context-menu group ids. Every menu.add here passes the list position as the item id, so
     * onContextItemSelected reads the action from the group and the track index from the item id.
     * Groups 1 to 3 are also used as request codes for the storage permission and are matched
     * again in onRequestPermissionsResult.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Last message written into the track title view. onSaveInstanceState keeps it, so onCreate
     * can put the same text back after recreation.
     */
    private String statusText;
    //endregion

    //region Request codes

    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
            int trackIndex, String title, int requestCode) {
        // Wraps the play intent so another component can deliver it to the audio service later,
        // for example the cache service after a download-and-play finishes. With flags 0, a
        // PendingIntent that matches the same intent and request code is reused with its old
        // extras. For this reason the caller supplies a fresh code from RequestCodes.next() for
        // each track.
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY action for the audio service. It names the track by index and carries the
     * player type, the playlist id when a playlist is given, the playlist manager's action prefix
     * and an optional title. A nested PendingIntent lets whoever handles the play intent start a
     * load of the saved playlist file without this activity.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist,
            int trackIndex, String title) {

        Intent intent = new Intent("quran.tilawatequran.YusufKalo.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("quran.tilawatequran.YusufKalo.extra.TRACK_INDEX", trackIndex);

        intent.putExtra("quran.tilawatequran.YusufKalo.extra.PLAYER_TYPE", PLAYER_AUDIO_TRACK);
        // A null playlist leaves out the id extra, and the intent still names the track index.
        if (playlist != null) {
            intent.putExtra("quran.tilawatequran.YusufKalo.extra.PLAYLIST_ID", playlist.playlistId);
        }

        String prefix = Podcast33119_PlaylistManager.getActionPrefix();
        intent.putExtra("quran.tilawatequran.YusufKalo.extra.PLAYLIST_MANAGER_PREFIX", prefix);

        // A title that is null or empty adds no extra, so the receiver falls back to whatever it
        // shows by default.
        if (title != null && ! title.isEmpty()) {
            intent.putExtra("quran.tilawatequran.YusufKalo.extra.TITLE", title);
        }

        Intent loadPlaylistIntent = Podcast33119_PlaylistManager.createLoadIntent(context, "Podcast33119_playlist.json");

        // The nested load request gets its own request code from RequestCodes.next(), which keeps
        // it separate from other PendingIntents built with the same load intent.
        PendingIntent loadPendingIntent = PendingIntent.getService(
                context, RequestCodes.next(), loadPlaylistIntent, 0);

        intent.putExtra("quran.tilawatequran.YusufKalo.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }
    //endregion

    //region Local broadcasts

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives the cache service's local broadcasts while the activity is started. Status
         * changes repaint the list, and a deletion of a track in this playlist raises a toast. A
         * reload of either cache file restarts the reconciliation task, and errors carrying a
         * message are toasted.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The adapter reads each row's cache status from its provider, so a full repaint is
            // enough to show the new status.
            if ("quran.tilawatequran.YusufKalo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("quran.tilawatequran.YusufKalo.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "quran.tilawatequran.YusufKalo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }

            } else if ("quran.tilawatequran.YusufKalo.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The index stays -1 when there is no playlist or the uri is not in it, so
                    // deletions of files from other screens stay silent.
                    int index = -1;
                    if (playlist != null) {
                        index = playlist.indexOfUri(fromUri);
                    }
                    if (index != -1) {
                        Toast.makeText(Podcast33119.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("quran.tilawatequran.YusufKalo.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FILENAME");
                // Only the shared cache file and this screen's own file count. Loads of any other
                // cache file leave the task and the list alone.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast33119_cache.dat"))) {
                    // The old task is cancelled before a new one replaces it, so two
                    // reconciliation passes never run over the same cache entries at once.
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheStatusTask();
                    cacheTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            } else if ("quran.tilawatequran.YusufKalo.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("quran.tilawatequran.YusufKalo.AudioCache.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.ERROR_MESSAGE");
                // A missing or empty message shows no toast at all.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast33119.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Follows playback broadcasts from the audio service and updates the list, the seek
         * position and the status text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlaylistActive is false when the service or playlist is null or when the service
            // is playing another list, so events for other lists are dropped here.
            if (! isPlaylistActive()) {
                return;
            }

            if ("quran.tilawatequran.YusufKalo.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.STATE");
                intent.getIntExtra("quran.tilawatequran.YusufKalo.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("quran.tilawatequran.YusufKalo.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped when no seek bar is held; onStop sets the field to
                // null.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("quran.tilawatequran.YusufKalo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    // The position in milliseconds drives both the bar and the time label, e.g.
                    // 75000 is formatted by TimeFormatter.formatMillis for the label.
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }

            } else if ("quran.tilawatequran.YusufKalo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("quran.tilawatequran.YusufKalo.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("quran.tilawatequran.YusufKalo.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.ERROR_MESSAGE");
                // An error message replaces the title text. setStatusText also stores it in
                // statusText, so it survives recreation.
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quran.tilawatequran.YusufKalo.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("quran.tilawatequran.YusufKalo.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives results from the playlist manager. LOADED adopts and re-saves the stored
            // list. NOT_LOADED falls back to expanding from resources. EXPANDED adopts the list
            // and stops the spinner, and an ERROR while expanding also stops the spinner.
            String action = intent.getAction();

            if ("quran.tilawatequran.YusufKalo.Podcast33119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist field is replaced, so it compares the
                // service's list with the old playlist. The service takes the new list only if it
                // holds nothing or holds the list being replaced.
                boolean serviceTakesList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // A reloaded list always starts with repeat off, and it takes its shuffle mode
                // from currentShuffleMode rather than from the previous list.
                Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffleMode = currentShuffleMode();

                Playlist newPlaylist = Podcast33119_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    // attachPlaylist can copy the service's current track and playback state into
                    // the new list before it is shown.
                    attachPlaylist(playlist);

                    refreshAdapter();

                    // The freshly loaded list is written back through the manager, which takes it
                    // from setCurrentPlaylist.
                    savePlaylist();

                    if (serviceTakesList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_AUDIO_TRACK;
                    }

                    // The goto-current-track item depends on this list matching the service's
                    // list, so the menu is rebuilt.
                    supportInvalidateOptionsMenu();
                }

            } else if ("quran.tilawatequran.YusufKalo.Podcast33119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be used, so the list is expanded from the resource arrays
                // and the spinner starts.
                loadExpandedPlaylist();

            } else if ("quran.tilawatequran.YusufKalo.Podcast33119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same order as for LOADED: the service's list is compared with the old playlist
                // before that field is replaced.
                boolean serviceTakesList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffleMode = currentShuffleMode();

                Playlist newPlaylist = Podcast33119_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    attachPlaylist(playlist);

                    refreshAdapter();

                    // Unlike LOADED, no save is started here, because loadExpandedPlaylist asks
                    // the manager to save after expanding.
                    if (serviceTakesList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_AUDIO_TRACK;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager has no playlist to hand over.
                stopRefreshAnimation();

            } else if ("quran.tilawatequran.YusufKalo.Podcast33119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("quran.tilawatequran.YusufKalo.Podcast33119.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("quran.tilawatequran.YusufKalo.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a string that is
                    // not a constant name. Only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    //endregion

    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

        public CacheStatusTask() {}

        /**
         * Walks the playlist on a background thread and brings each cache entry in line with
         * storage and with the player. Pinned entries whose file is gone are unpinned, and
         * DOWNLOADED entries are pinned or reset. Queued downloads are requeued, and stale PLAYING
         * or STREAMING marks are cleared. It returns true if any entry changed, so onPostExecute
         * knows whether to repaint.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean hasChanged = false;
            // Read once, as onStop and onDestroy clear these fields on the main thread meanwhile.
            final AudioService audioService = Podcast33119.this.audioService;
            final AudioCacheService audioCacheService = Podcast33119.this.audioCacheService;

            // Without a playlist or a connected cache service there is nothing to check, and false
            // means no repaint.
            if (playlist == null || audioCacheService == null) {
                return hasChanged;
            }

            // Storage and network are checked once per pass rather than once per track.
            boolean storageReadable = NetworkUtils.isStorageReadable();
            boolean connected = NetworkUtils.isOnline();

            // With an audio service, the pass also corrects play statuses. Without one, only file
            // availability is checked, in the branch further down.
            if (audioService != null) {

                // When another list is playing, currentTrack stays AudioItem.empty().
                // isCurrentTrack is only acted on together with playlistActive below.
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                AudioItem currentTrack = AudioItem.empty();
                if (playlistActive) {
                    currentTrack = audioService.getCurrentItem();
                }

                int trackCount = playlist.size();

                for (int i = 0; i < trackCount; i++) {

                    // Cancellation is checked per track, so a task replaced by a newer one stops
                    // early instead of finishing the whole list.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);

                    // Null entries in the list are skipped rather than failing the pass.
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    boolean isCurrentTrack = item.isSameAs(currentTrack);

                    if (audioCacheService.isCached(uri)) {
                        CacheItem cacheItem = audioCacheService.getItem(uri);

                        // A pinned entry stays pinned only while storage is readable, its file
                        // name is non-empty and the file exists. For example, after the file is
                        // removed or storage becomes unreadable, the entry is unpinned.
                        if (cacheItem.pinned) {

                            boolean isFileAvailable = storageReadable &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();

                            if (! isFileAvailable) {
                                audioCacheService.setPinned(uri, false);
                                hasChanged = true;
                            }

                        } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                            // An unpinned DOWNLOADED entry is pinned when its file exists and
                            // reset to NONE when it does not. Both outcomes count as a change.
                            boolean isFileAvailable = storageReadable &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                            if (isFileAvailable) {
                                audioCacheService.setPinned(uri, true);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                            }
                            hasChanged = true;
                        }

                        // A QUEUED entry is requeued only while online, and only for downloadable
                        // items that are not live streams. Offline queued entries are left for a
                        // later pass.
                        CacheItem.CacheItemStatus status = cacheItem.status;
                        if (connected && status == CacheItem.CacheItemStatus.QUEUED) {

                            if (item.isDownloadable() && item.source.isLiveStream() == false) {
                                // Requeue the download.
                                audioCacheService.startDownloadIfNeeded(item.uri, false);
                            }

                        } else if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) {
                            // A PLAYING or STREAMING mark on any track the service is not
                            // currently on is stale and becomes STOPPED.
                            if (!playlistActive || !isCurrentTrack) {
                                audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                hasChanged = true;
                            }
                        }
                    }

                    // The service's current track takes its status from the live player: playing
                    // from a stream gives STREAMING, playing otherwise gives PLAYING, and paused
                    // gives PAUSED. A stopped player leaves the entry as it is. This runs whether
                    // or not the uri was already cached.
                    if (playlistActive && isCurrentTrack) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                hasChanged = true;
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                hasChanged = true;
                            }

                        } else if (audioService.isPaused()) {
                            audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                            hasChanged = true;
                        }
                    }
                }

            } else {
                // Without an audio service there is no current track, so only the pinned and
                // downloaded file checks run.
                int trackCount = playlist.size();

                for (int i = 0; i < trackCount; i++) {

                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);

                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;

                    if (audioCacheService.isCached(uri)) {
                        CacheItem cacheItem = audioCacheService.getItem(uri);

                        // Same rule as above: a pinned entry whose file is missing, whose name is
                        // empty, or whose storage is unreadable is unpinned.
                        if (cacheItem.pinned) {

                            boolean isFileAvailable = storageReadable &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();

                            if (! isFileAvailable) {
                                audioCacheService.setPinned(uri, false);
                                hasChanged = true;
                            }

                        } else {

                            // An unpinned DOWNLOADED entry becomes pinned if the file exists,
                            // otherwise its status goes back to NONE.
                            if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                boolean isFileAvailable = storageReadable &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                if (isFileAvailable) {
                                    audioCacheService.setPinned(uri, true);
                                    hasChanged = true;
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }

            }

            return hasChanged;
		}

        @Override
        protected void onPostExecute(Boolean result) {
            if (isCancelled()) {
                return;
            }

            // The list is repainted only when the pass changed something and the view and adapter
            // still exist.
            if (result) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {}

    }

    /**
     * -1 means the app name resource is not yet known; onCreate resolves it once, and the share
     * fallbacks read it.
     */
    int appNameRes = -1;

    //region Members
    private PlayMode playbackMode = PlayMode.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Held only while the refresh action is in the menu. startRefreshAnimation and
     * stopRefreshAnimation swap its action view for a progress spinner and back.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * starts the spinner when this is set, and it is kept across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu. It is true for expandable
     * playlists and is saved in the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Inflated once in onCreateDialog for the track info dialog. onPrepareDialog fills its rows
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description. It is restored after layout in onPrepareDialog
     * and reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog rows. showTrackInfo fills them and the instance state keeps
     * them, so an empty or null value hides the matching row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the track info dialog is confirmed or cancelled. It is saved,
     * so the dialog contents are filled again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is set before DIALOG_PROGRESS is shown, read by
     * onPrepareDialog, cleared when results arrive or the fetch is cancelled, and saved as a
     * parcelable.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last live stream whose status page gave no track info. hasNewHtml uses it to skip
     * fetching that page again. Because the field is volatile, a write from any thread is visible
     * to the others.
     */
    volatile String lastBadHtml;
    /**
     * One toast is reused for repeat mode messages, so quick taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private boolean retainingConfig;
    /**
     * Cached lookup of the title view. It is set to null in playTrackAt and onStop so the next
     * setStatusText finds it again.
     */
    private TextView titleView;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private int toolbarColor;

    /**
     * Playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both describe the same list, so both then share one object.
     */
    private Playlist playlist;
    private CacheStatusProvider cacheSnapshot;
    /**
     * At most one reconciliation task is kept. Every starter cancels the previous one, and onStop
     * cancels it and sets it to null.
     */
    private CacheStatusTask cacheTask;

    /**
     * pendingAutoPlayTrack comes from the launching intent's AutoPlayTrack extra, where -1 means
     * none. It is used once, when the playlist and the audio service are both present, by either
     * onServiceConnected or refreshAdapter.
     */
    private boolean autoPlayPending;
    private int pendingAutoPlayTrack = -1;

    private int positionMarker = -536870913;
    private int positionMarkerHold = -536870913;
    /**
     * Set when a bind to the audio service is requested, so onStart and playTrackAt do not bind
     * twice before the connection callback arrives. onStop resets it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Same guard for the cache service: audioCacheStarted stops onStart from starting and binding
     * again while a bind is still pending.
     */
    private boolean audioCacheBound = false;
    private boolean audioCacheStarted = false;
    /**
     * A non-null receiver is currently registered. onStart registers each receiver once and onStop
     * unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True when the resource arrays describe a list the playlist manager must expand. It decides
     * saving in onStop and reloading in onRestart, and it is kept in the instance state.
     */
    private boolean playlistExpandable;

    private static boolean showDownloadOptions;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareEnabled = false;
    private boolean showShareAction = false;

    /**
     * Visibility state the blinker flips on each run of its runnable.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Ringtone request waiting for a permission. The code holds the menu group, 1 to 3, and the
     * index holds the track position; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    //endregion

    //region Methods

    private boolean isPlaylistActive() {
        // True only when a service is bound, a playlist exists and isSameAs says the service is
        // playing this same list.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) == true;
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    /**
     * One checker is shared by every instance of the class, because the field is static.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds a share text of the form "title (artist, album, date) uri" inside the listening_to
     * string. For example, with title T, artist A, no album and a date, the result reads "T (A,
     * formatted date) uri". A track without a title gives just its uri. A null track still goes
     * through the format string, with an empty argument.
     */
    private String describeTrack(AudioItem track) {
        String name = "";
        String artist = "";
        String album = "";
        String date = "";
        String uri = "";
        if (track != null) {
            uri = track.uri;
            name = track.title;
            artist = track.artist;
            album = track.album;
            date = track.pubDate;
            // The bracketed part appears only when at least one of artist, album or date is
            // present, and its parts are joined with ", " in that order.
            if (name != null && name.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                if (hasArtist || hasAlbum || hasDate) {
                    name = name + " (";
                    if (hasArtist) {
                        name = name + artist;
                        if (hasAlbum) {
                            name = name + ", " + album;
                        }
                        if (hasDate) {
                            // The publication date is parsed and then shown with the date only and
                            // abbreviated names, following the device locale.
                            long millis = DateParser.parse(date).getTime();
                            String formatted = DateUtils.formatDateTime(this, millis,
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                            name = name + ", " + formatted;
                        }
                    } else if (hasAlbum) {
                        name = name + album;
                        if (hasDate) {
                            long millis = DateParser.parse(date).getTime();
                            String formatted = DateUtils.formatDateTime(this, millis,
                                    DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                            name = name + ", " + formatted;
                        }
                    } else if (hasDate) {
                        long millis = DateParser.parse(date).getTime();
                        String formatted = DateUtils.formatDateTime(this, millis,
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                        name = name + formatted;
                    }
                    name = name + ")";
                }
                // The name is non-empty at this point, so the uri is always separated from it by a
                // single space.
                if (name.length() > 0) {
                    name = name + " ";
                }
                name = name + uri;
            } else {
                if (uri != null && uri.length() > 0) {
                    name = uri;
                } else {
                    name = "";
                }
            }
        } else {
            name = "";
        }
        name = getString(R.string.listening_to, name);
        return name;
    }

    /**
     * Parks the request in pendingRequestCode and pendingTrackIndex, then makes sure storage write
     * permission is granted. If it is granted, the ringtone is set at once; if not, the system
     * request resumes in onRequestPermissionsResult. When a rationale is needed, a confirm dialog
     * comes first, and declining or cancelling it clears both parked fields.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The parked menu group doubles as the permission request
                                        // code, so onRequestPermissionsResult can tell which sound
                                        // type to set.
                                        ActivityCompat.requestPermissions(Podcast33119.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is already held, so the menu group maps straight to a RingtoneManager
            // type, e.g. MENU_GROUP_ALARM becomes TYPE_ALARM. Any other value sets nothing.
            switch (type) {
                case MENU_GROUP_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is finished, so the parked state is cleared.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Gives the name used in error toasts. Only the three RingtoneManager types are mapped, and
     * any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file within the given age limit. The
     * answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter falls
     * back to expanding from resources.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("quran.tilawatequran.YusufKalo.Podcast33119.PlaylistManager.action.LOAD", null,
                                   this, Podcast33119_PlaylistManager.class);
        intent.putExtra("quran.tilawatequran.YusufKalo.PlaylistManager.extra.FILENAME",
                        "Podcast33119_playlist.json");
        intent.putExtra("quran.tilawatequran.YusufKalo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener, which tells them apart through the which argument.
        // Dismissing the dialog any other way goes to the cancel listener.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    private boolean hasNewHtml(String html) {
        // True for any non-null uri other than the last one that gave no info. A null uri always
        // counts as not new.
        return (html != null && ! html.equals(lastBadHtml));
    }

    /**
     * Stores the text before the view lookup, so it is kept even when the title view is not there
     * yet.
     */
    private void setStatusText(String message) {
        statusText = message;

        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * Looks the view up only once and ignores the call if the layout has no current-time view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Parks the request and explains why write-settings access is needed. Confirming opens the
     * system write-settings screen, and onActivityResult resumes the request through
     * setRingtoneWithPermission. Declining or cancelling clears the parked fields.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this app's package, so the settings screen
                                // opens on this app's entry.
                                intent.setData(Uri.parse("package:quran.tilawatequran.YusufKalo"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 write access to system settings is granted at install, so only newer
        // versions need the runtime check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null telephony manager counts as having telephony, so only a reported PHONE_TYPE_NONE
        // blocks ringtone setting.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ? true : false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Selects the track in the playlist and hands the list to the service as active. It then
     * starts the service's play action with the index and, when known, the saved position to
     * resume from. If the service is not bound yet, it also binds with the same intent. Nothing
     * happens unless both the adapter item and the service exist.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
        if (rawAdapter != null) {
            // The adapter is always the EpisodeAdapter set in refreshAdapter, so the cast holds.
            EpisodeAdapter adapter = (EpisodeAdapter) rawAdapter;
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_AUDIO_TRACK;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("quran.tilawatequran.YusufKalo.extra.TRACK_INDEX", index);

            // Resume from the cached playback position.
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.uri);
                // A negative stored progress adds no seek extra, so playback starts from the
                // beginning. A value of 0 or more is passed on as SEEK_TO.
                if (seekTo >= 0 ) {
                    intent.putExtra("quran.tilawatequran.YusufKalo.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);
            // Forces the next status update to look the title view up again.
            titleView = null;

            if (! serviceBound) {
                serviceBindRequested = true;
                // The bind uses the play intent, and onServiceConnected then adopts the playlist
                // and reruns the reconciliation task.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks the preconditions in order and shows a toast for the first one that fails: storage
     * mounted, playlist present, valid item, not a live stream, and for TYPE_RINGTONE only, a
     * telephony-capable device. Then it hands the item, its folder and the type to the ringtone
     * service.
     */
    private void setRingtone(int index, int type) {

        if (! isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds may still be set on devices without telephony;
                // only the ringtone is refused.
                if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("quran.tilawatequran.YusufKalo.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("quran.tilawatequran.YusufKalo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("quran.tilawatequran.YusufKalo.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    // Hands the given playlist to the audio service, carrying over the current track and state
    // when the service is already playing the same list.
    private void attachPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds this very playlist object, no index mapping is needed. A
                // different list object replaces the service's list only if isSameAs says it is
                // the same list, otherwise the service keeps its own.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // If the service's own index is -1 or no longer points at the item it is
                    // playing, that item is looked up in the new list, first with indexOf and then
                    // by uri. For example, if the service is at index 3, that entry differs from
                    // its current item, and the uri is found at 5, the new list's current index
                    // becomes 5.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // If the index is still -1 or out of range, the new list's own current index
                    // is kept.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Whenever the service had a list, its playback state is copied, so the rows show
                // the right play or pause state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_AUDIO_TRACK;
        }
    }

    private class CacheServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder is a LocalBinder whose serviceRef yields the running cache service in
            // this process.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            audioCacheBound = true;
            // The shared cache file is selected first and this screen's own file is then merged
            // in. A LOADED broadcast for either name makes the cache receiver restart the
            // reconciliation task.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast33119_cache.dat");

            // Connecting the cache service marks the audio service active again when it is playing
            // this list.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) == true) {
                audioService.setActive(true);
            }

            RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
            if (rawAdapter != null) {
                EpisodeAdapter adapter = (EpisodeAdapter) rawAdapter;
                // From now on the adapter reads each row's download and play status from the cache
                // service.
                adapter.setCacheStatusProvider(audioCacheService);
            }

            // Any earlier pass is cancelled and a new reconciliation runs now that the cache
            // service is available.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheStatusTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only the bound flag, the snapshot and the adapter's provider are reset here; the
            // service field itself is cleared in onStop.
            audioCacheBound = false;
            cacheSnapshot = null;

            RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
            if (rawAdapter != null) {
                EpisodeAdapter adapter = (EpisodeAdapter) rawAdapter;
                adapter.setCacheStatusProvider(null);
            }
        }
    }

    private ServiceConnection audioCacheServiceConnection = new CacheServiceConnection();

    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run toggles the time label between visible and invisible, and blinkOn is
            // flipped after it is applied, so consecutive runs alternate.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = ! blinkOn;
            }
        }
    });

    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Shows the service's position on the seek bar and time label. A position of -1 shows
            // 0:00. It posts itself again after 1000 ms only while the service is playing, so the
            // updates stop on their own once playback pauses or stops.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder is a LocalBinder that gives access to the running audio service.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list or an empty one takes this screen's playlist and becomes
                // active with the track player type.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_AUDIO_TRACK;
                    audioService.setActive(true);

                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The service's instance is adopted here, so index and state changes made by
                    // the service show directly in this screen's list and adapter. A service
                    // playing a different list is left untouched.
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_AUDIO_TRACK;
                    audioService.setActive(true);
                    RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
                    if (rawAdapter != null) {
                        EpisodeAdapter adapter = (EpisodeAdapter) rawAdapter;
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The reconciliation task restarts, so play statuses now reflect the connected
                // service.
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheStatusTask();
                cacheTask.execute();

                // An explicit track from the launching intent wins over the generic auto-play of
                // track 0. Both are consumed here, so refreshAdapter does not start them again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Menu items such as goto-current-track depend on the service, so the menu is rebuilt
            // whether or not a playlist exists.
            supportInvalidateOptionsMenu();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is reset. onDestroy clears the audioService field.
            serviceBound = false;
        }
    };

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, open nothing.
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast33119_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // Only TRACK_INDEX travels in the intent. The list itself is handed over through
        // Podcast33119_PlaylistManager.setCurrentPlaylist.
        Podcast33119_PlaylistManager.setCurrentPlaylist(playlist);

        // The episode screen is launched through the helper, which receives an IntentLauncher
        // wrapping the intent.
        ActivityHelper.launch(this, new IntentLauncher(this, intent));
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Every menu item carries the list position as its item id, which onContextItemSelected
        // reads back as the track index.
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
    		    menu.setHeaderTitle(item.title);
    	    } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without the cache service only the share entry can be added. The branch below splits
            // remote downloadable tracks without a local file from every other track.
            if (audioCacheService != null) {
                if (item != null && item.isDownloadable() == true && item.isLocalFile() == false &&
                        !audioCacheService.hasFile(item.uri)) {
                    boolean visible;
                    CacheItem.CacheItemStatus status;
                    // Download entries appear only when download options are on and the track is
                    // not queued, downloading, downloaded or playing. Download-and-play is also
                    // hidden while the track is streaming.
                    if (Podcast33119.showDownloadOptions) {
                        status = audioCacheService.getStatus(item.uri);
                        visible = status != CacheItem.CacheItemStatus.QUEUED &&
                                status != CacheItem.CacheItemStatus.DOWNLOADING &&
                                status != CacheItem.CacheItemStatus.DOWNLOADED &&
                                status != CacheItem.CacheItemStatus.PLAYING;
                        if (visible) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheItemStatus.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while the status is DOWNLOADING.
                    visible = audioCacheService.getStatus(item.uri) == CacheItem.CacheItemStatus.DOWNLOADING;
                    if (visible) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    status = audioCacheService.getStatus(item.uri);
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    visible = status != CacheItem.CacheItemStatus.STREAMING &&
                            status != CacheItem.CacheItemStatus.DOWNLOADING &&
                            status != CacheItem.CacheItemStatus.DOWNLOADED &&
                            status != CacheItem.CacheItemStatus.PLAYING;
                    if (visible) {
                        menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause and stop apply only to this list's current track while the service
                    // plays it. Because isPlaylistActive requires a service, the audioService
                    // calls are reached only when it is non-null.
                    visible = isPlaylistActive() && playlist.isCurrentIndex(position);
                    if (visible && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (visible && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }

                } else {
                    // For local files or already downloaded tracks, the entries follow the
                    // playlist's stored playback state instead of asking the service.
                    boolean isServiceTrack = isPlaylistActive() && playlist.isCurrentIndex(position);

                    AudioService.State state = playlist.playbackState;

                    // Play is offered for any track except this list's current track while its
                    // state is Playing.
                    if ((!isServiceTrack) || (isServiceTrack && state != AudioService.State.Playing)) {
                        menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isServiceTrack) {
                        if (state == AudioService.State.Playing || state == AudioService.State.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered for the current track in any state but Stopped,
                        // including Paused and Preparing.
                        if (state != AudioService.State.Stopped) {
                            menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache service holds a local file for the uri.
                    if (item != null && audioCacheService.hasFile(item.uri)) {
                        menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

	    	// Share is added after the cache-dependent entries and does not need the cache
	    	// service.
	    	if (shareEnabled) {
	    		menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
	    	}
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The play button always hands this list to the service before playing, from the
                // list's current index, or from 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_AUDIO_TRACK;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("quran.tilawatequran.YusufKalo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("quran.tilawatequran.YusufKalo.extra.PLAYER_TYPE", PLAYER_AUDIO_TRACK);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent to whatever the service is playing, even a track from
                // another list.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            // If the service plays this list, it moves to the previous track itself. Otherwise
            // only the local selection moves and the list repaints, and without a list a toast is
            // shown.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else if (id == R.id.next) {
            // Same rule as prev: the service moves itself when it plays this list, otherwise the
            // selection moves locally.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.ChangeReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else if (id == R.id.indicator_shuffle) {
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }

        } else if (id == R.id.indicator_repeat) {
            // Each tap moves the repeat mode one step, OFF to ONE_TRACK to ALL_TRACKS and back to
            // OFF. A missing playlist counts as OFF, so the first tap sets ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 cannot come from the entries added here, since those use list
        // positions, so it goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info stores the track and opens the progress dialog. onPrepareDialog of that
        // dialog starts the fetch.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    pendingTrackItem = track;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId) {
            case MENU_GROUP_RINGTONE:
                // Each sound type needs the write-settings access first; the storage permission is
                // then checked inside setRingtoneWithPermission. Nothing happens while the type is
                // not allowed.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, itemId);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, itemId);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, itemId);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String shareMessage = describeTrack(track);
                            // An empty description falls back to the listening_to text with the
                            // app name.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
                        // Each download-and-play gets its own request code, so its PendingIntent
                        // cannot be mixed up with an earlier one for another track.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId, track.title, requestCode);
                        if (playIntent != null) {
                            // With a bound cache service the download starts directly. Otherwise
                            // the same request is sent as a DOWNLOAD intent carrying the autoplay
                            // flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("quran.tilawatequran.YusufKalo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
                        // Without a bound service a DOWNLOAD intent with autoplay off starts the
                        // cache service. With one, startDownloadIfNeeded skips tracks that need no
                        // download.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("quran.tilawatequran.YusufKalo.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.startDownloadIfNeeded(track.uri, false);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service, and no intent is sent without one.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY:
                // Stream and play both go through playTrackAt, which hands the list to the service
                // and resumes from the stored position.
                playTrackAt(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only when this list is the service's list and the chosen row
                // is its current track.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = PLAYER_AUDIO_TRACK;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = PLAYER_AUDIO_TRACK;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_REWIND:
                // For this list's current track the player seeks to 0 and the stored progress is
                // cleared. For other tracks only the stored progress is cleared, which needs the
                // cache service. In both cases the audio service must be bound.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = PLAYER_AUDIO_TRACK;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // Without a bound cache service, deletion is sent as a DELETE intent. With
                        // one, the file is deleted directly, and the DELETED broadcast later
                        // triggers the toast.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("quran.tilawatequran.YusufKalo.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFile(track.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    //endregion

    //region AndromoActivity overrides

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast33119_activity_title);
    }

    /**
     * Returns "podcast_event", the lowercased activity type followed by "_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {}
    //endregion

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {

        // The layout is set inside the base onCreate through setContentView(), so the view lookups
        // below depend on running after it.
        super.onCreate(savedInstanceState);

        // All four receivers registered in onStart use this local manager, so only in-process
        // broadcasts reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast33119_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the list's own size, so the RecyclerView can skip re-measuring itself
		// when items change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        boolean hasPendingTrackInfo = false;

        // -1 means unset. It is resolved to AppInfo.getAppNameRes once.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }
        // Track info fields, status text and refresh flags come back from the saved state. A
        // dialog that was showing, or a fetch that was in progress, is noted in
        // hasPendingTrackInfo.
        if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			hasPendingTrackInfo = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				hasPendingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();

        if (intent != null) {
            // The track to auto-play from the launching intent, or -1 for none. It is played once
            // the service connects or the adapter refreshes.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Generic auto-play of track 0 starts off here, so only an explicit AutoPlayTrack value
        // can start playback on launch.
        autoPlayPending = false;

        // When the manager is idle, this decides how the list is obtained. Expandable lists are
        // requested from the manager, and other lists are built at once from the resource arrays.
        if (! Podcast33119_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast33119_track_types, R.array.Podcast33119_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is a day, or 0 while track info is being restored.
                long maxAge = (!showingTrackInfo && !hasPendingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                requestPlaylistLoad(maxAge);

            } else {
                // A list that is not expandable is built synchronously from the track arrays under
                // a fixed folder, with repeat off and the current shuffle mode, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Podcast33119/podcast_playlist_1";
                Playlist.PlaylistExpander filled = expander.fromResources(this,
                          R.array.Podcast33119_track_files,
                          R.array.Podcast33119_track_titles,
                          R.array.Podcast33119_track_descriptions,
                          R.array.Podcast33119_track_types);
                filled.type = Playlist.PlaylistType.MANUAL;
                filled.shuffleMode = currentShuffleMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.activityClassName = "quran.tilawatequran.YusufKalo.Podcast33119_Episode";
                playlist = filled.build();
                refreshAdapter();
            }

        } else {

            // The manager is already busy, so its result will arrive as a broadcast once onStart
            // registers the receiver. The flags are recomputed only on a fresh start, because
            // saved state already holds them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast33119_track_types, R.array.Podcast33119_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast33119_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet, so startRefreshAnimation only sets
                // progressWhenReady, and onCreateOptionsMenu then shows the spinner.
                startRefreshAnimation();
            }
        }

	    // Volume keys on this screen adjust the music stream.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        ActivityHelper.setupContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its listeners. Later calls only swap
        // its playlist and attach the cache service as status provider when one is bound.
        if (recyclerView.getAdapter() == null) {
            EpisodeAdapter episodeAdapter =
                    new EpisodeAdapter(this, this, this,
                            playlist, audioCacheService);
			recyclerView.setAdapter(episodeAdapter);
		} else {
            RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
            if (rawAdapter != null) {
                EpisodeAdapter adapter = (EpisodeAdapter) rawAdapter;
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheStatusProvider(audioCacheService);
                }
            }
        }
        // Scrolls back to the first fully visible row saved by savePlaybackState.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {

            // Auto-play starts only if the service is stopped, or paused on another list, so a
            // track already playing is not interrupted. The pending track is dropped either way.
            if (pendingAutoPlayTrack >= 0) {
                boolean playlistActive =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! playlistActive)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;

            } else if (autoPlayPending) {
                boolean playlistActive =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! playlistActive)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing is pending, so autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Gives the shuffle mode for new and reloaded playlists. The mode starts as SEQUENTIAL, so the
     * method returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to the top row when no scroll position has been saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, for example while the list is empty or no row is fully visible, is
            // saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The playback state and current track index are saved next to the scroll
                    // position. commit writes them synchronously.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share action is either forced into the toolbar with its icon or removed.
        if (showShareAction) {
        	MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
            	menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
        	menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists. A spinner requested earlier, recorded
        // in progressWhenReady, is started as soon as the item is found.
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class handles the rest of menu creation for the inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = false;
            // Goto-current-track is visible only when the service plays this list and the list has
            // a current index other than -1.
            if (playlist != null && audioService != null) {
                boolean fromThisList = playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (fromThisList && trackIndex != -1) {
                    visible = true;
                }
            }
            menuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        boolean handled = false;

        Intent intent = null;

        switch (itemId) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
        	    startActivity(intent);
            	handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so the reloaded list can restore it.
                savePlaybackState();
                loadExpandedPlaylist();
                handled = true;
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                String shareMessage = "";
                String nowPlaying = "";
                String uri = "";
                // A prepared service gives its now-playing text, unless that text is empty or the
                // no-track placeholder, followed by the current item's uri. Otherwise the
                // playlist's current item is described. An empty result falls back to the app
                // name.
                if (audioService != null && audioService.isPrepared()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && ! nowPlaying.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlaying);
                    } else {
                        shareMessage = "";
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        uri = trackItem.uri;
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = describeTrack(currentItem);
                        shareMessage = nowPlaying;
                    }
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.goto_current_track:
                int trackIndex = -1;
                boolean fromThisList = false;
                if (playlist != null && audioService != null) {
                    fromThisList = (playlist.isSameAs(audioService.getPlaylist()));
                    trackIndex = playlist.getCurrentIndex();
                }
                // The episode screen opens only for this list's current track, and the list is
                // handed over through the manager as in onTrackClick.
                if (fromThisList && trackIndex != -1) {

                    Intent episodeIntent = new Intent(this, Podcast33119_Episode.class);
                    episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    episodeIntent.putExtra("TRACK_INDEX", trackIndex);

                    Podcast33119_PlaylistManager.setCurrentPlaylist(playlist);

                    startActivity(episodeIntent);

                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                break;

            case R.id.shuffle_mode_on:
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        // Unhandled items, including the shuffle entries, go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each info row shows its heading, divider and text only when its value is non-empty and
        // hides all three otherwise. Views missing from the layout are skipped. A missing title
        // shows the track_has_no_title text instead.
        if (id == DIALOG_TRACKINFO) {

            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        		if (titleText != null) {
        			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        	    		titleText.setText(trackInfoTitle);
        			} else {
        	    		titleText.setText(getString(R.string.track_has_no_title));
        			}
        		}

        	    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        	    View artistLine = trackInfoView.findViewById(R.id.artist_line);
        		TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        	    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        			if (artistHeading != null) {
        	    		artistHeading.setVisibility(View.VISIBLE);
        			}
        			if (artistLine != null) {
        	    		artistLine.setVisibility(View.VISIBLE);
        			}
        			if (artistText != null) {
        	    		artistText.setText(trackInfoArtist);
        	    		artistText.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (artistHeading != null) {
        	    		artistHeading.setVisibility(View.GONE);
        			}
        			if (artistLine != null) {
        	    		artistLine.setVisibility(View.GONE);
        			}
        			if (artistText != null) {
        	    		artistText.setVisibility(View.GONE);
        			}
        		}

        	    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        	    View albumLine = trackInfoView.findViewById(R.id.album_line);
        		TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        	    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        			if (albumHeading != null) {
        	    		albumHeading.setVisibility(View.VISIBLE);
        			}
        			if (albumLine != null) {
        	    		albumLine.setVisibility(View.VISIBLE);
        			}
        			if (albumText != null) {
        	    		albumText.setText(trackInfoAlbum);
        	    		albumText.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (albumHeading != null) {
        	    		albumHeading.setVisibility(View.GONE);
        			}
        			if (albumLine != null) {
        	    		albumLine.setVisibility(View.GONE);
        			}
        			if (albumText != null) {
        	    		albumText.setVisibility(View.GONE);
        			}
        		}

        	    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        	    View yearLine = trackInfoView.findViewById(R.id.year_line);
        		TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        	    if (trackInfoYear != null && trackInfoYear.length() > 0) {
        			if (yearHeading != null) {
        	    		yearHeading.setVisibility(View.VISIBLE);
        			}
        			if (yearLine != null) {
        	    		yearLine.setVisibility(View.VISIBLE);
        			}
        			if (yearText != null) {
        	    		yearText.setText(trackInfoYear);
        	    		yearText.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (yearHeading != null) {
        	    		yearHeading.setVisibility(View.GONE);
        			}
        			if (yearLine != null) {
        	    		yearLine.setVisibility(View.GONE);
        			}
        			if (yearText != null) {
        	    		yearText.setVisibility(View.GONE);
        			}
        		}

        	    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        	    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        		TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        	    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        			if (shoutcastHeading != null) {
        	    		shoutcastHeading.setVisibility(View.VISIBLE);
        			}
        			if (shoutcastLine != null) {
        	    		shoutcastLine.setVisibility(View.VISIBLE);
        			}
        			if (shoutcastText != null) {
        	    		shoutcastText.setText(trackInfoShoutcast);
        	    		shoutcastText.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (shoutcastHeading != null) {
        	    		shoutcastHeading.setVisibility(View.GONE);
        			}
        			if (shoutcastLine != null) {
        	    		shoutcastLine.setVisibility(View.GONE);
        			}
        			if (shoutcastText != null) {
        	    		shoutcastText.setVisibility(View.GONE);
        			}
        		}

        	    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        	    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        		TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        	    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        			if (descriptionHeading != null) {
        	    		descriptionHeading.setVisibility(View.VISIBLE);
        			}
        			if (descriptionLine != null) {
        	    		descriptionLine.setVisibility(View.VISIBLE);
        			}
        			if (descriptionText != null) {
        	    		descriptionText.setText(trackInfoDescription);
        	    		descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out.
                        // Scrolling at once would use the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
        			}
        		} else {
        			if (descriptionHeading != null) {
        	    		descriptionHeading.setVisibility(View.GONE);
        			}
        			if (descriptionLine != null) {
        	    		descriptionLine.setVisibility(View.GONE);
        			}
        			if (descriptionText != null) {
        	    		descriptionText.setVisibility(View.GONE);
        			}
        		}

        	}

        } else if (id == DIALOG_PROGRESS) {

            // Preparing the progress dialog is what starts the fetch, picking a task by track
            // kind: a live stream status page, an asset file, or any other stream.
            final AudioItem item = pendingTrackItem;

            if (item != null) {

                // A live stream's status page is fetched only if it has not failed before. A known
                // bad page shows empty info at once.
                if (item.source.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;

                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // A status page that could not be read is not fetched again.
                                if (trackInfo == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;

                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                        return;
                    }
                }

                pendingTrackItem = item;

                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        showTrackInfo(item, trackInfo);
                    }
                };

                // Open the asset and pass its file descriptor to the metadata task.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoTask = task;

                    try {
                        String filename = item.uri;
                        // Assets live under the playlist folder, so a non-empty folder F and uri U
                        // open the asset F/U.
                        String path = playlist.folder;

                        if (path != null && ! "".equals(path)) {
                            filename = path + "/" + filename;
                        }

                        task.execute(getAssets().openFd(filename));

                    } catch (IOException e) {
                        // On failure the fetch state is cleared. Removing the dialog is posted to
                        // the handler, so it runs after onPrepareDialog has returned.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                                setStatusText("ERROR: Couldn't open asset file");
                            }
                        });
                    }
                    return;

                } else {
                    // Any other source, such as a remote file or local path, is read by the stream
                    // metadata task.
                    StreamMetadataTask task = new StreamMetadataTask(callback);
                    trackInfoTask = task;
                    task.execute(item.uri);
                    return;
                }

            } else {
                // The pending track can be missing here, for example after recreation without it,
                // and then the dialog closes with an error status.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                        setStatusText("ERROR: Track info lost");
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

        // The progress dialog cannot be dismissed by a button. Cancelling it stops the running
        // task, clears the pending track, and removes the dialog so it is rebuilt for the next
        // request.
        case DIALOG_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
						}
				}});
            break;

        case DIALOG_TRACKINFO:
        	LayoutInflater inflater = LayoutInflater.from(this);
	        // The view is inflated without a parent and kept, so onPrepareDialog and
	        // onSaveInstanceState can reach its rows and scroll view.
	        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    	    dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
            		// Confirming or cancelling clears the flag, so a later recreation does not
            		// fill the dialog again.
            		showingTrackInfo = false;
        	}})
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
            		showingTrackInfo = false;
        	}})
            .create();
            break;

        default:

            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its name under REPEAT_MODE
     * in a named preferences file, and shows the message if one is given. The menu entries pass
     * null, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("quran.tilawatequran.YusufKalo.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // One toast is created on first use and reused after that.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void savePlaylist() {
        // Asks the playlist manager to write the current playlist to the playlist file. The
        // PLAYLIST_SAVED reply changes nothing here.
        Intent saveIntent = new Intent("quran.tilawatequran.YusufKalo.Podcast33119.PlaylistManager.action.SAVE", null,
                this, Podcast33119_PlaylistManager.class);
        saveIntent.putExtra("quran.tilawatequran.YusufKalo.PlaylistManager.extra.FILENAME",
                "Podcast33119_playlist.json");
        // The manager service saves the list held by setCurrentPlaylist, so this call must come
        // before startService.
        Podcast33119_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Can be called from the metadata callback, so the fetch state is cleared first and the dialog
     * work is posted to the handler. The handler was created on the main thread when the activity
     * was constructed, so its runnables run there.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {

    	trackInfoTask = null;
    	pendingTrackItem = null;

		handler.post(new Runnable() {
			@Override
			public void run() {

				removeDialog(DIALOG_PROGRESS);

                String line;
                String lineSeparator;
                lineSeparator = System.getProperty("line.separator");

                // Real info is compared by reference with the shared empty instance. Both null and
                // that instance lead to a title-only dialog.
                if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                    line = trackInfo.getNowPlaying();
		            // Now-playing text is added under the title after a blank line. For example, a
		            // title "Live" with now playing "Song" gives "Live", a blank line, then
		            // "Song".
		            if (line.length() > 0) {
			            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getNowPlaying();
		            } else {
			            trackInfoTitle = item.title;
		            }
			        // An online value of 0 is shown as offline, and any other value as online.
			        if (trackInfo.online == 0) {
			    		line = getString(R.string.metadata_status_offline);
			        } else {
			    		line = getString(R.string.metadata_status_online);
			        }

		    		// The server block lists status, current and unique listeners, peak, maximum
		    		// and bitrate, one per line, each formatted through its string resource.
		    		trackInfoShoutcast =
        	            line + lineSeparator +
        		    	getString(R.string.metadata_current_listeners,
	                		trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                		getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                		getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                		getString(R.string.metadata_bitrate, trackInfo.bitrate);

	    		} else {
		            trackInfoTitle = item.title;
		            trackInfoShoutcast = "";
				}
				// No artist, album or year is taken from the metadata, so those rows stay hidden.
				trackInfoArtist = "";
        		trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				// Each new track opens with the description at the top.
				trackInfoScrollY = 0;

        		showingTrackInfo = true;
				showDialog(DIALOG_TRACKINFO);

                // The result of this check is not used.
                hasNewHtml(item.uri);
			}
		});
    }

    /**
     * If the refresh item is missing, the request is kept in progressWhenReady for
     * onCreateOptionsMenu. If the item is present, the flag is cleared.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
        progressWhenReady = (refreshMenuItem == null);
    }

    /**
     * The flag is always cleared, so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound here but not started. serviceBindRequested keeps a second
        // onStart from binding again before the connection callback.
        if ((! serviceBound) && (! serviceBindRequested)) {
            serviceBindRequested = true;

			Intent intent = new Intent("quran.tilawatequran.YusufKalo.audio.action.START", null,
                    this, AudioService.class);
			intent.putExtra("quran.tilawatequran.YusufKalo.extra.PLAYER_TYPE", PLAYER_AUDIO_TRACK);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it. A service that is already bound only reloads its files.
        if ((! audioCacheBound) && (! audioCacheStarted)) {
            audioCacheStarted = true;
			Intent intent = new Intent("quran.tilawatequran.YusufKalo.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else {
            if (audioCacheBound && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast33119_cache.dat");
            }
        }

        // Register the broadcast receiver for status changes.

        if (audioCacheReceiver == null) {
            // Each receiver is registered only if its field is null, and onStop unregisters it and
            // sets it to null, so a receiver is never registered twice.
            IntentFilter filter = new IntentFilter("quran.tilawatequran.YusufKalo.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.DELETED");
            filter.addAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.LOADED");
            filter.addAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.ERROR");
            // Broadcasts carrying CATEGORY_DEFAULT still match this filter, and broadcasts without
            // categories match regardless.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.YusufKalo.broadcast.STATE_CHANGED");
            filter.addAction("quran.tilawatequran.YusufKalo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quran.tilawatequran.YusufKalo.broadcast.POSITION_CHANGED");
            filter.addAction("quran.tilawatequran.YusufKalo.broadcast.TRACK_CHANGED");
            filter.addAction("quran.tilawatequran.YusufKalo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.YusufKalo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quran.tilawatequran.YusufKalo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.YusufKalo.Podcast33119.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quran.tilawatequran.YusufKalo.Podcast33119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quran.tilawatequran.YusufKalo.Podcast33119.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quran.tilawatequran.YusufKalo.Podcast33119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quran.tilawatequran.YusufKalo.Podcast33119.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);

        // The pending track is saved only while a fetch is running, and onCreate counts its
        // presence as pending track info.
        if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
	    }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // The description scroll is captured only while the dialog is showing. Otherwise onCreate
	    // reads 0.
	    if (showingTrackInfo) {
	    	if (trackInfoView != null) {
	    	    View  scrollView = trackInfoView.findViewById(R.id.scrollview);
	    		if (scrollView != null) {
	    			trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    		}
	    	}
	    }

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
	}


    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only when the manager is not already saving or expanding, since an
        // expansion here saves its own result.
        if (playlistExpandable) {
            if (Podcast33119_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        // The reconciliation task must stop before the services are released, because it reads
        // both of them.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
            serviceBindRequested = false;
		}

        // The adapter stops reading the cache service before that service is unbound.
        RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
        if (rawAdapter != null) {
            EpisodeAdapter adapter = (EpisodeAdapter) rawAdapter;
            adapter.setCacheStatusProvider(null);
        }

        // The cache is saved while audioCacheService is still set, so this must run before the
        // field is cleared below.
        AudioCacheService.saveCache(this, audioCacheService);

        if (audioCacheBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
            // Both cache flags are reset, so the next onStart starts and binds the service again.
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views looked up lazily are dropped, and the next start finds them again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
	}

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled, so its callback does not post to a destroyed
        // activity's handler.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        // onStop leaves this field set, so it is cleared here.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause, not only on exit.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload on restart. An EXPANDED status triggers a fresh expansion,
        // and a SAVED status loads the stored file if it is under a day old.
        if (playlistExpandable) {
            ActivityHelper.onActivityRestart();
            PlaylistStatus status = Podcast33119_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen resumes the parked ringtone request if access
        // was granted and a request is parked. If access was denied, the parked request is
        // cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group parked by setRingtoneWithPermission, and the track
        // comes from pendingTrackIndex. A grant applies the matching sound type.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared after every result, whether granted, denied or unknown.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad is placed into the same content ad layout used in onCreate.
        ActivityHelper.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // NO_COLOR leaves the previous toolbar color unchanged.
        if (color != ThemeUtils.NO_COLOR) {
            toolbarColor = color;
        }
    }

    private void loadExpandedPlaylist() {
        Intent expandIntent = new Intent("quran.tilawatequran.YusufKalo.Podcast33119.PlaylistManager.action.EXPAND", null,
                                         getApplicationContext(), Podcast33119_PlaylistManager.class);
        // Builds an empty seed list with the folder, type, modes and episode activity, and hands
        // it to the manager through setCurrentPlaylist. The EXPAND intent then names the resource
        // arrays to read and the file to save the result to.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Podcast33119/podcast_playlist_1";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "quran.tilawatequran.YusufKalo.Podcast33119_Episode";
        // The manager reads the seed list set here, so this must happen before startService.
        Podcast33119_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("quran.tilawatequran.YusufKalo.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Podcast33119_track_files);
        expandIntent.putExtra("quran.tilawatequran.YusufKalo.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Podcast33119_track_titles);
        expandIntent.putExtra("quran.tilawatequran.YusufKalo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast33119_track_descriptions);
        expandIntent.putExtra("quran.tilawatequran.YusufKalo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Podcast33119_track_types);
        expandIntent.putExtra("quran.tilawatequran.YusufKalo.PlaylistManager.extra.FILENAME",
                        "Podcast33119_playlist.json");
        // The manager saves the expanded list itself. For this reason the EXPANDED handler does
        // not call savePlaylist, and onStop skips saving while an expansion runs.
        expandIntent.putExtra("quran.tilawatequran.YusufKalo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

}
