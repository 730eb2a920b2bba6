/*
 * Shows one podcast episode from a shared playlist and drives its playback, caching and download
 * through two bound services, AudioService and AudioCacheService. onStart takes the playlist from
 * Podcast33119_PlaylistManager, loads the track index that was saved or passed in the intent,
 * binds both services and registers three local broadcast receivers. onStop saves the cache,
 * unbinds and unregisters all of them. Both service connections reconcile the shown playlist and
 * track with what the services hold. Broadcasts from the player, downloader and cache then update
 * the seek bar, status line, play/pause buttons and menu items, but only when they concern the
 * episode currently shown. User actions go out as direct service calls when a service is bound,
 * and as service intents otherwise.
 */
package quran.tilawatequran.YusufKalo;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast33119_Episode extends AndromoActivity {

    /**
     * Shared by every instance of this screen and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Position of this podcast's entry in the activity_000_classes array, found in onCreate, and
     * passed to AppInfo.getAppName. It stays -1 when no entry matches.
     */
    int classIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Index into playlist of the episode on screen. -1 means nothing is loaded yet. loadTrack sets
     * it, and onSaveInstanceState writes it under "Track".
     */
    private int currentTrack = -1;
    /**
     * After onServiceConnected this may be the very object the service holds, so changes the
     * service makes to its current index show up here too.
     */
    private Playlist playlist;
    /**
     * Gates the download entries in both the context menu and the options menu; when false those
     * entries stay hidden.
     */
    private static boolean downloadEnabled;
    private boolean shareEnabled = false;
    private TextView statusText;
    private SeekBar seekBar;
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences on every onStart. startPlayback
     * uses it to choose between streaming and downloading a remote item that is not cached.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Main-thread handler, used to restore the status line some time after a file is deleted.
     */
    private final Handler handler = new Handler();
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private int toolbarColor;
    /**
     * Colour given to the play and pause icons and to the header texts. applyToolbarTint may
     * replace it with a theme or swatch colour.
     */
    private int toolbarTint = 0xDFFFFFFF;
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True between cacheConnection's onServiceConnected and its disconnect or onStop.
     */
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called for the cache, so a second onStart does not bind again,
     * and so onStop unbinds even if the connection never arrived.
     */
    private boolean cacheBindRequested;
    private boolean audioServiceBound;
    /**
     * Same role as cacheBindRequested for the audio service; startAndBind also sets it.
     */
    private boolean audioBindPending;

    /**
     * Runs on each bind of AudioService and brings the screen's playlist and the service's
     * playlist into agreement before any controls are refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef. A null result ends the callback
            // with audioServiceBound left false.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();

            // Guard against null service
            if (audioService == null) {
                return;
            }

            audioServiceBound = true;
            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. If the service list is empty, the screen's list is handed
                // over. If the lists match, the service's object is adopted. If the service holds
                // a different list that is preparing, playing or paused, it is left as is, so
                // opening this screen does not interrupt other playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Service playlist is empty - set it to our local playlist
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value the STATE_CHANGED receiver and the adoption
                    // branch below compare against to recognise playback started from this kind of
                    // screen.
                    audioService.playerType = 2;
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Service playlist matches ours - use it
                    playlist = servicePlaylist;
                } else if ((servicePlaylist.state != AudioService.State.Preparing) &&
                           (servicePlaylist.state != AudioService.State.Playing) &&
                           (servicePlaylist.state != AudioService.State.Paused)) {
                    // Service has a different stopped playlist - take ours
                    audioService.setPlaylist(playlist);
                    // Only a different list that is idle or stopped is replaced by the screen's
                    // own list.
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so the go-to-current and download items reflect the
                // now-bound service.
                supportInvalidateOptionsMenu();

                // Resumes the blinking time label when the service is paused on the same item this
                // screen shows, as it would be after returning to a paused episode.
                if (audioService != null && playlist.getCurrentIndex() == currentTrack) {
                    if (audioService.state == AudioService.State.Paused) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (playlistItem.isSameAs(serviceItem)) {
                                startStatusBlink();
                            }
                        }
                    }
                }
            } else {
                // Adopt playlist from service if we don't have one
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the screen has no playlist yet, it adopts the service's list. This needs a
                // non-empty list, player type 2, and an owner match: the class name equals
                // activityClassName or contains ownerTag. Then it loads the service's current
                // index.
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                    int playerType = audioService.getPlayerType();
                    if (playerType == 2) {
                        String myClassName = getClass().getName();
                        if (myClassName.equals(servicePlaylist.activityClassName) || myClassName.contains(servicePlaylist.ownerTag)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };
    
    /**
     * Binds AudioCacheService, loads the persisted cache files into it, and then refreshes status,
     * seek position and download menu for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // The current file must be set before the podcast-specific file is merged into it.
                // The LOADED broadcast later refreshes the menu for either file name.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast33119_cache.dat");

                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(currentTrack);
                    if (playlistItem != null) {
                        refreshCacheStatus(playlistItem.uri);
                        // If the player is already on this track, its live position wins and
                        // updateSeekBar shows it. Otherwise the last position stored in the cache
                        // is shown.
                        boolean serviceOnCurrentTrack = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentIndex == currentTrack);
                        if (!serviceOnCurrentTrack) {
                            restoreSeekFromCache(playlistItem.uri);
                        }
                    }
                    refreshDownloadMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Toggles the current-time label between visible and invisible on each tick, to signal a
     * paused state; startStatusBlink and stopStatusBlink drive it.
     */
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                // blinkVisible starts false, so the first tick hides the label and the next one
                // shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;

    /**
     * Keeps the seek bar and time label in step with the player once a second. It stops
     * rescheduling as soon as the service is no longer playing, so a pause leaves the last
     * position on screen.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Guard against null seekBar or service
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                // Position updates apply only when the service plays this same playlist at the
                // index shown here. Otherwise another episode's progress would move this bar.
                boolean playlistActive = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
                boolean isCurrentTrack = playlistActive && (audioService.currentIndex == currentTrack);

                // Update seek bar when playing or paused
                if (isCurrentTrack) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of 0 or below is shown as 0:00 with the bar at the start.
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // Only continue ticking while playing
                if (audioService.isPlaying()) {
                    // The runnable reposts itself on the seek bar's queue, so it stops on its own
                    // when playback stops or pauses.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Finds the view lazily. onStop clears the field, so the first call after a restart looks it
     * up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Prefers the cache's status for the uri and uses fallbackStatus only when the cache reports
     * NONE or is not bound. For example, a playing file that the cache marks DOWNLOADED shows
     * DOWNLOADED rather than the PLAYING fallback.
     */
    private CacheItem.CacheItemStatus resolveCacheState(String uri, CacheItem.CacheItemStatus fallbackStatus) {
        CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
        }
        return (status != CacheItem.CacheItemStatus.NONE) ? status : fallbackStatus;
    }

    private void applyToolbarTint(int tintColor) {
        // White stands for "no swatch colour". The tint then becomes the title colour of the
        // toolbar_theme attribute when that attribute resolves to a resource, and otherwise the
        // previous tint is kept.
        if (tintColor == Color.WHITE) {
            int customThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (customThemeId != 0) {
                toolbarTint = ThemeUtils.getTitleColor(ThemeUtils.wrapTheme(this, customThemeId));
            }
        } else {
            toolbarTint = tintColor;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN recolours only the icon's drawn pixels, so the image keeps its shape in the
            // new colour.
            playImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(toolbarTint);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(toolbarTint);
        }

        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(toolbarTint);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(toolbarTint);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(toolbarTint);
        }
    }

    /**
     * The service is started before binding so it keeps running after this screen unbinds in
     * onStop. If it is already bound, only the seek bar is refreshed, because onServiceConnected
     * will not run again.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindPending = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds an entry only when the menu has none with that id, so repeated calls never duplicate an
     * entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
        }
    }

    /**
     * Writes a cache status label into the status line, looking the view up lazily.
     */
    private void showCacheStatus(CacheItem.CacheItemStatus cacheStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // STOPPED and READY produce an empty line instead of a label, so an idle episode shows
            // no status text.
            boolean hideStatus = (cacheStatus == CacheItem.CacheItemStatus.STOPPED) ||
                                 (cacheStatus == CacheItem.CacheItemStatus.READY);

            if (hideStatus) {
                statusText.setText("");
            } else {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }
    
    /**
     * Starts playing the shown track, or queues its download, depending on where the file is and
     * on the chosen mode. Playback always goes out as a PLAY intent carrying track index, player
     * type 2 and seek position.
     */
    private void startPlayback(PlayMode playMode) {
        // Nothing happens without a playlist or with an index outside it, for example when
        // currentTrack is still -1.
        if ((playlist == null) || !playlist.isValidIndex(currentTrack)) {
            return;
        }
        
        if (audioService != null) {
            // The service receives this playlist before the PLAY intent, so the TRACK_INDEX extra
            // refers into the same list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(currentTrack);
        if (item != null) {
            // Local files and bundled assets play directly, without any cache check.
            if (item.isLocalFile() || item.isAsset()) {
                Intent intent = new Intent("quran.tilawatequran.YusufKalo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("quran.tilawatequran.YusufKalo.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("quran.tilawatequran.YusufKalo.extra.PLAYER_TYPE", 2);
                // Playback resumes from the seek bar position in milliseconds. It is also written
                // to the cache, so a later load restores it.
                int seekTo = getSeekPosition();
                intent.putExtra("quran.tilawatequran.YusufKalo.extra.SEEK_TO", seekTo);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, seekTo);
                }
                showCacheStatus(CacheItem.CacheItemStatus.PLAYING);
                startAndBind(intent);
            } else if (!item.isStream() && item.isRemote()) {
                // Remote items that are not streams depend on the cache service. Without it a
                // toast is shown and nothing plays.
                if (audioCacheService != null) {
                    // A cached copy plays from the device. The status reads STREAMING only if the
                    // service is already streaming this very item.
                    if (audioCacheService.hasFile(item.uri)) {
                        Intent intent = new Intent("quran.tilawatequran.YusufKalo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("quran.tilawatequran.YusufKalo.extra.TRACK_INDEX", currentTrack);
                        intent.putExtra("quran.tilawatequran.YusufKalo.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("quran.tilawatequran.YusufKalo.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        showCacheStatus((audioService != null) && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING);
                        startAndBind(intent);
                    } else if (playMode == PlayMode.STREAM) {
                        // In stream mode an uncached remote file plays from the network. The
                        // status reads PLAYING only if the service already plays a local copy of
                        // this item.
                        Intent intent = new Intent("quran.tilawatequran.YusufKalo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("quran.tilawatequran.YusufKalo.extra.TRACK_INDEX", currentTrack);
                        intent.putExtra("quran.tilawatequran.YusufKalo.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("quran.tilawatequran.YusufKalo.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        showCacheStatus((audioService != null) && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheItemStatus.PLAYING : CacheItem.CacheItemStatus.STREAMING);
                        startAndBind(intent);
                    } else if (isDownloadable(item.uri)) {
                        // In download mode the file is queued only when isDownloadable allows it,
                        // that is when it is not already queued, downloading, downloaded or
                        // playing. Otherwise the call does nothing.
                        String episodeUri = item.uri;
                        if ((episodeUri != null) && (episodeUri.length() > 0)) {
                            // When NetworkUtils.canDownload is false the external-storage toast is
                            // shown instead of starting a download.
                            if (NetworkUtils.canDownload()) {
                                audioCacheService.setProgress(item.uri, getSeekPosition());
                                // The seek position is stored first so that playback resumes there
                                // once the download completes. A false result from
                                // startDownloadIfNeeded produces the error toast.
                                if (!audioCacheService.startDownloadIfNeeded(episodeUri, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * Shows either the play or the pause button, never both. It also points the whole buttons
     * area's click at the matching action, so tapping the area while playing pauses.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Without a bound cache service nothing is downloadable. Otherwise only the QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING statuses block a download; NONE, for example, allows
     * one.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheItemStatus status = audioCacheService.getStatus(uri);
        return (status != CacheItem.CacheItemStatus.QUEUED) &&
               (status != CacheItem.CacheItemStatus.DOWNLOADING) &&
               (status != CacheItem.CacheItemStatus.DOWNLOADED) &&
               (status != CacheItem.CacheItemStatus.PLAYING);
    }

    /**
     * Fills every episode view for the given index and then syncs status, seek bar, menus and
     * service state. An index with no item, such as -1, leaves the screen and currentTrack
     * unchanged.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem itemToLoad = playlist.getItem(index);
            if (itemToLoad != null) {
                currentTrack = index;

                String title = itemToLoad.title;
                String description = itemToLoad.description;
                String pubDate = "";
                if ((itemToLoad.pubDate != null) && (itemToLoad.pubDate.length() > 0)) {
                    // A parseable date becomes an abbreviated relative span measured in minutes,
                    // such as a phrase for three hours ago. A date that cannot be parsed is shown
                    // as the raw pubDate text.
                    Date date = DateParser.parse(itemToLoad.pubDate);
                    Date nowDate = new Date();
                    if (date != null) {
                        pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubDate = itemToLoad.pubDate;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                // The label is 1-based. For example, currentTrack 0 in a playlist of 5 fills
                // x_of_y with 1 and 5.
                if (currentTrack != -1) {
                    String trackInfo = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackInfo);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if ((pubDate != null) && (pubDate.length() > 0)) {
                    if (dateText != null) {
                        dateText.setText(pubDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description text, while an empty string is
                    // shown as empty.
                    descriptionText.setText((description == null) ? getString(R.string.no_description) : description);
                }

                String artist = "";

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistDivider = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                
                // Status, progress bar and seek position are refreshed from the cache here. With
                // the cache service not yet bound they are redone in cacheConnection's
                // onServiceConnected.
                refreshCacheStatus(itemToLoad.uri);

                CacheItem.CacheItemStatus status = getCacheStatus(itemToLoad.uri);
                // The download progress bar stays visible only while this uri is downloading.
                // Switching to another episode therefore hides a bar left over from the previous
                // one.
                if (status != CacheItem.CacheItemStatus.DOWNLOADING)
                {
                    hideDownloadProgress();
                }

                restoreSeekFromCache(itemToLoad.uri);

                // The duration is in seconds and the seek bar works in milliseconds. For example,
                // 754 seconds gives a max of 754000. A zero duration leaves the previous max and
                // total label untouched.
                if (itemToLoad.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(itemToLoad.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(itemToLoad.duration * 1000);
                    }
                }

                // Menus and service state are synced last, after currentTrack and the views are
                // set, because these calls compare against currentTrack.
                updateGotoCurrentItem();
                refreshDownloadMenu();
                syncWithService();
                getActivityTitleForAnalytics();

                new StringBuilder("Podcast (").append(AppInfo.getAppName(this, classIndex)).append(")");
            }
        }
    }

    /**
     * True when the bound service holds the same playlist as this screen, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }

        return audioCacheService.getStatus(uri) == CacheItem.CacheItemStatus.DOWNLOADING;
    }

    /**
     * Compares with the playlist's own current index, not the service's, so it can be true with no
     * service bound.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == currentTrack);
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheItemStatus status = audioCacheService.getStatus(uri);
        return (status == CacheItem.CacheItemStatus.QUEUED) ||
                (status == CacheItem.CacheItemStatus.DOWNLOADING);
    }

    /**
     * The strict check used before pausing or stopping: the service must be bound, hold this
     * playlist and be at the shown index.
     */
    private boolean isServiceOnCurrentTrack() {
        return (audioService != null) &&
               (playlist != null) &&
               playlist.isSameAs(audioService.getPlaylist()) &&
               (audioService.currentIndex == currentTrack);
    }

    /**
     * Null or empty uris never match, so the "" returned by getCurrentUri when no track is loaded
     * cannot match anything.
     */
    private boolean isCurrentItem(String uri) {
        return (uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri());
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheItem.CacheItemStatus getCacheStatus(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }

        return CacheItem.CacheItemStatus.NONE;
    }

    /**
     * Pauses only when the service plays this exact track. The cache status is set to PAUSED
     * before the PAUSE intent, so status broadcasts find it already updated.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)) {
            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentIndex == currentTrack);
            if (isCurrentTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheItemStatus.PAUSED);
                }

                Intent intent = new Intent("quran.tilawatequran.YusufKalo.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Milliseconds, because the seek bar max is set in milliseconds. Returns 0 when the view is
     * absent.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    private void setStatusText(String statusString) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(statusString);
        }
    }

    /**
     * Returns "" rather than null when no playlist or item exists, so callers can compare or send
     * it without a null check.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }
    
    private void refreshCacheStatus(String uri) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getStatus(uri));
        }
    }
    
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the cached resume point for the uri. A stored progress of 0 or less leaves the bar as
     * it was.
     */
    private void restoreSeekFromCache(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if ((progress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * The go-to-current item is shown only when the bound service plays this playlist and the
     * playlist's current index differs from the episode on screen. The menu is invalidated only
     * when visibility actually changes.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentItem != null) {
            boolean showGotoCurrentItem = gotoCurrentItem.isVisible();
            boolean shouldShowGotoCurrentItem = (audioService != null) && (currentTrack != -1) && isPlaylistActive() && !isCurrentTrack();
            if (showGotoCurrentItem != shouldShowGotoCurrentItem) {
                gotoCurrentItem.setVisible(shouldShowGotoCurrentItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String totalTimeString) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(totalTimeString);
        }
    }

    /**
     * Recomputes the visibility of the download, cancel and delete items and rebuilds the menu
     * only if at least one changed, so frequent broadcast-driven calls do not rebuild it every
     * time.
     */
    private void refreshDownloadMenu() {
        boolean invalidateOptionsMenu = false;

        if ((audioCacheService != null) && (playlist != null)) {
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);

            // Download-related items need a remote item that the cache does not hold yet.
            boolean canDownload = (item != null) &&
                                  item.isRemote() &&
                                  !audioCacheService.hasFile(currentUri);

            if (downloadItem != null) {
                boolean downloadItemVisible = downloadItem.isVisible();
                boolean shouldShowDownloadItem = canDownload && isDownloadable(currentUri);
                if (downloadItemVisible != shouldShowDownloadItem) {
                    downloadItem.setVisible(shouldShowDownloadItem);
                    invalidateOptionsMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean cancelDownloadItemVisible = cancelDownloadItem.isVisible();
                boolean shouldShowCancelDownloadItem = canDownload && isDownloading(currentUri);
                if (cancelDownloadItemVisible != shouldShowCancelDownloadItem) {
                    cancelDownloadItem.setVisible(shouldShowCancelDownloadItem);
                    invalidateOptionsMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean deleteItemVisible = deleteItem.isVisible();
                // Delete appears for a remote item once the cache holds its file.
                boolean shouldShowDeleteItem = (item != null) && item.isRemote() && audioCacheService.hasFile(getCurrentUri());
                if (deleteItemVisible != shouldShowDeleteItem) {
                    deleteItem.setVisible(shouldShowDeleteItem);
                    invalidateOptionsMenu = true;
                }
            }
        } else {
            // Without the cache service or a playlist, all three items are hidden.
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }

            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }

            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
        }

        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String currentTimeString) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(currentTimeString);
        }
    }

    /**
     * Sets buttons, status line, blinking and seek bar from the bound service's state. It follows
     * the same steps as the STATE_CHANGED receiver but reads the state directly.
     */
    private void syncWithService() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            CacheItem.CacheItemStatus status;
            AudioService.State state = audioService.getState();
            if (state == AudioService.State.Playing) {
                updateSeekBar();
                stopStatusBlink();
                status = resolveCacheState(getCurrentUri(), CacheItem.CacheItemStatus.PLAYING);
                showCacheStatus(status);
            } else if (state == AudioService.State.Paused) {
                startStatusBlink();
                showCacheStatus(CacheItem.CacheItemStatus.PAUSED);
            } else if (state == AudioService.State.Stopped) {
                resetSeekBar();
                stopStatusBlink();
                status = resolveCacheState(getCurrentUri(), CacheItem.CacheItemStatus.STOPPED);
                showCacheStatus(status);
            } else if (state == AudioService.State.Preparing) {
                stopStatusBlink();
                if (playlist != null) {
                    AudioItem preparingItem = playlist.getItem(currentTrack);
                    // "Buffering" shows only for a remote item with no cached copy, since a cached
                    // file needs no network.
                    if ((preparingItem != null) && preparingItem.isRemote() && ((audioCacheService == null) || !audioCacheService.hasFile(preparingItem.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }
    
    /**
     * Sets the bar to 0 and the label to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again and returns early while the service is unbound.
     * onServiceConnected calls it again once the binding arrives.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar == null) || (audioService == null)) {
            return;
        }
        
        boolean isPlaylistActive = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
        boolean isThisTrack = isPlaylistActive && (audioService.currentIndex == currentTrack);

        // With the player prepared on this track, the bar uses the service's duration and position
        // in milliseconds. Otherwise it shows the cached resume point for the shown item.
        if (audioService.isPrepared() && isThisTrack) {
            seekBar.setMax(audioService.getDuration());
            int displayPosition = audioService.getCurrentPosition();
            if (displayPosition > 0) {
                seekBar.setProgress(displayPosition);
                setCurrentTimeText(TimeFormatter.formatMillis(displayPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int totalDuration = audioService.getDuration();
            setTotalTimeText((totalDuration > 0) ? TimeFormatter.formatMillis(totalDuration) : "0:00");

            if (audioService.isPlaying()) {
                // Starts the once-a-second updater, which stops itself when playback stops.
                seekBar.postDelayed(progressUpdater, 1000);
            }

        } else {

            AudioItem currentItem = null;
            if (playlist != null) {
                currentItem = playlist.getItem(currentTrack);
            }

            if ((audioCacheService != null) && (currentItem != null)) {
                int cachedPosition = audioCacheService.getProgress(currentItem.uri);
                if (cachedPosition > 0) {
                    seekBar.setProgress(cachedPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(cachedPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                // With no cache service or no item, the bar is reset but the time label keeps its
                // text.
                seekBar.setProgress(0);
            }
        }

        // A new listener replaces the old one on each call. Only user drags matter; changes made
        // by code are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only react to user changes while the service is bound
                if (fromUser && (audioService != null)) {
                    boolean isPlaylistActive = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentTrack = isPlaylistActive && (audioService.currentIndex == currentTrack);
                    if (isCurrentTrack) {
                        // The player seeks only when it is on this track. In every case the new
                        // position is shown and stored in the cache, so pressing play later
                        // resumes from there.
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentUri(), progress);
                    }
                }
            }
        });

        // The pause button shows only when the service plays this very track.
        boolean isPlaying = audioService.isPlaying() && isThisTrack;
        updatePlayPauseButtons(isPlaying);
    }
    
    /**
     * The blinker restarts on each call; stopStatusBlink makes the label visible again.
     */
    private void startStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    /**
     * Does nothing before the time label has been looked up, so a blink started earlier keeps
     * running until then.
     */
    private void stopStatusBlink() {
        if ((statusBlinker != null) && (timeCurrentText != null)) {
            statusBlinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast33119_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are the activity classes listed in the same resource array used to find
        // classIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * finish is called before the superclass handling, so the screen closes regardless of what the
     * base class does on back.
     */
    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Ids 11 to 19 are the ones onCreateContextMenu adds. Each case reads the shown track through
     * getCurrentUri.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11: // Download and Play
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrack);
                    if (currentItem != null) {
                        // The pending intent built here is handed to the cache so the episode can
                        // play automatically once its download ends.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast33119.createPlayPendingIntent(this, playlist, currentTrack, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
                        } else {
                            // With no bound cache service the same request goes out as a DOWNLOAD
                            // intent with the uri and autoplay extras.
                            Intent intent = new Intent("quran.tilawatequran.YusufKalo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY", true);
                            intent.putExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12: // Download
                if (audioCacheService != null) {
                    // startDownloadIfNeeded is given false here, while startPlayback passes true
                    // for the same call.
                    audioCacheService.startDownloadIfNeeded(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("quran.tilawatequran.YusufKalo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // Cancel Download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14: // Stream
                // Stream ignores the preferred play mode and forces streaming; Play (15) uses
                // playMode.
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15: // Play
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                return true;
            case 16: // Pause
                // Pausing requires the service to be on the shown track; otherwise the selection
                // does nothing.
                if (isServiceOnCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                if (isPlaylistActive()) {
                    Intent intent = new Intent("quran.tilawatequran.YusufKalo.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // Rewind
                if (isPlaylistActive()) {
                    // isPlaylistActive guarantees a bound service here. The stored progress is
                    // cleared for the playlist's current item, but the bar is reset only when the
                    // service is on the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isServiceOnCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19: // Delete
                // With no bound cache service the delete goes out as a DELETE intent to
                // AudioCacheService.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("quran.tilawatequran.YusufKalo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the buttons and their context menus, finds classIndex, and sets
     * ad, volume stream and tint. The playlist itself is loaded in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast33119_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own root id rather than giving it a new one.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The same play, pause and buttons views get both click handling and a long-press context
        // menu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (classIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String packageName = getPackageName() + ".";
            for (int i = 0, len = activityClassNames.length; i < len; ++i) {
                // The match is package name plus "." plus the array entry against one fixed class
                // name. Without a match classIndex stays -1.
                if ("quran.tilawatequran.YusufKalo.Podcast33119".equals(packageName + activityClassNames[i])) {
                    classIndex = i;
                    break;
                }
            }
        }

        if (savedInstanceState != null) {
            // Restores the index saved by onSaveInstanceState; Bundle.getInt yields 0 if the key
            // is absent. onStart then loads it.
            currentTrack = savedInstanceState.getInt("Track");
            if ((playlist != null) && (currentTrack != -1)) {
                loadTrack(currentTrack);
            }
        }

        if ((playlist != null) && (currentTrack == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                // The intent key is the plain "TRACK_INDEX", not the prefixed extra used with the
                // audio service.
                int trackToLoad = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast33119_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackToLoad);
            }
        }

        ActivityHelper.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // White selects the theme title colour path in applyToolbarTint, until
        // onToolbarSwatchReady supplies a real colour.
        applyToolbarTint(Color.WHITE);
    }

    /**
     * Builds the long-press menu from cache and player state. Each added id is handled in
     * onContextItemSelected, and nothing is added until both the cache service and a playlist
     * exist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View sender, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, sender, info);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(currentTrack);
            // This branch covers remote items not yet cached: download, cancel, stream, pause and
            // stop. Cached or local items get play, pause and stop in the else branch.
            if ((item != null) && item.isRemote() && !audioCacheService.hasFile(getCurrentUri())) {
                if (downloadEnabled && isDownloadable(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                // Cancel is offered while the file is queued as well as while it downloads.
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheItemStatus cacheStatus;
                // Stream is offered only when the cache is not already streaming, downloading,
                // holding, playing or pausing this file.
                boolean isCacheItemStreamable = (cacheStatus = audioCacheService.getStatus(getCurrentUri())) != CacheItem.CacheItemStatus.STREAMING &&
                                                cacheStatus != CacheItem.CacheItemStatus.DOWNLOADING &&
                                                cacheStatus != CacheItem.CacheItemStatus.DOWNLOADED &&
                                                cacheStatus != CacheItem.CacheItemStatus.PLAYING &&
                                                cacheStatus != CacheItem.CacheItemStatus.PAUSED;

                if (isCacheItemStreamable) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause needs the player on this track and playing; stop also accepts paused.
                if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    // With the service unbound isServiceOnCurrentTrack is false, so Play is added
                    // and the service field is never read.
                    if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind needs a seek bar that is past the start.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever the cache holds the file, local or remote.
            if (audioCacheService.hasFile(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the four changeable items so refreshDownloadMenu and
     * updateGotoCurrentItem can change them later without the menu object.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Share is kept and forced onto the toolbar only when shareEnabled is set; otherwise the
        // entry is removed.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ActivityHelper.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent can switch both the playlist and the track. The manager's playlist replaces the
     * current one only when it is not null, and a missing TRACK_INDEX leaves the shown track
     * unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist intentPlaylist = Podcast33119_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }
            int trackToLoad = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackToLoad != -1) {
                loadTrack(trackToLoad);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // Jumps to the playlist's current index. A toast shows when there is no playlist
                // or no current track.
                if (playlist != null) {
                    int playlistCurrentTrack = playlist.getCurrentIndex();
                    if (playlistCurrentTrack != -1) {
                        loadTrack(playlistCurrentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.download: // Download
                if (audioCacheService != null) {
                    // Same as the Download context entry: a direct call when the service is bound,
                    // otherwise a DOWNLOAD intent.
                    audioCacheService.startDownloadIfNeeded(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("quran.tilawatequran.YusufKalo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("quran.tilawatequran.YusufKalo.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download: // Cancel Download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.delete: // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("quran.tilawatequran.YusufKalo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case R.id.rewind: // Rewind
                // Same steps as the Rewind context entry.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isServiceOnCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // Stop needs only the same playlist in the service, not the shown track.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("quran.tilawatequran.YusufKalo.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.share:
                String episodeTitle = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(currentTrack);
                    if (playlistItem != null) {
                        episodeTitle = playlistItem.title;
                        String episodeArtist = playlistItem.artist;
                        String episodeAlbum = playlistItem.album;
                        String episodePubDate = playlistItem.pubDate;

                        boolean hasArtist = (episodeArtist != null) && (episodeArtist.length() > 0);
                        boolean hasAlbum = (episodeAlbum != null) && (episodeAlbum.length() > 0);
                        boolean hasDate = (episodePubDate != null) && (episodePubDate.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            episodeTitle += " (";
                            if (hasArtist) {
                                episodeTitle += episodeArtist;
                                if (hasAlbum) {
                                    episodeTitle += ", " + episodeAlbum;
                                }
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(episodePubDate);
                                    if (pubDate != null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                episodeTitle += episodeAlbum;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(episodePubDate);
                                    if (pubDate != null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDate = DateParser.parse(episodePubDate);
                                if (pubDate != null) {
                                    episodeTitle += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            episodeTitle += ")";
                        }

                        episodeTitle += " ";
                        episodeTitle += playlistItem.uri;

                    }
                    // When a playlist exists the activity title is replaced by the built text,
                    // which stays empty if the index has no item.
                    title = episodeTitle;
                }

                // Plain text goes out through ACTION_SEND, wrapped in the listening_to string.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);

                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sets the visibility of the go-to-current and download items each time the menu is shown.
     * refreshDownloadMenu only triggers this after a change.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int playlistCurrentTrack = playlist.getCurrentIndex();
                // Go-to-current is shown only when the service holds this playlist and its current
                // index is set and differs from the shown track.
                gotoCurrentItem.setVisible(isThisPlaylist && (playlistCurrentTrack != -1) && (playlistCurrentTrack != currentTrack));
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Download items need downloadEnabled as well as a bound cache service and a playlist.
        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);

            boolean canDownload = (item != null) &&
                                  item.isRemote() &&
                                  !audioCacheService.hasFile(currentUri);

            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && isDownloadable(currentUri));
            }

            if (cancelDownloadItem != null) {
                // Here cancel also covers QUEUED, while refreshDownloadMenu checks DOWNLOADING
                // only.
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.hasFile(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same "Track" key.
        outState.putInt("Track", currentTrack);
    }

    /**
     * Order matters. The playlist and track are loaded first, then the preferred mode is read,
     * then both services are bound and the receivers registered, so every callback finds
     * currentTrack set.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast33119_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int trackToLoad = -1;
            // A track already loaded, from state or an earlier start, takes priority over the
            // intent's TRACK_INDEX.
            if (currentTrack != -1) {
                trackToLoad = currentTrack;
                loadTrack(trackToLoad);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackToLoad = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackToLoad != -1) {
                        loadTrack(trackToLoad);
                    }
                }
            }

        }

        // Read on every start so a change made in PodcastPreferences applies when the user
        // returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding only, with no start; startAndBind starts the service when playback begins.
        if (!audioServiceBound && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("quran.tilawatequran.YusufKalo.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("quran.tilawatequran.YusufKalo.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, with BIND_IMPORTANT, and the flag
        // prevents a second bind before the connection arrives.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("quran.tilawatequran.YusufKalo.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && (audioCacheService != null)) {
            // Already bound: reloads the two cache files, as the connection callback does on a
            // fresh bind.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast33119_cache.dat");
        }

        // Each receiver is created once per start and set back to null in onStop, so it is never
        // registered twice.
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("quran.tilawatequran.YusufKalo.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("quran.tilawatequran.YusufKalo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("quran.tilawatequran.YusufKalo.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("quran.tilawatequran.YusufKalo.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("quran.tilawatequran.YusufKalo.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
        }

        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("quran.tilawatequran.YusufKalo.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("quran.tilawatequran.YusufKalo.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("quran.tilawatequran.YusufKalo.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("quran.tilawatequran.YusufKalo.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }
        
        if (cacheReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("quran.tilawatequran.YusufKalo.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.DOWNLOADING");
            cacheIntentFilter.addAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("quran.tilawatequran.YusufKalo.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
        }

        // Returns early if the service is not yet bound; the connection callback repeats it.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before the service reference is cleared below.
        AudioCacheService.saveCache(this, audioCacheService);

        // The pending flag also counts, so a bind that is still in progress is released too.
        if (audioServiceBound || audioBindPending) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These cached views are dropped so the lazy getters find them again after a restart.
        statusText = null;
        seekBar = null;
    }

    /**
     * A white swatch leaves the backgrounds unchanged, but the title colour is still applied to
     * the icons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
        if (swatchRgb != Color.WHITE) {
            toolbarColor = swatchRgb;

            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTint(swatchTitleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Plays in the preferred mode, the same as the Play context entry.
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Handles cache broadcasts. Every branch except LOADED acts only when the broadcast's uri is
     * the episode on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.YusufKalo.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FILENAME");
                
                // Only the two files loaded by this screen trigger a menu refresh.
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast33119_cache.dat"))) {
                    refreshDownloadMenu();
                }
            } else if ("quran.tilawatequran.YusufKalo.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI");
                
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        refreshDownloadMenu();
                    }
                }
            } else if ("quran.tilawatequran.YusufKalo.AudioCache.broadcast.DOWNLOADED".equals(action) || "quran.tilawatequran.YusufKalo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        hideDownloadProgress();

                        refreshDownloadMenu();
                        
                        // DOWNLOADED is shown at once, and the cache status is then stored
                        // together with the live position when the player is on this item.
                        showCacheStatus(CacheItem.CacheItemStatus.DOWNLOADED);

                        if ((audioCacheService != null) && (playlist != null)) {
                            // Position -1 means the player is unbound or on another track, so
                            // only the status is stored.
                            int position = -1;
                            if ((audioService != null) && isCurrentItem(audioService.getCurrentItem().uri)) {
                                position = audioService.getCurrentPosition();
                            }
                            if (position != -1) {
                                audioCacheService.setProgressAndStatus(uri, position, CacheItem.CacheItemStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("quran.tilawatequran.YusufKalo.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        setStatusText(context.getString(R.string.status_deleted));
                        // The deleted message stays for 4.5 seconds, then is replaced by the
                        // player's playing or paused state, or by the cache status when the player
                        // is idle or unbound.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheItemStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheItemStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                }

                                refreshDownloadMenu();
                            }
                        }, 4500L);
                        Toast.makeText(Podcast33119_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("quran.tilawatequran.YusufKalo.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        showCacheStatus(CacheItem.CacheItemStatus.CANCELLED);

                        refreshDownloadMenu();
                    }
                }
            } else if ("quran.tilawatequran.YusufKalo.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.ERROR_MESSAGE");

                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheItemStatus.ERROR);
                        }

                        refreshDownloadMenu();
                    }
                }
            } else if ("quran.tilawatequran.YusufKalo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the file in the FILE extra rather than FROM_URI. An unknown
                // status name makes valueOf throw.
                String uri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FILE");

                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        String statusString = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.STATUS");
                        if (statusString != null) {
                            showCacheStatus(CacheItem.CacheItemStatus.valueOf(statusString));

                            refreshDownloadMenu();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts for the episode on screen: progress text and bar, cancel and
     * error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.YusufKalo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        long progress = intent.getLongExtra("quran.tilawatequran.YusufKalo.extra.PROGRESS_BYTES", 0L);
                        long fullSize = intent.getLongExtra("quran.tilawatequran.YusufKalo.extra.TOTAL_BYTES", 0L);
                        // With an unknown total size, 0, only the bytes received are shown and the
                        // progress bar is left alone.
                        if (fullSize > 0L) {
                            setStatusText(TimeFormatter.formatByteProgress(context, progress, fullSize, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Bytes are converted to progress units before being given to the bar.
                            int progressUnits = TimeFormatter.toProgressUnits(progress);
                            int maxUnits = TimeFormatter.toProgressUnits(fullSize);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(maxUnits);
                                downloadProgress.setProgress(progressUnits);
                                // The bar hides once progress reaches the maximum. For example, 40
                                // of 40 units gives GONE.
                                downloadProgress.setVisibility((progressUnits < maxUnits) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }

                        refreshDownloadMenu();
                    }
                }
            } else if ("quran.tilawatequran.YusufKalo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        showCacheStatus(CacheItem.CacheItemStatus.CANCELLED);

                        hideDownloadProgress();

                        refreshDownloadMenu();
                    }
                }
            } else if ("quran.tilawatequran.YusufKalo.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.ERROR_MESSAGE");

                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheItemStatus.ERROR);
                        }

                        // Cancel and error both hide the bar and refresh the menu, so Download is
                        // offered again.
                        hideDownloadProgress();

                        refreshDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Handles player broadcasts: state changes, positions, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CacheItem.CacheItemStatus status;
            if ("quran.tilawatequran.YusufKalo.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.STATE");
                int playerType = intent.getIntExtra("quran.tilawatequran.YusufKalo.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("quran.tilawatequran.YusufKalo.extra.CURRENT_ITEM");
                // The state is applied only for player type 2 with the screen showing the
                // playlist's current index, and only when the broadcast item matches that index's
                // item.
                boolean isThisPlaylist = (playerType == 2) &&
                                         (playlist != null) &&
                                         (currentItem != null) &&
                                         (playlist.getCurrentIndex() == currentTrack) &&
                                         currentItem.isSameAs(playlist.getCurrentItem());
                if (isThisPlaylist) {
                    // The state name must match an AudioService.State constant, or valueOf throws.
                    AudioService.State state = AudioService.State.valueOf(stateString);
                    updatePlayPauseButtons(state == AudioService.State.Playing);
                    if (state == AudioService.State.Playing) {
                        updateSeekBar();
                        stopStatusBlink();
                        status = resolveCacheState(getCurrentUri(), CacheItem.CacheItemStatus.PLAYING);
                        showCacheStatus(status);
                    } else if (state == AudioService.State.Paused) {
                        startStatusBlink();
                        showCacheStatus(CacheItem.CacheItemStatus.PAUSED);
                    } else if (state == AudioService.State.Stopped) {
                        resetSeekBar();
                        stopStatusBlink();
                        status = resolveCacheState(getCurrentUri(), CacheItem.CacheItemStatus.STOPPED);
                        showCacheStatus(status);
                    } else if (state == AudioService.State.Preparing) {
                        stopStatusBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(currentTrack);
                            if ((item != null) && item.isRemote() && ((audioCacheService == null) || !audioCacheService.hasFile(item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    // Go-to-current is re-evaluated only when playback starts.
                    if (AudioService.State.valueOf(stateString) == AudioService.State.Playing) {
                        updateGotoCurrentItem();
                    }
                } else {
                    // A state change for any other list or track resets this screen's bar, buttons
                    // and blinking.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopStatusBlink();
                }
            } else if ("quran.tilawatequran.YusufKalo.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other items are ignored. The shown item's bar, label and cached
                // progress follow the player.
                String uri = intent.getStringExtra("quran.tilawatequran.YusufKalo.extra.FILE");
                if (isCurrentItem(uri)) {
                    int seekPosition = intent.getIntExtra("quran.tilawatequran.YusufKalo.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, seekPosition);
                    }
                }
            } else if ("quran.tilawatequran.YusufKalo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("quran.tilawatequran.YusufKalo.broadcast.TRACK_CHANGED".equals(action)) {
                // The service moved to another track of this list, and the screen follows it.
                int trackIndex = intent.getIntExtra("quran.tilawatequran.YusufKalo.extra.TRACK_INDEX", -1);
                // The screen follows only when the index differs and the service still holds this
                // playlist.
                if ((trackIndex != currentTrack) && (audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())) {
                    loadTrack(trackIndex);
                }
            } else if ("quran.tilawatequran.YusufKalo.broadcast.ERROR".equals(action)) {
                // Errors show only while the service is bound; no uri check is made.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheItemStatus.ERROR);
                }
            }
        }

    }
}
