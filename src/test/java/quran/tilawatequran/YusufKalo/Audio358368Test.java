/*
 * Drives the launcher activity Audio358368 under Robolectric, with a TestHost that registers pages
 * by URL and answers binds to the cache and audio services. Each test launches the screen and acts
 * only through its views, menus, context menus, dialogs and permission results. After any step
 * that reaches a service, a test calls host.deliver() or TestHost.idle() before it checks the
 * screen, the services or the system settings. Async tasks run inline, so track info is ready once
 * its menu entry is picked, and idleFor advances looper time for playback and blinking.
 */
package quran.tilawatequran.YusufKalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The track list screen, started as the launcher does, used through its views and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio358368Test {
	/**
	 * The feed of the sample playlist; setUp serves it with two items, which become the rows E1
	 * and E2.
	 */
	private static final String FEED = "http://audio.example.com/recitations.xml";
	/**
	 * The expected row order: the three sample tracks, then the feed's two episodes.
	 */
	private static final List<String> TITLES = Arrays.asList("Bundled sample", "Remote sample", "Live radio", "E1", "E2");
	/**
	 * The only runtime permission the sound-setting steps request; answer reports it as the
	 * requested name.
	 */
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private TestHost host;

	@Before
	public void setUp() throws Exception {
		host = new TestHost();
		// A minimal RSS feed with two enclosures; each item's title becomes a row's title.
		host.page(FEED, "application/rss+xml", "<rss version=\"2.0\"><channel><title>R</title>"
				+ "<item><title>E1</title><enclosure url=\"http://audio.example.com/e1.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>E2</title><enclosure url=\"http://audio.example.com/e2.mp3\" type=\"audio/mpeg\"/></item>"
				+ "</channel></rss>");
		// Both services answer binds before any launch, so the screen's binds during setup find
		// them.
		host.answerBinds(AudioCacheService.class, "quran.tilawatequran.YusufKalo.AudioCache.action.START", null);
		host.answerBinds(AudioService.class, AudioService.ACTION_START);
		// The track info tasks run at once on the thread that starts them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		host.close();
	}

	private ActivityController<Audio358368> launch() {
		// setup() takes the activity through create, start, postCreate, resume and visible, as a
		// real launch does.
		ActivityController<Audio358368> controller = Robolectric.buildActivity(Audio358368.class).setup();
		host.deliver();
		return controller;
	}

	private static ListView list(Activity a) {
		return (ListView) ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(0);
	}

	/** Every row's title as the list's adapter binds it. */
	private static List<String> rowTitles(Activity a) {
		ListView list = list(a);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built anew with a null convertView, so the titles come from the adapter
			// and not from the rows on screen.
			titles.add(text(list.getAdapter().getView(i, null, list), R.id.row_title));
		}
		return titles;
	}

	private static AudioItem item(Activity a, int i) {
		// Returns the live AudioItem, so a test that changes its fields changes what the screen
		// uses next.
		return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(i);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static Menu menu(Activity a) {
		return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
	}

	private static void select(Activity a, int id) {
		// Goes straight to onOptionsItemSelected with the toolbar's own item, without tapping the
		// menu view.
		a.onOptionsItemSelected(menu(a).findItem(id));
	}

	/** Long-presses row i and picks the entry with that title from the context menu it shows. */
	private static void contextMenu(Activity a, int row, String entry) {
		// Fails the test when the row did not handle the long press, that is, when no context menu
		// was shown.
		assertTrue(list(a).getChildAt(row).performLongClick());
		pick(entry);
	}

	/** Picks the entry with that title from the context menu shown. */
	private static void pick(String entry) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Looked up by title, so a missing entry fails with the entry's name as the message.
		int index = entries(menu).indexOf(entry);
		assertTrue(entry, index >= 0);
		shadowOf(menu).clickOnItem(index);
		TestHost.idle();
	}

	private static List<String> entries(AlertDialog menu) {
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
			entries.add(((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle().toString());
		}
		return entries;
	}

	private static List<String> contextEntries(Activity a, int row) {
		list(a).getChildAt(row).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Dismissed before its entries are read, so the next long press starts with no menu open;
		// the dialog's adapter is still readable afterwards.
		menu.dismiss();
		return entries(menu);
	}

	private static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		TestHost.idle();
	}

	/** Answers the screen's permission request as the system's permission screen does; returns its code. */
	private static int answer(Activity a, int... results) {
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		// Builds the result the system's permission screen returns. With no results the names
		// array is empty too, as in a cancelled request.
		shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, results.length == 0 ? new String[0] : new String[] {STORAGE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		// The returned code lets tests check that the ringtone, notification and alarm picks
		// request with 1, 2 and 3.
		return request.requestCode;
	}

	/** Closes the info dialog with its button. Robolectric's showDialog prepares a dialog only when it
	 *  creates it, so the dialog is dropped too: the next show prepares it again, as the framework does. */
	private static void closeInfo(Activity a) {
		button(AlertDialog.BUTTON_POSITIVE);
		a.removeDialog(2);
	}

	private static View info() {
		return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.scrollview);
	}

	private static String shared(Activity a) {
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static void idleFor(long ms) {
		// Advances the main looper's clock, so delayed posts such as the position updates and the
		// blink run as if that time had passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The first start expands the sample (fetching its feed) and saves it; the next start loads it. */
	@Test
	public void startShowsTheSampleTracksExpandedThenLoaded() {
		ActivityController<Audio358368> first = launch();
		assertEquals(TITLES, rowTitles(first.get()));
		// SAVED after the first launch shows that the expansion ended with the playlist written to
		// its file.
		assertEquals(PlaylistStatus.SAVED, Audio358368_PlaylistManager.getStatus(first.get()));
		first.pause().stop().destroy();
		host.deliver();
		host.pages.clear(); // only the saved file can give the feed's episodes now
		assertEquals(TITLES, rowTitles(launch().get()));
	}

	/** A tapped row plays; the controls, title and times follow; paused, the time blinks. */
	@Test
	public void tapARowPlaysAndTheControlsFollow() {
		Audio358368 a = launch().get();
		AudioService service = host.service(AudioService.class);
		// Row 0 is the bundled sample, whose total time the screen shows as 0:10.
		list(a).getChildAt(0).performClick();
		host.deliver();
		assertTrue(service.isPlaying());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertEquals("Bundled sample", text(a, R.id.track_title));
		assertEquals("0:10", text(a, R.id.time_total));
		// 2500 ms of playback reads "0:02", because TimeFormatter truncates to whole seconds.
		idleFor(2500);
		assertEquals("0:02", text(a, R.id.time_current));
		// The playing row's title turns bold through TrackViewHolder.bind.
		assertEquals(Typeface.BOLD, ((TextView) list(a).getChildAt(0).findViewById(R.id.row_title)).getTypeface().getStyle());

		click(a, R.id.pause);
		host.deliver();
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		View time = a.findViewById(R.id.time_current);
		// While paused, the time hides after 500 ms and shows again after the next 500 ms.
		idleFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		idleFor(500);
		click(a, R.id.play);
		host.deliver();
		assertTrue(service.isPlaying());
		// Resuming leaves the time visible, even though the blink was halfway through a cycle.
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());

		SeekBar seekBar = a.findViewById(R.id.seekbar);
		// Called with fromUser true, as a drag would be, so the screen seeks the service; the
		// progress is in milliseconds, and 6000 reads "0:06".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
		TestHost.idle();
		assertEquals(6000, service.getCurrentPosition());
		assertEquals("0:06", text(a, R.id.time_current));

		click(a, R.id.next);
		host.deliver();
		assertEquals("Remote sample", text(a, R.id.track_title));
		click(a, R.id.prev);
		host.deliver();
		assertEquals("Bundled sample", text(a, R.id.track_title));
		// Stop comes from the options menu; it must clear the title, reset the time and show the
		// play button again.
		select(a, R.id.stop);
		host.deliver();
		assertTrue(service.isStopped());
		assertEquals("", text(a, R.id.track_title));
		assertEquals("0:00", text(a, R.id.time_current));
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
	}

	/** Shuffle and repeat from the indicators and the options menu reach the player and outlive a restart. */
	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() {
		ActivityController<Audio358368> first = launch();
		Audio358368 a = first.get();
		AudioService service = host.service(AudioService.class);
		// A tap on an indicator toggles its mode and toasts the new state; the menu's radio
		// entries then set the modes directly.
		click(a, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		select(a, R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		select(a, R.id.shuffle_mode_on);
		click(a, R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		select(a, R.id.repeat_mode_all);
		// The modes must outlast a full teardown of the first screen, and the second screen shows
		// them as checked menu items.
		first.pause().stop().destroy();
		host.deliver();

		Audio358368 b = launch().get();
		assertTrue(menu(b).findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu(b).findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
	}

	/** Refresh shows its progress action until the expansion ends; share sends the code's text. */
	@Test
	public void refreshShowsProgressAndShareSendsText() {
		Audio358368 a = launch().get();
		MenuItem refresh = menu(a).findItem(R.id.refresh);
		select(a, R.id.refresh);
		// During the refresh the menu item's action view is a ProgressBar; once the expansion ends
		// it is removed.
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		host.deliver();
		assertNull(refresh.getActionView());
		assertEquals(TITLES, rowTitles(a));

		select(a, R.id.share);
		assertEquals("Listening to Tilawat-e-Quran", shared(a));
		list(a).getChildAt(1).performClick();
		host.deliver();
		select(a, R.id.share);
		// Once a remote track plays, the share text names it and adds its uri; the bundled row
		// shared next from the context menu adds no uri.
		assertEquals("Listening to Remote sample http://audio.example.com/track2.mp3", shared(a));
		contextMenu(a, 0, "Share");
		assertEquals("Listening to Bundled sample", shared(a));
	}

	/** Track info of a bundled track, a remote file and a live stream; the toast when it fails. */
	@Test
	public void trackInfoFromTheContextMenu() throws Exception {
		// The live stream's stats page holds six numbers and the song, which the dialog shows as
		// listeners, online state, peak, maximum, unique listeners, bitrate and now playing.
		host.page("http://radio.example.org:8000/7.html", "text/html",
				"<html><body>12,1,40,500,9,128,Surah Al-Fatiha</body></html>");
		// The screen opens the bundled file's descriptor itself: every descriptor stands for it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "track1.wav");
		// Each source gets only one tag, so each info dialog must hide the field the other source
		// has.
		ShadowMediaMetadataRetriever.addMetadata("track1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Yusuf Kalo");
		ShadowMediaMetadataRetriever.addMetadata("http://audio.example.com/track2.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz 2");
		Audio358368 a = launch().get();

		contextMenu(a, 0, "Track info");
		assertEquals("Bundled sample", text(info(), R.id.title_text));
		assertEquals("Yusuf Kalo", text(info(), R.id.artist_text));
		assertEquals(View.GONE, info().findViewById(R.id.album_text).getVisibility());
		assertEquals("A short sample that ships with the app.", text(info(), R.id.description_text));
		closeInfo(a);

		contextMenu(a, 1, "Track info");
		assertEquals("Remote sample", text(info(), R.id.title_text));
		assertEquals("Juz 2", text(info(), R.id.album_text));
		assertEquals(View.GONE, info().findViewById(R.id.artist_text).getVisibility());
		closeInfo(a);

		contextMenu(a, 2, "Track info");
		String nl = System.lineSeparator();
		// A live stream's title line joins the item title and the song with a blank line between
		// them.
		assertEquals("Live radio" + nl + nl + "Surah Al-Fatiha", text(info(), R.id.title_text));
		assertEquals("Server is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
				+ "Maximum listeners: 500" + nl + "Bitrate: 128 kbit/s", text(info(), R.id.shoutcast_text));
		closeInfo(a);

		// An asset uri that does not exist makes the read fail, and the screen shows a toast
		// instead of the dialog.
		item(a, 0).uri = "missing.wav";
		contextMenu(a, 0, "Track info");
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	/** The sounds set through the write-settings and storage steps; refusals (live stream, no storage, no telephony) with their toasts. */
	@Test
	public void ringtoneNotificationAndAlarmThroughThePermissionSteps() {
		Audio358368 a = launch().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = a.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ERRORED);
		// Write-settings is refused and storage denied, so the ringtone pick has to pass both
		// steps: the settings screen first, then the storage request.
		shadowOf(host.app).denyPermissions(STORAGE);

		contextMenu(a, 0, "Set as ringtone");
		button(AlertDialog.BUTTON_POSITIVE);
		// Returning from the settings screen with the op now allowed moves on to the storage
		// request, which is answered next.
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		shadowOf(host.app).grantPermissions(STORAGE);
		assertEquals(1, answer(a, PackageManager.PERMISSION_GRANTED));
		host.deliver();
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE).toString().contains("track1"));

		shadowOf(host.app).denyPermissions(STORAGE);
		// This pick also starts with a dialog whose positive button continues, here with the
		// rationale flag set; write-settings is already allowed, so the storage request follows
		// directly.
		shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		contextMenu(a, 0, "Set as notification sound");
		button(AlertDialog.BUTTON_POSITIVE);
		shadowOf(host.app).grantPermissions(STORAGE);
		assertEquals(2, answer(a, PackageManager.PERMISSION_GRANTED));
		host.deliver();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));

		// Storage is granted and settings allowed, so the alarm is set with no dialog and no
		// request.
		contextMenu(a, 0, "Set as alarm sound");
		host.deliver();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));

		// Row 2 is the live stream, which is refused before any permission step.
		contextMenu(a, 2, "Set as alarm sound");
		assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextMenu(a, 0, "Set as notification sound");
		assertEquals("Unable to set the notification sound: no external storage is available.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Telephony gone while the menu is open, then the next menu offers no ringtone.
		assertTrue(list(a).getChildAt(0).performLongClick());
		// The phone type changes after the menu was built, so the ringtone entry is still offered,
		// and picking it must be refused by a check made at pick time.
		shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		pick("Set as ringtone");
		assertEquals("This device has no telephony, so it has no ringtone to set.", ShadowToast.getTextOfLatestToast());
		// A menu built without telephony leaves out the ringtone entry but still offers the alarm.
		assertFalse(contextEntries(a, 0).contains("Set as ringtone"));
		assertTrue(contextEntries(a, 0).contains("Set as alarm sound"));
	}

	/** The share text's parts: title with artist, album and year as given; a remote file's uri; the uri alone. */
	@Test
	public void shareTextParts() {
		Audio358368 a = launch().get();
		AudioItem bundled = item(a, 0);
		// Set on the live item, so the next share reads these fields without a rebind.
		bundled.artist = "A";
		bundled.album = "B";
		bundled.year = "Y";
		contextMenu(a, 0, "Share");
		// The parts appear in artist, album, year order, joined by ", " in parentheses, and only
		// the ones set appear, as the remote case without an album shows.
		assertEquals("Listening to Bundled sample (A, B, Y)", shared(a));
		AudioItem remote = item(a, 1);
		remote.artist = "A";
		remote.year = "Y";
		contextMenu(a, 1, "Share");
		assertEquals("Listening to Remote sample (A, Y) http://audio.example.com/track2.mp3", shared(a));
		// With an empty title the text falls back to the uri alone.
		remote.title = "";
		contextMenu(a, 1, "Share");
		assertEquals("Listening to http://audio.example.com/track2.mp3", shared(a));
	}

	/** The player's broadcasts change the screen only while the service holds the screen's playlist. */
	@Test
	public void broadcastForAnotherPlaylistIsIgnored() {
		Audio358368 a = launch().get();
		AudioService service = host.service(AudioService.class);
		Intent nowPlaying = new Intent(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
				.putExtra(AudioService.EXTRA_NOW_PLAYING_TEXT, "Another track");
		Intent paused = new Intent(AudioService.BROADCAST_STATE_CHANGED).putExtra(AudioService.EXTRA_STATE, "Paused");
		// While the service holds another playlist, both broadcasts must leave the title and the
		// time as they were.
		service.setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
		LocalBroadcastManager.getInstance(a).sendBroadcast(nowPlaying);
		LocalBroadcastManager.getInstance(a).sendBroadcast(paused);
		// 500 ms is one blink half-period, enough for a Paused state to hide the time had it been
		// applied.
		idleFor(500);
		assertEquals("No track", text(a, R.id.track_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());

		// Giving the service back the manager's current playlist makes the same two broadcasts
		// take effect.
		service.setPlaylist(Audio358368_PlaylistManager.getCurrentPlaylist());
		LocalBroadcastManager.getInstance(a).sendBroadcast(nowPlaying);
		LocalBroadcastManager.getInstance(a).sendBroadcast(paused);
		idleFor(500);
		assertEquals("Another track", text(a, R.id.track_title));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
	}

	/** Permission answers: a denial or an empty answer sets nothing; any answer, another code's too, ends the request. */
	@Test
	public void permissionResultCodes() {
		Audio358368 a = launch().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).denyPermissions(STORAGE);
		contextMenu(a, 0, "Set as alarm sound");
		// Code 3 belongs to the alarm pick; a denial sets no alarm, and the empty answer that
		// follows sets none either.
		assertEquals(3, answer(a, PackageManager.PERMISSION_DENIED));
		contextMenu(a, 0, "Set as alarm sound");
		answer(a);
		host.deliver();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
		contextMenu(a, 0, "Set as alarm sound");
		// An answer for an unknown code still ends the pending request, so the later grant finds
		// no selected item and shows a toast.
		a.onRequestPermissionsResult(99, new String[0], new int[0]);
		answer(a, PackageManager.PERMISSION_GRANTED);
		assertEquals("Could not get the selected item.", ShadowToast.getTextOfLatestToast());
		// A fresh pick starts a new request, and granting it sets the alarm.
		contextMenu(a, 0, "Set as alarm sound");
		answer(a, PackageManager.PERMISSION_GRANTED);
		host.deliver();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
	}

	/** Rule: the cache pass on each cache connection restarts a queued download while connected. */
	@Test
	public void cachePassRequeuesQueuedDownloadsWhileConnected() {
		ActivityController<Audio358368> controller = launch();
		String uri = item(controller.get(), 1).uri;
		// Marks the remote track QUEUED in the cache service before the screen connects to it
		// again.
		host.service(AudioCacheService.class).setStatus(uri, CacheItem.CacheItemStatus.QUEUED);
		// Stopping and restarting makes the screen connect to the cache again, which runs the
		// cache pass.
		controller.pause().stop().restart().start().resume();
		TestHost.idle();
		Intent download = null;
		// Keeps the last FileDownloader start, which must carry the queued uri as its source
		// extra.
		for (Intent started : shadowOf(host.app).getAllStartedServices()) {
			if (FileDownloader.class.getName().equals(started.getComponent().getClassName())) {
				download = started;
			}
		}
		assertNotNull("a queued download starts again on the next pass", download);
		assertEquals(uri, download.getStringExtra("quran.tilawatequran.YusufKalo.extra.FROM_URI"));
	}
}
