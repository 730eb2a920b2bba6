/*
 * Plays one playlist at a time and keeps the screens, the playlist object and the notification in
 * step. Commands arrive as start intents, player events come as MediaPlayer callbacks, and loaded
 * playlists arrive through the static cachePlaylist and replacePlaylist, which move to the main
 * thread so that all state changes happen there. play builds a new MediaPlayer for each track and
 * prepares it asynchronously; onPrepared starts it, onCompletion moves on through the playlist's
 * next, and errors stop playback. Every state change goes through setState, which copies the state
 * into the playlist, moves the service into or out of the foreground, and broadcasts it.
 */
package quran.tilawatequran.YusufKalo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: bundled assets, files of the download cache
 * and remote URLs. The screens hand it their playlist (setPlaylist) and send it the actions below;
 * it reports back with local broadcasts. While a track plays the service runs in the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play until onPrepared; Paused can also begin while preparing, and then
     * the track ends up prepared but not started.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "quran.tilawatequran.YusufKalo.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "quran.tilawatequran.YusufKalo.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_CURRENT_ITEM = EXTRA_PREFIX + "CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "quran.tilawatequran.YusufKalo.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * startForeground and the plain notify while paused share this id, so both update one
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, so the playlist managers' static calls reach it. Main thread only. */
    private static AudioService instance;

    /** The playlist a manager loaded last; a PLAY for its id can take it without loading again. */
    private static volatile Playlist loadedPlaylist;

    /**
     * Changed only by setState, which also copies it into the playlist.
     */
    State state = State.Stopped;
    /**
     * Taken from PLAY's PLAYER_TYPE and kept when a PLAY lacks it; sent back with every state
     * broadcast.
     */
    int playerType;
    /** Index of the current track in the held playlist, -1 when it holds none. */
    int currentIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; duration and position are read from the player
     * only during that time.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean localFile;
    /** The position set while no media is prepared, -1 when none. */
    private int position = -1;
    /** Where to start once the media is prepared, -1 for the beginning. */
    private int startPosition = -1;
    /**
     * Set by PLAY and cleared by STOP and by the end of the playlist; while it is set, unbinding
     * does not stop the service.
     */
    private boolean active;
    /** A PLAY that waits for its playlist to be loaded. */
    private Intent waitingPlay;
    /**
     * Set together with waitingPlay, so it is non-null whenever a PLAY is waiting.
     */
    private String waitingPlaylistId;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Null until the cache service runs and the binding connects; until then play streams instead
     * of using cached files.
     */
    private AudioCacheService cacheService;

    /**
     * Only watches the cache service; this service never starts it.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binding that no service answered connects with a null binder.
            cacheService = (binder instanceof LocalBinder) ? (AudioCacheService) ((LocalBinder) binder).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * A manager loaded a playlist. A PLAY waiting for that playlist id takes it and plays. Called
     * from the managers' worker threads.
     */
    static void cachePlaylist(final Playlist p) {
        // loadedPlaylist is written before the move to the main thread, and because it is volatile
        // it is visible there, so a PLAY that arrives later for this id takes the list straight
        // from handlePlay.
        if (p == null) {
            return;
        }
        loadedPlaylist = p;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A playlist with another id leaves the waiting PLAY where it is.
                if (service != null && service.waitingPlay != null
                        && service.waitingPlaylistId.equals(p.playlistId)) {
                    Intent intent = service.waitingPlay;
                    // The intent goes through handlePlay again with the list now held, so its
                    // playlist id matches and it goes straight to choosing the track.
                    service.waitingPlay = null;
                    service.setPlaylist(p);
                    service.handlePlay(intent);
                }
            }
        });
    }

    /**
     * A playlist was expanded again. A service holding the same list takes the new one and keeps
     * its current track. The managers pass the expanded list; a list without tracks is not taken.
     */
    static void replacePlaylist(final Playlist p) {
        if (p == null || p.size() == 0) {
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // The very same object is skipped, since it is already held.
                if (service != null && service.playlist != null && service.playlist != p
                        && service.playlist.isSameAs(p)) {
                    service.setPlaylist(p);
                    // The expanded list can have fewer tracks, so the index is passed on only when
                    // it still fits.
                    if (p.isValidIndex(service.currentIndex)) {
                        p.setCurrentIndex(service.currentIndex);
                    }
                }
            }
        });
    }

    private static void runOnMainThread(Runnable r) {
        // Runs at once on the main thread and otherwise posts, so instance and the service's
        // fields are only touched on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds p. When p has the track the service is on, currentIndex points at it there and p takes
     * the service's state; otherwise p counts as stopped.
     */
    public void setPlaylist(Playlist p) {
        // currentIndex is reset first, so a list without the current track leaves the service with
        // no index even while that track plays on.
        playlist = p;
        currentIndex = -1;
        if (p == null) {
            return;
        }
        // An identity check against the shared empty item: before the first play there is nothing
        // to look up.
        if (currentItem != AudioItem.empty()) {
            currentIndex = p.indexOf(currentItem);
            if (currentIndex == -1) {
                // Falls back to indexOfUri, which looks the track up by its uri.
                currentIndex = p.indexOfUri(currentItem.uri);
            }
        }
        // Playback carries on either way; only the list's own state says Stopped when the list
        // lacks the track.
        State listState = (currentIndex == -1) ? State.Stopped : state;
        p.playbackState = listState;
        p.state = listState;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** The track playing, paused or last played; AudioItem.empty() when none. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Whether the current track comes from the network. */
    public boolean isStreaming() {
        // The flag keeps its value after stop until the next play, so the state check is what
        // makes this false once stopped.
        return streaming && state != State.Stopped;
    }

    /** Whether the current track is played from a file on the device (the cache's or a local one). */
    public boolean isPlayingLocalFile() {
        return localFile && state != State.Stopped;
    }

    /** Whether a track is loaded, so its duration and position are known. */
    public boolean isPrepared() {
        return prepared && player != null;
    }

    /** The length of the current track in ms, -1 when none is loaded. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** The position in the current track in ms, -1 when none. */
    public int getCurrentPosition() {
        // Before preparation this returns the seekTo value or -1, and after stop it returns -1.
        return isPrepared() ? player.getCurrentPosition() : position;
    }

    /** Moves to ms in the current track; a track still preparing starts there. */
    public void seekTo(int ms) {
        // While stopped, only the reported position changes, because the next play sets its own
        // start.
        position = ms;
        // A prepared player seeks directly; while Preparing, or Paused before preparation
        // finished, the value waits for onPrepared.
        if (isPrepared()) {
            player.seekTo(ms);
        } else if (state == State.Preparing || state == State.Paused) {
            startPosition = ms;
        }
        // Broadcast in every state, stopped included.
        broadcastPosition(ms);
    }

    /** POSITION_CHANGED: ms in the current track, so a screen can store where it stands. */
    private void broadcastPosition(int ms) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        broadcast(intent);
    }

    /** Title of the current track with its artist, album and year, or its uri; "" when none. */
    public String getNowPlayingText() {
        // For example, title "Track 1", artist "Reciter", an empty album and year "2001" give
        // "Track 1 (Reciter, 2001)".
        AudioItem item = currentItem;
        if (item.title == null || item.title.length() == 0) {
            return (item.uri != null) ? item.uri : "";
        }
        StringBuilder details = new StringBuilder();
        for (String detail : new String[] {item.artist, item.album, item.year}) {
            if (detail != null && detail.length() > 0) {
                details.append(details.length() > 0 ? ", " : "").append(detail);
            }
        }
        return (details.length() > 0) ? item.title + " (" + details + ")" : item.title;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and the getter reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * A screen took the service into use. An inactive service that is not playing stops itself
     * when the last screen unbinds.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists only updates its name, so repeating this on each
        // create changes nothing else; the channel must exist before the first startForeground.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        // Flags 0: connects once the cache service runs, without creating it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder around this service, and the screens reach the public
        // methods through it.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // A playing or paused service keeps running after the last screen leaves; it stops on STOP
        // or at the end of the playlist.
        if (!active && state == State.Stopped) {
            stopSelf();
        }
        // false means a later bind calls onBind again rather than onRebind.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent with no action or an unknown action does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Marked active before handlePlay, so a screen unbinding while the playlist loads does
            // not stop the service.
            active = true;
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Clearing it keeps a playlist that arrives later from starting playback after the
            // stop.
            waitingPlay = null;
            stop();
            active = false;
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The playlist is first moved to the service's track, so previous() steps from
                // where playback really is; when previous() returns false, nothing changes.
                syncPlaylistIndex();
                if (playlist.previous()) {
                    play(playlist.getCurrentIndex(), -1);
                }
            }
        } else if (ACTION_NEXT.equals(action)) {
            // With MANUAL, a next at the end of the playlist leaves the current track as it is.
            advance(Playlist.ChangeReason.MANUAL);
        }
        // The service is not restarted with a null intent after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before the service leaves the foreground and drops the cache
        // binding, and instance is cleared only if no newer service has taken it.
        releasePlayer();
        stopForeground(STOP_FOREGROUND_REMOVE);
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * PLAY: TRACK_INDEX of the held playlist, from SEEK_TO ms when given. A PLAYLIST_ID other than
     * the held list's waits until that playlist is loaded through PLAYLIST_LOAD_INTENT. Without an
     * index, or for the current track, playback goes on or resumes where it is.
     */
    private void handlePlay(Intent intent) {
        // Any earlier waiting PLAY is dropped, so the newest PLAY wins.
        waitingPlay = null;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY with the held list's id, or with no id at all, skips loading.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            Playlist loaded = loadedPlaylist;
            if (loaded != null && playlistId.equals(loaded.playlistId)) {
                setPlaylist(loaded);
            } else {
                // The load intent is expected to end in cachePlaylist, which runs handlePlay again
                // with this intent.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        waitingPlay = intent;
                        waitingPlaylistId = playlistId;
                        loadIntent.send();
                        return;
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent falls through to the error below.
                        waitingPlay = null;
                    }
                }
                String title = intent.getStringExtra(EXTRA_TITLE);
                // The message names the title, or the playlist id when the PLAY gives no title.
                broadcastError(getString(R.string.audio_service_unable_to_play, (title != null) ? title : playlistId));
                return;
            }
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // Examples: index -1 while stopped plays the playlist's current track; index -1 or the
        // current index while paused resumes; the current index while playing or preparing changes
        // nothing; any other index starts that track.
        if (index == -1 || (index == currentIndex && state != State.Stopped)) {
            if (index == -1 && state == State.Stopped && playlist != null) {
                play(playlist.getCurrentIndex(), seekTo);
            } else {
                resume();
            }
        } else {
            play(index, seekTo);
        }
    }

    /** Loads track index of the playlist and starts it once prepared, at seekTo ms when >= 0. */
    private void play(int index, int seekTo) {
        // With no playlist or an invalid index, only an error is broadcast, and the current player
        // keeps going.
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // The old player is released first, so two tracks never play at once, and its prepared
        // flag is cleared with it.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = playlist.getItem(index);
        // -1 means from the start; onPrepared seeks only for values above 0.
        position = seekTo;
        startPosition = seekTo;
        streaming = false;
        localFile = false;

        // The track and text broadcasts go out before preparing, so the screens switch even when
        // the track then fails.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackChanged);
        Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textChanged);

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String uri = currentItem.uri;
            // Sources are tried in this order: a bundled asset, a local file, a file in the
            // download cache, and only then the network.
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "audio" and uri "001.mp3" open "audio/001.mp3"; without a
                // folder the uri itself is the asset path.
                AssetFileDescriptor afd = getAssets().openFd(
                        (folder != null && folder.length() > 0) ? folder + "/" + uri : uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource with a descriptor lets the caller close it as soon as the call
                // returns.
                afd.close();
            } else if (currentItem.isLocalFile()) {
                player.setDataSource(uri);
                localFile = true;
            } else if (cacheService != null && cacheService.hasFile(uri)) {
                player.setDataSource(cacheService.getFilePath(uri));
                localFile = true;
            } else {
                player.setDataSource(uri);
                streaming = true;
            }
            // Preparing is set before prepareAsync so that onPrepared, which starts only a
            // Preparing track, sees it; the callbacks arrive on the main thread's looper.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Covers a missing asset or file and an invalid uri; fail stops playback and reports
            // the track.
            fail(e.getMessage());
        }
    }

    private void pause() {
        if (state == State.Playing) {
            // Only Playing has a started player to pause.
            player.pause();
            setState(State.Paused);
            // The screens get the position where playback paused, so they can store it.
            broadcastPosition(player.getCurrentPosition());
        } else if (state == State.Preparing) {
            // onPrepared leaves the track paused.
            setState(State.Paused);
        }
    }

    private void resume() {
        if (state == State.Paused) {
            if (isPrepared()) {
                // Paused after preparation: start continues from where playback stopped.
                player.start();
                setState(State.Playing);
            } else {
                // Paused before preparation finished: the state goes back to Preparing, and
                // onPrepared starts the track.
                setState(State.Preparing);
            }
        }
    }

    /** Releases the player and goes Stopped; the notification goes away. */
    private void stop() {
        releasePlayer();
        // -1 so that getCurrentPosition reports no position while stopped.
        position = -1;
        setState(State.Stopped);
    }

    /** The playlist's next(reason) decides what follows the current track; with none playback stops. */
    private void advance(Playlist.ChangeReason reason) {
        if (playlist == null) {
            return;
        }
        syncPlaylistIndex();
        // next(reason) moves the list's index, and on true that index is played from the start.
        if (playlist.next(reason)) {
            play(playlist.getCurrentIndex(), -1);
        } else if (reason != Playlist.ChangeReason.MANUAL) {
            // At the natural end, the service stops itself and removes its notification.
            stop();
            active = false;
            stopSelf();
        }
    }

    /** Lets the playlist step from the track the service is on. */
    private void syncPlaylistIndex() {
        if (playlist.isValidIndex(currentIndex)) {
            playlist.setCurrentIndex(currentIndex);
        }
    }

    private void releasePlayer() {
        // Cleared before release, so isPrepared never reaches a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        // stop keeps currentItem, so the message below still names the failed track.
        stop();
        broadcastError(getString(R.string.audio_service_unable_to_play, getNowPlayingText())
                + ((message != null) ? ": " + message : ""));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek comes before start, so playback begins at the saved point.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = -1;
        position = -1;
        // A track paused while preparing stays prepared and paused until resume starts it.
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With AUTOMATIC, reaching the end of the list stops playback and ends the service.
        advance(Playlist.ChangeReason.AUTOMATIC);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Records the state in the service and its playlist, updates the notification and broadcasts it. */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
            playlist.state = newState;
        }
        if (newState == State.Stopped) {
            // Stopped removes the notification; Paused leaves the foreground but keeps a
            // notification the user can swipe away; Preparing and Playing keep the service in the
            // foreground.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else if (newState == State.Paused) {
            stopForeground(STOP_FOREGROUND_DETACH);
            // notify refreshes the kept notification so that it shows the pause icon.
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The item travels as a Parcelable AudioItem, so receivers read it with
        // getParcelableExtra.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcast(intent);
    }

    /** The now-playing notification; a tap opens the playlist's screen. */
    private Notification buildNotification() {
        // The notification is ongoing except while paused, and the pause icon marks a paused
        // track.
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(state != State.Paused)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE);
        if (playlist != null) {
            builder.setContentText(playlist.title);
            String className = playlist.activityClassName;
            if (className != null && className.length() > 0) {
                // A simple class name gets the app package in front, so "SurahActivity" opens
                // getPackageName() + ".SurahActivity"; a name containing a dot is used as given.
                Intent intent = new Intent().setClassName(this,
                        className.contains(".") ? className : getPackageName() + "." + className);
                // SINGLE_TOP reuses the screen when it is already on top instead of opening a
                // second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and replaces its
                // contents; FLAG_IMMUTABLE is required for PendingIntents on current Android
                // versions.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        }
        return builder.build();
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // A receiver's IntentFilter must include CATEGORY_DEFAULT, since a filter matches only
        // when it lists every category of the intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
