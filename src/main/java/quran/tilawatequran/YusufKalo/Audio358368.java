/*
 * An Android screen that lists one playlist's audio tracks above a bar of play, pause, previous,
 * next, seek, shuffle and repeat controls. In onStart it binds to AudioService for playback and to
 * AudioCacheService for cached files, and it registers three local broadcast receivers; onStop
 * undoes all of these. The playlist is either built directly from string-array resources or loaded
 * and expanded by the Audio358368_PlaylistManager service, which hands the result back through its
 * static current playlist and a broadcast. The activity and the service each hold a playlist, and
 * most calls first check whether the two are the same list before acting on playback. A long-press
 * menu on a track can set it as ringtone, notification or alarm sound, share it, show a track-info
 * dialog, or start, cancel or delete a cached download; the shuffle and repeat modes are kept in
 * shared preferences.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control buttons and as both adapter callbacks; refreshAdapter
 * passes this activity three times to the PlaylistAdapter constructor.
 */
public class Audio358368 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackLongClickListener {

    private static boolean sEnabled = true;
    // Decides whether the parent activity can be reached
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Builds the string "audio_event" by lower-casing "Audio" and appending "_event".
     */
    private static String getEventName() {
	    return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Created with the activity, so it posts to the thread that built the activity; the metadata
	 * callbacks use it to show and remove dialogs 2 and 3.
	 */
	private final Handler handler = new Handler();

	/**
	 * -1 means not looked up yet; onCreate fills it from AppInfo, and the share fallback text uses
	 * it to get the app name.
	 */
	int appNameRes = -1;
	/**
	 * The list shown in the recycler. It can be a different object from the service's list, and
	 * isSameAs checks decide whether the controls drive the service or only move this list's own
	 * index.
	 */
	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track resources must be expanded by the playlist manager rather than built in
	 * place. It is saved in the bundle and gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no autoPlayTrack is set, the service connection or refreshAdapter starts track
	 * 0 and then clears the flag.
	 */
	private boolean pendingRefresh;
	/**
	 * The last title text that was set, kept even when the title view is missing, so it can be
	 * saved in the bundle and compared against the no_track string.
	 */
	private String statusText;
	/**
	 * The fields from here through trackInfoDescription feed dialog 2 in onPrepareDialog. They are
	 * saved and restored through the bundle so the dialog can be refilled after the activity is
	 * recreated.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The metadata fetch now running for dialog 3. Cancelling dialog 3 or destroying the activity
	 * cancels it; showTrackInfo and resetTrackInfoState clear it.
	 */
	MetadataTask metadataTask;
	/**
	 * The track whose info is being fetched. It is saved as the "GettingTrackInfo" parcelable, and
	 * when present on restore, onCreate treats the info dialog as being restored.
	 */
	AudioItem pendingItem;
	/**
	 * hasNewHtml returns false for a uri equal to this value, and case 3 of onPrepareDialog then
	 * posts TrackInfoDisplayTask instead of starting a MetadataLoadTask. volatile makes a write
	 * from any thread visible to the next read.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated once in onCreateDialog(2). onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll offset from it.
	 */
	private View trackInfoView;

	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * A track index taken from the "AutoPlayTrack" intent extra. -1 means none; the first of the
	 * service connection or refreshAdapter that can use it plays the track and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The display rotation read in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in the next onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Records a request to show the refresh spinner that came before the menu item existed;
	 * onCreateOptionsMenu applies it, and it is saved in the bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist
	 * needs expanding.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * These two carry a ringtone-type request through the write-settings screen and the storage
	 * permission prompt. -1 means nothing is pending, and every path that ends a request puts both
	 * back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Each PRIVATE_ code equals its PERMISSION_ code. requestPermissions receives the PRIVATE_
	 * value, and onRequestPermissionsResult switches on the PERMISSION_ values, so changing one
	 * value without its pair breaks the routing of the result.
	 */
	private static final int PRIVATE_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PRIVATE_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PRIVATE_REQUEST_ALARM_SOUND = 3;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

	/**
	 * Taken from the binder in playbackConnection. It is still set after a disconnect and becomes
	 * null only in onDestroy.
	 */
	private AudioService audioService;
    private boolean serviceBound = false;
    private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private int toolbarColor;
	/**
	 * The accent and tint used before applyThemeColor replaces them; applyThemeColor keeps this
	 * accent when neither a color nor a toolbar theme is available.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;

    /**
     * True from the moment a playback bind is issued. This stops onStart from binding twice, and
     * it lets onStop unbind a connection that has not arrived yet.
     */
    private boolean bindRequested = false;
    private boolean cacheBound = false;
    /**
     * Bound in onStart and cleared in onStop. When it is null, the download and delete menu
     * actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private StatusListener cacheListener;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Reused by showToast, so a new message replaces the text of the shown toast instead of
	 * queueing another one.
	 */
	private Toast toast = null;

	/**
	 * These flags decide which context-menu entries and share actions are offered; all start as
	 * true.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service comes from the binder's serviceRef, and the result is checked for null
			// below before the playlist code uses it.
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist sync below, so the controls first reflect whatever the
			// service is doing right now.
			updatePlayerUi();

			if (audioService != null) {
				// When the service is paused on this activity's list, the time label starts
				// blinking again, as it does after a Paused broadcast.
				if (isPlaylistActive()) {
					AudioService.State state = audioService.getState();
					if (state == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			// If the service already holds the same list, the activity adopts the service's
			// instance, so both sides share one current index. If the service holds no list or an
			// empty one, it is given this list. A service holding a different non-empty list is
			// left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setActive(true);
				}

				// A requested autoplay track takes precedence over pendingRefresh; both flags are
				// cleared so the track starts only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Refreshed here because getShuffleMode and getRepeatMode can fall back to the
			// service's values once it is bound.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
	        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
	        serviceBound = false;
		}
	};

	/**
	 * Brings the cache entries for this playlist into line with the files on disk and with the
	 * player state, off the main thread. The result is whether any entry changed, and
	 * onPostExecute then refreshes the list rows. Cancellation is checked before each track.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		Audio358368 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// The activity's fields are read directly from the background thread; the caller sets
			// activity before execute().
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				final AudioCacheService cacheService = activity.cacheService;
				// A file counts as available only while online. So when offline, pinned entries
				// are unpinned and unpinned DOWNLOADED entries are reset to NONE.
				final boolean connected = NetworkUtils.isOnline();

				if (activity.audioService != null) {

					// Whether the service holds this playlist
					final boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// When the service holds another list, the item compared against is
					// AudioItem.empty(), and the current flag below is used only together with
					// playlistActive.
					final AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int total = activity.playlist.size();
					for (int index = 0; index < total; index++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem trackItem = activity.playlist.getItem(index);
						if (trackItem != null) {
							final String key = trackItem.uri;
							final boolean current = trackItem.isSameAs(currentItem);
							// Example: a pinned entry whose file is gone gets unpinned; an
							// unpinned DOWNLOADED entry with its file present gets pinned, and
							// without the file it is reset to NONE. Each of these sets changed.
							if (cacheService.isCached(key)) {
								final CacheItem cacheItem = cacheService.getItem(key);
								if (cacheItem.pinned) {
									final boolean isFileAvailable = connected && activity.isCachedFile(cacheItem.fileName);
									if (!isFileAvailable) {
										cacheService.setPinned(key, false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
										final boolean isFileAvailable = connected && activity.isCachedFile(cacheItem.fileName);
										if (isFileAvailable) {
											cacheService.setPinned(key, true);
										} else {
											cacheService.setStatus(key, CacheItem.CacheItemStatus.NONE);
										}
										changed = true;
									}
								}
								final CacheItem.CacheItemStatus status = cacheItem.status;

								// Queued entries are started while the device is connected.
								// Live streams and non-downloadable items are never downloaded.
								if (connected && status == CacheItem.CacheItemStatus.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
										cacheService.startDownloadIfNeeded(trackItem.uri, false);
									}
								} else if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) {
									// A PLAYING or STREAMING mark on a track that is not the
									// service's current track of this list is stale, so it is set
									// to STOPPED.
									if (!playlistActive || !current) {
										cacheService.setStatus(key, CacheItem.CacheItemStatus.STOPPED);

										changed = true;
									}
								}
							}

							// Mark the current track with the player's state
							if (playlistActive && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService.setStatus(key, CacheItem.CacheItemStatus.STREAMING);
									} else {
										cacheService.setStatus(key, CacheItem.CacheItemStatus.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									cacheService.setStatus(key, CacheItem.CacheItemStatus.PAUSED);
									changed = true;
								}
							}
						}
					}

				} else {
					// Without a bound player, only the pin and downloaded checks run; no queued
					// downloads are started and no play states are marked.
					final int total = activity.playlist.size();
					for (int index = 0; index < total; index++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem trackItem = activity.playlist.getItem(index);
						if (trackItem != null) {
							final String key = trackItem.uri;
							if (cacheService.isCached(key)) {
								final CacheItem cacheItem = cacheService.getItem(key);
								if (cacheItem.pinned) {
									final boolean isFileAvailable = connected && activity.isCachedFile(cacheItem.fileName);
									if (!isFileAvailable) {
										cacheService.setPinned(key, false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
										final boolean isFileAvailable = connected && activity.isCachedFile(cacheItem.fileName);
										if (isFileAvailable) {
											cacheService.setPinned(key, true);
										} else {
											cacheService.setStatus(key, CacheItem.CacheItemStatus.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// Autoboxed to Boolean; onPostExecute unboxes it.
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A task that onStop cancelled skips the adapter refresh.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private PlaylistCacheTask cacheTask;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheBound = true;
			// The current cache file is set before this activity's own cache file is merged into
			// it.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio358368_cache.dat");
			// A fresh pass runs on every connection. onStop cancels it.
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Audio358368.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Only the flags are cleared here; cacheService itself is set to null in onStop.
			cacheListener = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	private boolean blinkOn = false;

	/**
	 * Each run flips the time label between visible and invisible using blinkOn. Paused states
	 * start the blinker, and stopBlinking ends it.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Leaves the time label visible after stopping. When the label has not been found yet, the
	 * blinker is left running.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Refreshes the seek bar and time label, then schedules itself 1000 ms later while the service
	 * is playing; it stops rescheduling once playback stops. A position of -1 shows "0:00", and
	 * setProgress clamps the -1 to the bar's minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}

			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatMillis(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Turns a RingtoneManager type constant into its label for toasts. Any type other than the
	 * three cases throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * The view is found lazily. playTrack and onStop set trackTitleView to null so the next call
	 * looks it up again. statusText is stored even when no view exists.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
			totalTimeView.setText(s);
        }
	}

	/**
	 * The checks run in this order: storage mounted, playlist present, valid index, not a live
	 * stream, and telephony present for ringtones. The work itself is then handed to
	 * SetRingtoneService with the item, the playlist folder and the type. An index of -1 fails
	 * isValidIndex and shows the could-not-get-item toast.
	 */
	private void setRingtoneFor(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.source.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone type needs a phone; notification and alarm sounds still go through on
		// devices without telephony.
		if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		setRingtoneIntent.putExtra("quran.tilawatequran.YusufKalo.SetRingtoneService.AUDIO_ITEM", item);
		setRingtoneIntent.putExtra("quran.tilawatequran.YusufKalo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtoneIntent.putExtra("quran.tilawatequran.YusufKalo.SetRingtoneService.RINGTONE_TYPE", type);
		startService(setRingtoneIntent);
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
	 * not having it.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Saves the request and asks the user first. OK opens the system write-settings screen for
	 * this package with request code 50, and onActivityResult then continues with the storage
	 * permission step. Cancel, back or any other button clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int track) {
		pendingRequestCode = requestCode;
		pendingPermissionTrack = track;

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingPermissionTrack = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:quran.tilawatequran.YusufKalo"));
						startActivityForResult(settingsIntent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * With storage already granted, the ringtone type is set at once and the pending state is
	 * cleared. Otherwise it shows a rationale dialog or asks directly, and
	 * onRequestPermissionsResult finishes the request using the saved track.
	 */
	private void requestStoragePermissionAndSet(final int requestCode, final int track) {
		pendingRequestCode = requestCode;
		pendingPermissionTrack = track;

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPermissionTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the saved pendingRequestCode, which holds the same value as
								// requestCode at this point.
								ActivityCompat.requestPermissions(Audio358368.this, new String[]{permission}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingPermissionTrack = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
			}
		} else {
			switch (requestCode) {
				case PRIVATE_REQUEST_RINGTONE:
					setRingtoneFor(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case PRIVATE_REQUEST_NOTIFICATION_SOUND:
					setRingtoneFor(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PRIVATE_REQUEST_ALARM_SOUND:
					setRingtoneFor(track, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back and outside taps.
	 */
	private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The track index is not part of the permission result, so it comes from
	 * pendingPermissionTrack. A denied or empty result does nothing, and the pending state is
	 * cleared on every path, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionTrack = -1;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before API 23 (M) no special permission is needed to write system settings, so the method
	 * returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. The settings screen's result code
	 * is ignored and the permission is checked again instead; when it is still missing, the
	 * pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingPermissionTrack);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the playlist manager to load the saved JSON file if it is no older than
	 * maxAgeMilliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * second triggers expandPlaylist. Example: 24*60*60*1000 = 86,400,000 ms, a one-day limit.
	 */
	private void refreshPlaylist(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("quran.tilawatequran.YusufKalo.Audio358368.PlaylistManager.action.LOAD",
				null, this, Audio358368_PlaylistManager.class);
		loadIntent.putExtra("quran.tilawatequran.YusufKalo.PlaylistManager.extra.FILENAME", "Audio358368_playlist.json");
		loadIntent.putExtra("quran.tilawatequran.YusufKalo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Builds a playlist from the expander's folder, type, modes and activity class, and publishes
	 * it as the manager's current playlist before the EXPAND request, so the service expands into
	 * it. The four resource arrays list the tracks, and the result is saved to the JSON file after
	 * expanding.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("quran.tilawatequran.YusufKalo.Audio358368.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio358368_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio358368/playlist_0";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();

		Audio358368_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("quran.tilawatequran.YusufKalo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio358368_track_files);
		expandIntent.putExtra("quran.tilawatequran.YusufKalo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio358368_track_titles);
		expandIntent.putExtra("quran.tilawatequran.YusufKalo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio358368_track_descriptions);
		expandIntent.putExtra("quran.tilawatequran.YusufKalo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio358368_track_types);
		expandIntent.putExtra("quran.tilawatequran.YusufKalo.PlaylistManager.extra.FILENAME", "Audio358368_playlist.json");
		expandIntent.putExtra("quran.tilawatequran.YusufKalo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop hides
		// it.
		showRefreshAction();
	}

	// Shows the refresh progress now, or once the menu item exists
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears a deferred request, so a menu built later will not start the spinner.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	@Override
	public final void onTrackClick(int index) {
		// A negative index from the adapter is ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the list's current index even when nothing can be played yet. Playback needs both an
	 * adapter item and a bound service; the recycler view must exist, because getAdapter is called
	 * on it without a check.
	 */
	private void playTrack(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(i);
		}
		// The service is given this list before the play intent, so TRACK_INDEX refers to this
		// list. startService keeps the service running apart from the binding.
		if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setActive(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("quran.tilawatequran.YusufKalo.extra.TRACK_INDEX", i);
			startService(playIntent);
			// Forces setTrackTitle to look up the title view again.
			trackTitleView = null;
			// When not yet bound, the same play intent is used for binding; once connected,
			// onServiceConnected updates the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
            }
		}
	}

	/**
	 * The menu item id carries the track index and the group id names the action (6 info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected reads both back. The
	 * ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// When showingTrackInfo is false, the dialog is left as it was.
				if (!showingTrackInfo) {
					break;
				}
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty or null title shows the track_has_no_title string.
						titleText.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
					}
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// The artist, album, year, trackInfoShoutcast and description sections each
					// show their heading, rule and text together only when the text is non-empty;
					// otherwise all three are GONE.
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
					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
							// The scroll is posted so it runs after the new text is laid out.
							// trackInfoScrollY is 0 for a new dialog, or the offset restored from
							// the bundle.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
				break;
			// Three paths: a live stream whose uri differs from lastBadHtml starts a
			// MetadataLoadTask; a live stream matching it posts TrackInfoDisplayTask; any other
			// track starts an asset or stream metadata task with a TrackInfoHandler.
			case 3:
				final AudioItem trackItem = pendingItem;
				if (trackItem != null) {
					if (trackItem.source.isLiveStream()) {
						if (hasNewHtml(trackItem.uri)) {
							this.pendingItem = trackItem;
							MetadataLoadTask loadTask = new MetadataLoadTask(new PlaylistLoadHandler(this, trackItem));
							metadataTask = loadTask;
							loadTask.execute(new String[]{trackItem.uri});
						} else {
							handler.post(new TrackInfoDisplayTask(this, trackItem));
						}
					} else {
						this.pendingItem = trackItem;
						final TrackInfoCallback listener = new TrackInfoHandler(this, trackItem);
						// Asset paths are prefixed with the playlist folder when one is set.
						// Example: folder "Audio358368/playlist_0" and uri "track.mp3" open
						// "Audio358368/playlist_0/track.mp3".
						if (trackItem.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							metadataTask = assetTask;
							try {
								String filename = trackItem.uri;
								if (playlist.folder != null && !"".equals(playlist.folder)) {
									filename = playlist.folder + "/" + filename;
								}
								AssetFileDescriptor descriptor = getAssets().openFd(filename);
								assetTask.execute(new AssetFileDescriptor[]{descriptor});
							} catch(IOException exc) {
								exc.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								handler.post(new TrackInfoErrorTask(this));
							}

						} else {
							StreamMetadataTask streamTask = new StreamMetadataTask(listener);
							metadataTask = streamTask;
							streamTask.execute(new String[]{trackItem.uri});
						}
					}
				} else {
					// With no pending item there is nothing to fetch, so removing dialog 3 is
					// posted to run after onPrepareDialog returns.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu; -1 is left to the
        // superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        	// Each sound type first needs write-settings access, and after that the storage
        	// permission. Both steps keep the request code and index in the pending fields.
        	case 1:
        		if (ringtoneAllowed) {
		            if (canWriteSettings()) {
			            requestStoragePermissionAndSet(PRIVATE_REQUEST_RINGTONE, index);
		            } else {
			            requestWriteSettingsPermission(PRIVATE_REQUEST_RINGTONE, index);
		            }
        		}
	            break;
        	case 2:
        		if (notificationAllowed) {
		            if (canWriteSettings()) {
			            requestStoragePermissionAndSet(PRIVATE_REQUEST_NOTIFICATION_SOUND, index);
		            } else {
			            requestWriteSettingsPermission(PRIVATE_REQUEST_NOTIFICATION_SOUND, index);
		            }
        		}
	            break;
        	case 3:
                if (alarmAllowed) {
	                if (canWriteSettings()) {
		                requestStoragePermissionAndSet(PRIVATE_REQUEST_ALARM_SOUND, index);
	                } else {
		                requestWriteSettingsPermission(PRIVATE_REQUEST_ALARM_SOUND, index);
	                }
                }
                break;
            // The share text comes from the selected track; an empty result falls back to
            // "listening to" plus the app name.
            case 4: {
            	if (shareAllowed) {
		            Intent shareIntent = null;
		            if (playlist != null) {
			            final AudioItem playItem = playlist.getItem(index);
			            if (playItem != null) {
				            String subjectText = buildNowPlayingText(playItem);
				            if (subjectText.length() == 0) {
					            subjectText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
				            }
				            shareIntent = new Intent(Intent.ACTION_SEND);
				            shareIntent.setType("text/plain");
				            shareIntent.putExtra(Intent.EXTRA_TEXT, subjectText);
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
            }
            case 6:
	            if (playlist != null) {
		            final AudioItem trackItem = playlist.getItem(index);
		            if (trackItem != null) {
			            // Dialog 3 shows progress, and its onPrepareDialog step starts the fetch
			            // for pendingItem.
			            pendingItem = trackItem;
			            showDialog(3);
		            }
	            }
            	break;
	        // Group 12 downloads without autoplay. With the cache service bound it is called
	        // directly; otherwise a DOWNLOAD intent starts the service. Live streams and
	        // non-downloadable items are skipped.
	        case 12:
		        if (playlist != null) {
			        final AudioItem trackItem = playlist.getItem(index);
			        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
				        if (cacheService != null) {
					        cacheService.startDownloadIfNeeded(trackItem.uri, false);
				        } else {
					        final Intent cacheIntent = new Intent("quran.tilawatequran.YusufKalo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					        cacheIntent.putExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI", trackItem.uri);
					        cacheIntent.putExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY", false);
					        startService(cacheIntent);
				        }
			        }
		        }
		        break;
	        // Cancelling a download needs the bound cache service; nothing is sent when it is
	        // unbound.
	        case 13:
		        if (playlist != null && cacheService != null) {
			        final AudioItem trackItem = playlist.getItem(index);
			        if (trackItem != null) {
				        cacheService.cancelDownload(trackItem.uri);
			        }
		        }
		        break;
	        // Deletes the cached file, either directly or through a DELETE intent when the cache
	        // service is not bound.
	        case 19:
		        if (playlist != null) {
			        final AudioItem trackItem = playlist.getItem(index);
			        if (trackItem != null) {
				        if (cacheService == null) {
					        final Intent removeIntent = new Intent("quran.tilawatequran.YusufKalo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					        removeIntent.putExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI", trackItem.uri);
					        startService(removeIntent);
				        } else {
					        cacheService.deleteFile(trackItem.uri);
				        }
			        }
		        }
		        break;
            // Downloads the track and then plays it. The PLAY intent for AudioService, which
            // carries the index, the playlist id, the manager prefix, the title and a
            // PendingIntent that reloads the playlist file, is wrapped in a PendingIntent that the
            // cache fires when the download is done. Two separate RequestCodes.next() values keep
            // the two PendingIntents from matching each other.
            case 11:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                        final int pendingIntentRequestCode = RequestCodes.next();
                        Playlist trackPlaylist = playlist;
                        String trackTitle = trackItem.title;
                        Intent playIntent = new Intent("quran.tilawatequran.YusufKalo.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("quran.tilawatequran.YusufKalo.extra.TRACK_INDEX", index);
                        playIntent.putExtra("quran.tilawatequran.YusufKalo.extra.PLAYER_TYPE", 0);
                        if (trackPlaylist != null) {
                            playIntent.putExtra("quran.tilawatequran.YusufKalo.extra.PLAYLIST_ID", trackPlaylist.playlistId);
                        }
                        playIntent.putExtra("quran.tilawatequran.YusufKalo.extra.PLAYLIST_MANAGER_PREFIX", Audio358368_PlaylistManager.getPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("quran.tilawatequran.YusufKalo.extra.TITLE", trackTitle);
                        }

					    Intent loadIntent  = Audio358368_PlaylistManager.createLoadIntent(this, "Audio358368_playlist.json");
					    playIntent.putExtra("quran.tilawatequran.YusufKalo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
	                        if (cacheService != null) {
		                        cacheService.startDownload(trackItem.uri, false, true, pendingIntent);
	                        } else {
		                        final Intent cacheIntent = new Intent("quran.tilawatequran.YusufKalo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                        cacheIntent.putExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI", trackItem.uri);
		                        cacheIntent.putExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY", true);
		                        cacheIntent.putExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY_INTENT", pendingIntent);
		                        startService(cacheIntent);
	                        }
	                        getEventName();
	                        getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
	        // Pause and stop (17) act only when the service holds this list and the chosen row is
	        // its current track.
	        case 16:
		        if (audioService != null && playlist != null
				        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
			        audioService.playerType = 0;
			        audioService.setActive(true);
			        Intent intent = new Intent(audioService.getPauseAction(), null, this,
					        audioService.getClass());
			        startService(intent);
		        }
		        break;
            case 17:
		        if (audioService != null && playlist != null
				        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
			        audioService.playerType = 0;
			        audioService.setActive(true);
			        Intent intent = new Intent(audioService.getStopAction(), null, this,
					        audioService.getClass());
			        startService(intent);
		        }
		        break;
	        // Group 18 restarts a track. The current track seeks to 0 and its saved progress is
	        // reset; any other track only has its saved progress reset, and only when the cache
	        // service is bound.
	        case 18:
		        if (audioService != null && playlist != null) {
			        boolean handled = false;
			        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				        audioService.playerType = 0;
				        audioService.setActive(true);

				        audioService.seekTo(0);
				        if (cacheService != null) {
					        cacheService.setProgress(playlist.getTrackUri(index), 0);
				        }
				        handled = true;
			        } else if (cacheService != null) {
				        cacheService.setProgress(playlist.getTrackUri(index), 0);
				        handled = true;
			        }

					if (handled) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
		        }
		        break;
            default:
                return super.onContextItemSelected(item);
        }

	    return true;
    }

	/**
	 * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)", and a remote item then
	 * adds " " plus its uri. Without a title the uri is used. The result is always wrapped in the
	 * listening_to string, so it can hold that template's text even when nowPlaying is empty.
	 */
	private String buildNowPlayingText(AudioItem playItem) {
		String nowPlaying = "";
		if (playItem != null) {
			if (playItem.title != null && playItem.title.length() > 0) {
				nowPlaying = playItem.title;
				final String trackArtist = playItem.artist;
				final String trackAlbum = playItem.album;
				final String trackYear = playItem.year;
				final boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				final boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				final boolean hasYear = trackYear != null && trackYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += trackArtist;
						if (hasAlbum) {
							nowPlaying += ", " + trackAlbum;
						}
						if (hasYear) {
							nowPlaying += ", " + trackYear;
						}
					} else if (hasAlbum) {
						nowPlaying += trackAlbum;
						if (hasYear) {
							nowPlaying += ", " + trackYear;
						}
					} else if (hasYear) {
						nowPlaying += trackYear;
					}
					nowPlaying += ")";
				}
				if (playItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += playItem.uri;
				}
			} else {
				final String uri = playItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = playItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	private void updatePlayerUi() {
		// The seek bar is looked up on every call; onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With no service, or a service on another list, the controls are reset to "0:00" and
			// no_track, and the rows are refreshed so no row is marked as playing.
			if (audioService == null || !isPlaylistActive()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The service's now-playing text replaces the title only when no title is
					// shown or it reads no_track, so a title set from a broadcast is kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					setTotalTime((total != -1) ? TimeFormatter.formatMillis(total)
							: "0:00");

					// Starts the once-a-second progress loop when playback is running.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A user drag seeks the service only while it plays this list, but the time label
				// follows the thumb either way. Changes made by code (fromUser false) are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {

								if (isPlaylistActive()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.formatMillis(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The service counts as playing this screen's list when its playlist isSameAs this one; no
	 * service or no list gives false.
	 */
	private boolean isPlaylistActive() {
		if (audioService == null || playlist == null) {
			return false;
		}
		return playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Shows exactly one of play or pause. Playing counts only when the service is on this list.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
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

	/**
	 * The playlist is published through the manager's static setter before SAVE is sent, so the
	 * service writes this list to the JSON file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("quran.tilawatequran.YusufKalo.Audio358368.PlaylistManager.action.SAVE",
				null, this, Audio358368_PlaylistManager.class);
		saveIntent.putExtra(
				"quran.tilawatequran.YusufKalo.PlaylistManager.extra.FILENAME",
				"Audio358368_playlist.json");

		Audio358368_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Defaults to OFF when nothing is stored. valueOf throws IllegalArgumentException for text
	 * that names no RepeatMode, and null is returned only when no preferences object is available.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(modeText);
		}
		return null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(modeText);
		}
		return null;
	}

	/**
	 * A named preferences file for modes, kept apart from the activity's own getPreferences file
	 * that holds the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("quran.tilawatequran.YusufKalo.AudioActivity", MODE_PRIVATE);
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Besides the first fully visible row, it stores the playlist's playback state and current
	 * index. commit() writes synchronously before onPause returns.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			// RecyclerView.NO_POSITION means no row is fully visible, and 0 is stored in that case.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}

	}

	/**
	 * A stored preference wins. The playlist, then the service, then OFF are used only when no
	 * preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			// Broadcasts from a service that plays another list are ignored entirely.
			if (!isPlaylistActive()) {
				return;
			}
			if ("quran.tilawatequran.YusufKalo.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.State stateChange;
                String stateString = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.STATE");
                intent.getIntExtra("quran.tilawatequran.YusufKalo.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant, because valueOf throws
                // on a null or unknown name.
                stateChange = AudioService.State.valueOf(stateString);
                switch (stateChange) {
                    case Preparing:
		                if (audioService != null) {
			                setTrackTitle(audioService.getNowPlayingText());
		                }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                        	seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused leaves the position shown and blinks the time label until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
				// Every state change redraws the rows so the current track's marker matches the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("quran.tilawatequran.YusufKalo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("quran.tilawatequran.YusufKalo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
            } else if ("quran.tilawatequran.YusufKalo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, any other text is
                // blanked unless the title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
	                nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
	                }
                }
                setTrackTitle(nowPlaying);

            } else if ("quran.tilawatequran.YusufKalo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("quran.tilawatequran.YusufKalo.broadcast.ERROR".equals(action)) {
	            String message = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.ERROR_MESSAGE");
	            if (message != null) {
		            setTrackTitle(message);
	            }
            }
        }
    }

	// Passes the new playlist to the service when it is the same list, keeping the service's current track
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				// equals compares against the field playlist, which both callers set to
				// newPlaylist before calling here.
				if (!currentPlaylist.equals(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// When the service's index no longer points at its current item, the item is
					// looked up in the new list, first by item and then by uri. Example: the
					// service is at index 4 but the item now sits at index 2, so indexOf returns 2
					// and that index is set on the new list.
					int currentTrack = currentPlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}

					// An index that is not found (-1) or out of range leaves the new list's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// The new list takes the player's state whenever the service already has a
				// playlist.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("quran.tilawatequran.YusufKalo.Audio358368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// serviceTakesList is computed before the playlist field is replaced, so it compares the
				// service's list with the old playlist. A service with no playlist counts as
				// holding this one.
				boolean serviceTakesList = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// The modes are read before the new list is stored, so the saved preference or the
				// old list's values are carried over to the new list.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio358368_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is written back to the JSON file right away.
					savePlaylist();

					// A service that held the old list, or no list, is given the new instance.
					if (serviceTakesList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					// After the swap the controls are updated, and the time label blinks again
					// when the service is paused on this list.
					updatePlayerUi();
					if (audioService != null) {
						if (isPlaylistActive()) {
							AudioService.State state = audioService.getState();
							if (state == AudioService.State.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("quran.tilawatequran.YusufKalo.Audio358368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list is usable, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("quran.tilawatequran.YusufKalo.Audio358368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceTakesList = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio358368_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceTakesList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// The spinner is hidden even when the manager has no current playlist to hand
				// over.
				hideRefreshAction();
			} else if ("quran.tilawatequran.YusufKalo.Audio358368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("quran.tilawatequran.YusufKalo.Audio358368.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("quran.tilawatequran.YusufKalo.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Creates the adapter the first time and swaps the list into it afterwards. A pending autoplay
	 * or refresh start runs only when the service is stopped or paused on another list, so a
	 * session already playing is not interrupted; the flags are cleared either way.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		// Does nothing when there is no recycler view.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingRefresh = false;
			} else if (pendingRefresh) {
				boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Called by the metadata callbacks. It clears the fetch state and posts to the main thread,
	 * which swaps the progress dialog for dialog 2. Example: a now-playing value "N" gives the
	 * title item.title, two line breaks, then "N".
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		pendingItem = null;
		metadataTask = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);

				String description = "";
				// TrackInfo.empty() is compared by reference; a null or empty info shows only the
				// item's own title and description.
				if (info != null && info != TrackInfo.empty()) {
					String lineEnding = System.getProperty("line.separator");
					String extra = "";
					trackInfoTitle = (info.getNowPlaying().length() > 0) ? (item.title + lineEnding + lineEnding + info.getNowPlaying()) : item.title;

					// The online flag, listener counts, peak, maximum and bitrate each go on their
					// own line of trackInfoShoutcast.
					extra = getString(info.online != 0 ? R.string.metadata_status_online
						: R.string.metadata_status_offline);

					extra += lineEnding + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);

					extra += lineEnding + getString(R.string.metadata_peak_listeners, info.peakListeners);

					extra += lineEnding + getString(R.string.metadata_max_listeners, info.maxListeners);

					extra += lineEnding + getString(R.string.metadata_bitrate, info.bitrate);

					description = extra;
				} else {
					trackInfoTitle = item.title;
				}
				trackInfoShoutcast = description;
				// Artist, album and year are blanked, so onPrepareDialog hides those sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				hasNewHtml(item.uri);
			}
		});
	}

	/** Clears the fetch state, so a later cancel of dialog 3 finds nothing to cancel. */
	void resetTrackInfoState() {
		pendingItem = null;
		metadataTask = null;
	}

	/** A new info dialog starts at the top of its text. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/** Redraws an info view that is already shown with the fields just set. */
	void refreshTrackInfoView() {
		if (trackInfoView != null) {
			trackInfoView.invalidate();
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Shuffles this list, then brings the service's list to the same mode. The shuffle order is
	 * copied when the sizes match or the service list is empty, so both play in the same order;
	 * otherwise the service list shuffles on its own. Example: 10 and 10 copy, 10 and 12
	 * reshuffle. The mode is saved as "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleOrderTransferred = false;
				if (playlist != null) {
					if (playlist.shuffleOrder != null
						&& (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0
						|| playlist.shuffleOrder.size() == audioServicePlaylist.items.size())) {
						audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						shuffleOrderTransferred = true;
					}
				}
				if (!shuffleOrderTransferred) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only changes the tint to the accent; the other modes reset the icon and use the tint
	 * color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode before this list does, so the next track change already follows
	 * it. The mode is saved as "REPEAT_MODE", which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF and any other value use the plain icon with
	 * the tint color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio358368_activity_title);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A primaryColor of ThemeUtils.NO_COLOR leaves the controls' background unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != ThemeUtils.NO_COLOR) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(accentColor);
	}

	/**
	 * ThemeUtils.NO_COLOR means no color was given, so the accent is read from the toolbar theme;
	 * with no theme the previous accent stays. The shuffle and repeat tint is derived from the
	 * accent when a toolbar theme exists and equals the accent otherwise.
	 */
	private void applyThemeColor(int color) {
		if (color == ThemeUtils.NO_COLOR) {
			final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getAccentColor(ThemeUtils.wrapTheme(this, theme));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		tintColor = accentColor;

		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, theme), accentColor);
		}

		ImageView imageView;

		// The play, pause, previous and next buttons and the three labels take the accent color;
		// the shuffle and repeat indicators take the tint.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio358368_activity_title);

		// The controls stub is inflated before any button lookup below, since the buttons live in
		// the inflated layout. NO_ID keeps the inflated root's own id.
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton;

		imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		indicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		// Later code calls getAdapter on this view without a null check, so the layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}

	    // Restore the state saved in onSaveInstanceState
	    boolean restoringTrackInfo = false;
	    // Restores what onSaveInstanceState wrote. A pending info fetch counts as restoring the
	    // info dialog, just like a visible one.
	    if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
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
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
		final Intent intent = getIntent();
		if (intent != null) {
			// autoPlayTrack is played by the service connection or by refreshAdapter.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingRefresh = false;
		// If the manager is already loading or expanding, no second request is made and its result
		// arrives by broadcast.
		if (!Audio358368_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio358368_track_types, R.array.Audio358368_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal start accepts a saved list up to one day old (86,400,000 ms). When the
				// info dialog is being restored, the maximum age is 0.
				long maxAgeMilliseconds = (!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000L : 0;
				refreshPlaylist(maxAgeMilliseconds);
			} else {
				// A playlist that needs no expansion is built directly from the four resource
				// arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio358368/playlist_0";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio358368_track_files,
						R.array.Audio358368_track_titles,
						R.array.Audio358368_track_descriptions,
						R.array.Audio358368_track_types);
				trackExpander.type = Playlist.PlaylistType.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.activityClassName = getClass().getName();

				playlist = trackExpander.build();

				refreshAdapter();
			}
		} else {
			// On a fresh start these values are computed; after recreation they come from the
			// bundle. A running expansion shows the spinner again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio358368_track_types, R.array.Audio358368_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio358368_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

	    // The volume keys control the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    ActivityHelper.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// NO_COLOR makes applyThemeColor read the accent from the toolbar theme.
		applyThemeColor(ThemeUtils.NO_COLOR);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		ActivityHelper.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any info fetch so its callback does not reach a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the scroll row and playback state each time the screen leaves the foreground.
		saveScrollPosition();

		retainedInstance = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String subjectText = "";
				// A prepared service supplies the now-playing text, plus the uri for remote items.
				// Otherwise the list's current item is used, and as a last resort the app name.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0) {
						if (!nowPlaying.equals(getString(R.string.no_track))) {
							subjectText = getString(R.string.listening_to, nowPlaying);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (subjectText.length() > 0) {
							subjectText += " ";
						}
						subjectText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					subjectText = buildNowPlayingText(currentItem);
				}
				if (subjectText.length() == 0) {
					subjectText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, subjectText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll row is saved first, so refreshAdapter returns to it after the
				// rebuild.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				// This item only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat items do nothing without a playlist and then fall through to the
				// superclass.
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
			default:
				break;
		}
	    return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the current mode each time the menu opens.
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu submenu = shuffleModeMenu.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int selectedId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					selectedId = R.id.shuffle_mode_off;
				} else {
					selectedId = R.id.shuffle_mode_on;
				}

				MenuItem selectedItem = submenu.findItem(selectedId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu submenu = repeatModeMenu.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						selectedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;
				}
				MenuItem selectedItem = submenu.findItem(selectedId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is shown as an icon when enabled, and removed otherwise.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists; refreshMenuItem remembers it for
		// the spinner, and a deferred spinner starts here.
		if (!needRefreshAction) {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		} else {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	private void showToast(String message) {
		// Empty or null messages are dropped; other messages reuse one Toast.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an EXPANDED status triggers a new expansion and a SAVED status reloads the
		// file if it is less than a day old.
		if (playlistExpandable) {
			ActivityHelper.onActivityRestart();
			PlaylistStatus status = Audio358368_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as retained across a configuration change; onPause clears the mark.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Dialog 2 holds the inflated info view; OK or cancel clears showingTrackInfo so the
			// dialog is not restored later.
			case 2:
				final AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title);
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialogInterface, int which) {
									showingTrackInfo = false;
							}
						}
				).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialogInterface) {
									showingTrackInfo = false;
							}
						}
				);
				dialog = builder.create();
				break;
			case 3:
				// Dialog 3 is an indeterminate progress dialog. Cancelling it stops the fetch and
				// removes the dialog, so the next showDialog(3) builds a fresh one.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialogInterface) {
								if (metadataTask != null) {
									metadataTask.cancel(true);
									metadataTask = null;
									pendingItem = null;
									removeDialog(3);
								}
							}
						}
				);
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The scroll offset is read from the live view, so the restored dialog opens at the same
		// place.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// playMode is read again on every start.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Each bind and receiver registration is guarded, so a repeated onStart does not bind or
		// register twice. onStop clears the guards.
		if (!cacheBound) {
			bindService(new Intent("quran.tilawatequran.YusufKalo.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, BIND_AUTO_CREATE);
		}

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("quran.tilawatequran.YusufKalo.audio.action.START",
					null, this, AudioService.class);
			playIntent.putExtra("quran.tilawatequran.YusufKalo.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("quran.tilawatequran.YusufKalo.broadcast.STATE_CHANGED");
			audioFilter.addAction("quran.tilawatequran.YusufKalo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("quran.tilawatequran.YusufKalo.broadcast.POSITION_CHANGED");
			audioFilter.addAction("quran.tilawatequran.YusufKalo.broadcast.TRACK_CHANGED");
			audioFilter.addAction("quran.tilawatequran.YusufKalo.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioReceiver, audioFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("quran.tilawatequran.YusufKalo.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("quran.tilawatequran.YusufKalo.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("quran.tilawatequran.YusufKalo.Audio358368.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("quran.tilawatequran.YusufKalo.Audio358368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("quran.tilawatequran.YusufKalo.Audio358368.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("quran.tilawatequran.YusufKalo.Audio358368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("quran.tilawatequran.YusufKalo.Audio358368.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		// Shows the current state before the service connects; onServiceConnected updates it
		// again.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The list is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio358368_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache pass is cancelled before unbinding, so it stops using the cache service.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		// Unbinds when a bind was only requested as well, which matches the bindService call made
		// in onStart or playTrack.
		if (serviceBound || bindRequested) {
	        unbindService(playbackConnection);
	        serviceBound = false;
            bindRequested = false;
		}

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These are cleared so the next lookup finds the views again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * True when the cache service is bound, the name is non-empty, and the file exists at the
	 * cache path.
	 */
	private boolean isCachedFile(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getCachedFilePath(filename)).exists();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
	            // The service gets this list before play, and it starts at the list's current
	            // index, or at 0 without a list.
	            audioService.setPlaylist(playlist);
	            audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("quran.tilawatequran.YusufKalo.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("quran.tilawatequran.YusufKalo.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is on another list, previous and next only move this list's index
			// and redraw the rows; nothing starts playing.
			if (isPlaylistActive()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistActive()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.ChangeReason.MANUAL);

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
			// ALL_TRACKS to OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}
}
