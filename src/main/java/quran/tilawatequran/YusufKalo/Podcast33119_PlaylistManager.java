/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a local broadcast. Every step records a PlaylistStatus twice, in
 * the volatile status field and in private shared preferences, so the static is* helpers can read
 * progress from any context. A successful load or expand stores its result in the static
 * currentPlaylist, which later expand and save requests read, so one of those (or
 * setCurrentPlaylist) must come first. A cancel request is handled in onStartCommand on the main
 * thread, which flags the running loader or expander before the intent is queued.
 */
package quran.tilawatequran.YusufKalo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.<br/>
 * The result of the load operation is a broadcast BROADCAST_PLAYLIST_LOADED.<br/>
 */
public class Podcast33119_PlaylistManager extends IntentService {
  /**
   * Exposed through getActionPrefix so other classes can build the same action and broadcast
   * names.
   */
  private static final String ACTION_PREFIX =
      "quran.tilawatequran.YusufKalo.Podcast33119.PlaylistManager.";

  // STATIC actions
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // STATIC broadcasts
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  /**
   * Sent whenever loading returns no playlist; its status extra tells which case occurred, such as
   * STALE, NOT_FOUND or ERROR_LOADING.
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Preferences file whose only entry written here is STATUS_KEY.
   */
  private static final String PREFS_NAME =
      "quran.tilawatequran.YusufKalo.Podcast33119.PlaylistManager";

  private static final String EXTRA_PREFIX = "quran.tilawatequran.YusufKalo.PlaylistManager.extra.";

  // STATIC extras
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  /**
   * Read as a long; when the extra is absent the load uses DEFAULT_MAX_AGE_MILLIS, and 0 or less
   * turns the age check off.
   */
  private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RESID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPAND = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String STATUS_KEY = "STATUS";

  // One day.
  private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

  /**
   * Static, so it outlives any one service instance within the process and is shared with callers
   * of getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set only by onStartCommand and never reset, so once true it stays true for this service
   * instance.
   */
  private volatile boolean cancelled;

  /**
   * Holds whichever loader is working now, either for a load or a save, so cancel and onDestroy
   * can reach it.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  private LocalBroadcastManager broadcastManager;


  /**
   * Build an Intent for the action {@link #ACTION_LOAD} with default values.
   *
   * @param name playlist file name
   * @param ctx caller context
   * @return intent to load a new playlist from a file name
   */
  static Intent createLoadIntent(Context ctx, String name) {
    Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast33119_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, name);
    // A max age of 0 makes loadPlaylist accept the file however old it is.
    intent.putExtra(EXTRA_MAX_AGE, 0L);
    return intent;
  }

  public Podcast33119_PlaylistManager() {
    super("Podcast33119_PlaylistManager");
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  private void broadcastPlaylistSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction(Podcast33119_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Carries the current status name so a receiver can tell which stage failed; null file name or
   * id extras are left out.
   */
  private void broadcastError(String fileName, String id) {
    Intent intent = new Intent();
    intent.setAction(Podcast33119_PlaylistManager.BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (id != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, id);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit writes synchronously on the worker thread, so a loadStatus call that follows sees the
   * new value.
   */
  private void saveStatus(String keyword, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(keyword, value.name());
        editor.commit();
      }
    }
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty name fails at once with ERROR_SAVING. The loader field is
   * replaced by one wrapping the playlist, and onDestroy skips cancelling it while the status is
   * SAVING.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    try {
      loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(fileName);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * Returns null for a stale, missing, unreadable, cancelled or failed load, with the reason in
   * status. Example: maxAge 86400000 and a file loaded 90000000 ms before now gives age > maxAge,
   * so STALE and null; a negative age, a load time in the future, is also STALE.
   */
  private Playlist loadPlaylist(String name, long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    try {
      // Time is taken before load so the load's own duration is not counted in the age.
      long currentTime = System.currentTimeMillis();
      loader.load(this, name);
      if (!loader.isCancelled() && !loader.hasFailed()) {
        long playlistAge = currentTime - loader.loadedAt;
        // If maxAge <= 0 no max age is specified, otherwise ...
        if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
          // If local file is older than max age, set STALE status.
          setStatus(PlaylistStatus.STALE);
        }
        else {
          playlist = loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The read playlist is also handed to AudioService's cache.
          AudioService.cachePlaylist(playlist);
        }
      }
    } catch (FileNotFoundException ex) {
      // FileNotFoundException is a subclass of IOException, so it must be caught first to get
      // NOT_FOUND instead of ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ex) {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Keeps the field and the stored preference in step; every status change goes through here.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus(STATUS_KEY, status);
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus loadStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_KEY)) {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status, so they report the last state written by any
   * instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = loadStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = loadStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper ctx) {
    PlaylistStatus status = loadStatus(ctx);
    return status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel a loader that is still working, unless it is saving.
    if (status != PlaylistStatus.SAVING
        && loader != null && (loader.isRunning() || loader.isPending())) {
      // The loader is stopped by setting its state directly, the expander by cancel().
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {

      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {

        // Set before the file name is checked so isLoadingOrExpanding is true for the whole
        // request.
        setStatus(PlaylistStatus.LOADING);

        String fileName = intent.getStringExtra(Podcast33119_PlaylistManager.EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(Podcast33119_PlaylistManager.EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLIS);
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

        // Checked after loading so a cancel that arrives mid-load gives CANCELLED_LOADING even if
        // a playlist was read; a cancelled expander left from an earlier request also counts.
        if (cancelled || (loader != null && (loader.isCancelled())) || (this.expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }

        if (playlist == null) {
          Intent broadcast = new Intent();
          broadcast.setAction(Podcast33119_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, fileName);
          broadcastManager.sendBroadcast(broadcast);
          return;
        }

        Intent broadcast = new Intent();
        broadcast.setAction(Podcast33119_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before the broadcast so receivers can call getCurrentPlaylist and get this
        // playlist.
        Podcast33119_PlaylistManager.currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        broadcastManager.sendBroadcast(broadcast);
        return;

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // Kept for the error broadcasts below, which report the source playlist's id.
        String id = playlist.playlistId;
        // Each id defaults to 0 when absent; callers need to supply all four string-array
        // resources.
        int filesResId = intent.getIntExtra(Podcast33119_PlaylistManager.EXTRA_FILES_RESID, 0);
        int titlesResId = intent.getIntExtra(Podcast33119_PlaylistManager.EXTRA_TITLES_RESID, 0);
        int descriptionsResId = intent.getIntExtra(Podcast33119_PlaylistManager.EXTRA_DESCRIPTIONS_RESID, 0);
        int trackTypesResId = intent.getIntExtra(Podcast33119_PlaylistManager.EXTRA_TRACK_TYPES_RESID, 0);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // An empty name disables saving; a null name passes this test, and savePlaylist then
        // reports ERROR_SAVING.
        boolean saveAfterExpand = !"".equals(fileName) && intent.getBooleanExtra(Podcast33119_PlaylistManager.EXTRA_SAVE_AFTER_EXPAND, false);

        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.playlistId);
          return;
        } else {
          Resources resources = getResources();
          if (resources != null) {
            // Only id and title go to the constructor; the remaining details are copied field by
            // field below.
            expander = new Playlist.PlaylistExpander(
                playlist.playlistId,
                playlist.title);

            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);

            // Copy the current playlist's details into the expander.
            expander.author = playlist.author;
            expander.imageUri = playlist.imageUri;
            expander.description = playlist.description;
            expander.language = playlist.language;
            expander.activityClassName = playlist.activityClassName;

            // The four arrays are passed together as the track files, titles, descriptions and
            // types.
            expandedPlaylist = expander.addTracks(
                files, titles, descriptions, trackTypes).build();
          }
        }
        // A cancel that arrived while tracks were being added wins over a built result.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
          return;
        }
        if (expandedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        } else {
          // AudioService and currentPlaylist are updated before any save, so the EXPANDED
          // broadcast always precedes SAVED or the save error, and the status ends as SAVED or
          // ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.replacePlaylist(expandedPlaylist);
          Intent broadcast = new Intent();
          broadcast.setAction(Podcast33119_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          Podcast33119_PlaylistManager.currentPlaylist = expandedPlaylist;
          broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
          broadcastManager.sendBroadcast(broadcast);
          if (saveAfterExpand) {
            savePlaylist(expandedPlaylist, fileName);
          }
        }
        return;

      } else if (ACTION_SAVE.equals(action)) {
        // With no current playlist, savePlaylist turns this into ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        return;

      } else if (ACTION_CANCEL.equals(action)) {
        // All cancel work has already been done in onStartCommand, before this intent was queued.
        return;
      }

    }

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
