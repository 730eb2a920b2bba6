package quran.tilawatequran.YusufKalo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService: onHandleIntent handles one intent at a time on a worker thread, while
 * onStartCommand runs on the main thread. That is why the fields read by both are volatile. The
 * status is also stored in preferences so the static getters can read it from other components.
 */
public class Audio358368_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "quran.tilawatequran.YusufKalo.Audio358368.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "quran.tilawatequran.YusufKalo.Audio358368.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "quran.tilawatequran.YusufKalo.Audio358368.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "quran.tilawatequran.YusufKalo.Audio358368.PlaylistManager.action.CANCEL";

	/** Name of the preferences file holding the playlist status. */
	private static final String PREFS_NAME = "quran.tilawatequran.YusufKalo.Audio358368.PlaylistManager";

	/** The filename to load the playlist from. The value is a String. */
	private static final String EXTRA_FILENAME = "quran.tilawatequran.YusufKalo.PlaylistManager.extra.FILENAME";

	/** The status of this playlist in the process of handling. */
	private static final String EXTRA_STATUS = "quran.tilawatequran.YusufKalo.PlaylistManager.extra.STATUS";

	/** The ID of this loaded playlist. The value is a String. */
	private static final String EXTRA_PLAYLIST_ID = "quran.tilawatequran.YusufKalo.PlaylistManager.extra.PLAYLIST_ID";

	/** The maximum number of milliseconds that are allowed to have elapsed since the playlist
	 *  was saved. If the playlist is older, it is not loaded. A value of 0 or less means no limit. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "quran.tilawatequran.YusufKalo.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Whether to save the playlist after expanding it. The value is a boolean. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "quran.tilawatequran.YusufKalo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** The ID of the string array resource that holds the URLs. The value is an integer. */
	private static final String EXTRA_FILES_RES_ID = "quran.tilawatequran.YusufKalo.PlaylistManager.extra.FILES_RES_ID";

	/** The ID of the string array resource that holds the track titles. The value is an integer. */
	private static final String EXTRA_TITLES_RES_ID = "quran.tilawatequran.YusufKalo.PlaylistManager.extra.TITLES_RES_ID";

	/** The ID of the string array resource that holds the descriptions. The value is an integer. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "quran.tilawatequran.YusufKalo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** The ID of the string array resource that holds the track types. The value is an integer. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "quran.tilawatequran.YusufKalo.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Static, so it is shared across the process. LOAD and EXPAND set it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only in onStartCommand and never cleared here, so once it is set, every later LOAD or
	 * EXPAND in this instance reports a cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Empty constructor. */
	public Audio358368_PlaylistManager() {
		super("Audio358368_PlaylistManager");
	}

	/**
	 * Create an intent to load a playlist without an age limit.
	 *
	 * @param context The context of the caller.
	 * @return The intent to start this service.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio358368_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// 0 means no age limit. Without this extra, onHandleIntent uses one day, 86400000 ms = 24
		// * 60 * 60 * 1000.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * @return The prefix that the Intent actions of this service start with.
	 */
	public static String getPrefix() {
		// Must stay equal to the start of the ACTION_ constants and the broadcast actions built
		// from it.
		return "quran.tilawatequran.YusufKalo.Audio358368.PlaylistManager.";
	}

	/**
	 * Load a playlist from a file, unless it is older than the given maximum age.
	 *
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		this.playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		try {
			final long loadTimestamp = System.currentTimeMillis();
			this.playlistLoader.load(this, filename);
			// The loader is read only if it has finished both loading and saving. Otherwise
			// the method returns null and the status stays LOADING.
			if (!this.playlistLoader.isLoading() && !this.playlistLoader.isSaving()) {
				final long ageMilliseconds = loadTimestamp - this.playlistLoader.loadedAt;
				// A negative age, where the saved time is later than now, counts as stale
				// unless there is no limit. Example: a limit of 86400000 with an age of
				// 90000000 gives STALE.
				if ((maxAgeMillisecs <= 0) || ((ageMilliseconds >= 0) && (ageMilliseconds <= maxAgeMillisecs))) {
					playlist = this.playlistLoader.readPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.cachePlaylist(playlist);
				} else
					this.setStatus(PlaylistStatus.STALE);
			}
		} catch (final FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ioe) {
			ioe.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Get the status of the current playlist, which is one of the values from
	 * the PlaylistStatus enumeration.
	 *
	 * @param contextWrapper The context used to obtain the preferences.
	 * @return The status of the current playlist.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			// Enum.valueOf throws IllegalArgumentException if the stored text is not a constant
			// name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Indicate that the playlist has been successfully saved.
	 */
	private void broadcastSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name travels with the broadcast, so setStatus must run before this is called.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Save a status of the playlist management to preferences.
	 */
	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				edit.commit();
			}
		}
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio358368_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(final Playlist preferredPlaylist, final String filename) {

		// A null playlist or a null or empty filename fails before any loader is created.
		if ((preferredPlaylist == null) || (filename == null) || ("".equals(filename))) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(preferredPlaylist);
			try {
				this.playlistLoader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field serves this instance; the preference serves the static queries.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.saveStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Indicate whether there is an expansion in progress for the current playlist.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicate whether the current playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicate whether the current playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is not marked cancelled on destroy.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.playlistLoader != null) && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((this.playlistExpander != null) && (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
			this.playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Reports a cancellation if the flag is set, the loader is still loading, or
					// the expander was cancelled.
					if (this.cancelled || ((this.playlistLoader != null) && this.playlistLoader.isLoading() || ((this.playlistExpander != null) && this.playlistExpander.isCancelled()))) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						// Stale, missing, failed and unfinished loads all arrive here. The status
						// name lets receivers tell them apart.
						if (loadedPlaylist == null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(broadcastIntent);
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = getCurrentPlaylist();
				String playlistId = null;
				if (sourcePlaylist != null) {
					Playlist destinationPlaylist = null;
					playlistId = sourcePlaylist.playlistId;
					// A missing extra gives id 0, and Resources.getStringArray throws
					// NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					final boolean writeBackAfterExpand = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylist.playlistId);
						return;
					} else {
						final Resources resources = this.getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.title);
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descs = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.playlistExpander.source = sourcePlaylist.sourceKey;
							this.playlistExpander.description = sourcePlaylist.description;
							this.playlistExpander.folder = sourcePlaylist.folder;
							this.playlistExpander.activityClassName = sourcePlaylist.activityClassName;
							this.playlistExpander.extraInfo = sourcePlaylist.extraInfo;
							destinationPlaylist = this.playlistExpander.addTracks(files, titles, descs, trackTypes).build();
						}
					}
					// A cancellation during expand is detected only after expand returns.
					if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						if (destinationPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							AudioService.replacePlaylist(destinationPlaylist);
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = destinationPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, destinationPlaylist.playlistId);
							this.broadcaster.sendBroadcast(broadcastIntent);
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							if (writeBackAfterExpand)
								this.savePlaylist(destinationPlaylist, filename);
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				} else {
					// Without a current playlist the error broadcast carries neither a filename
					// nor a playlist id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist preferredPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(preferredPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Handle a cancel request as soon as it arrives, before queued intents are processed.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread while onHandleIntent may be busy. The flags set here
			// are what the worker checks after its load or expand. stopSelf also leads to
			// onDestroy.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null)
					this.playlistExpander.cancel();
				this.stopSelf();
			}
		}
		// The cancel intent is still passed to super, so it is queued and later reaches the empty
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
