/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * item, folder and sound type from the extras, openTrack opens an asset, a local file or an HTTP
 * stream, and copy writes it into the type's public folder before the copy is registered and set
 * as the default. Any IOException or RuntimeException along the way deletes the copy and becomes
 * an ERROR broadcast carrying the exception's message. Both outcomes go through
 * LocalBroadcastManager, so only receivers in this process hear them.
 */
package quran.tilawatequran.YusufKalo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it to the public sounds
 * folder of that type, adds it to the MediaStore and sets it with RingtoneManager. The outcome is
 * broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action name is this prefix plus a suffix; EXTRA_ERROR_MESSAGE alone is built
     * on a different prefix.
     */
    private static final String PREFIX = "quran.tilawatequran.YusufKalo.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";
    static final String EXTRA_ERROR_MESSAGE = "quran.tilawatequran.YusufKalo.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type counts as a ringtone, and getDirectoryName sends any value other than
        // notification or alarm to the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        File file = null;
        try {
            // Thrown as an IOException so the ERROR broadcast carries the localized text instead
            // of a bare failure.
            if (item == null || item.uri == null || item.uri.length() == 0) {
                throw new IOException(getString(R.string.set_ringtone_no_track));
            }
            File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
            // The result of mkdirs is ignored; a folder that cannot be made surfaces when copy
            // opens its FileOutputStream, which lands in the error path.
            dir.mkdirs();
            // The copy is named after the last segment of the track's uri, for example
            // "track2.mp3"; a uri without one falls back to "track", and an existing file of that
            // name is overwritten.
            String name = Uri.parse(item.uri).getLastPathSegment();
            file = new File(dir, (name != null && name.length() > 0) ? name : "track");
            // file is set before the copy starts, so a copy that fails halfway leaves a reference
            // for the catch block to delete.
            copy(openTrack(item, folder), file);

            // The guess uses only the extension; when it is unknown, the MIME_TYPE below falls
            // back to audio/mpeg.
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // For the three known types exactly one of these flags is true; any other type sets
            // all three false while its file went to the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri soundUri = null;
            try {
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } catch (IllegalArgumentException | SecurityException e) {
                // A MediaStore that takes no file path (_data) from apps: the file's own uri serves.
            }
            if (soundUri == null) {
                soundUri = Uri.fromFile(file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            broadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            if (file != null) {
                // Runs whether the failure came during the copy or after it, for example in
                // setActualDefaultRingtoneUri, so a finished copy is deleted too.
                file.delete();
            }
            Intent error = new Intent(BROADCAST_ERROR);
            // getMessage can be null, in which case receivers get a null message extra.
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            broadcast(error);
        }
    }

    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** The track's data: the bundled asset, a local file, or the download. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a folder the asset path is folder + "/" + uri: folder "audio" and uri
            // "track1.wav" open "audio/track1.wav". Without a folder the uri alone is the path.
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocalFile()) {
            // A "file:" uri is reduced to its path; any other value is taken as a path already.
            return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // getResponseCode sends the request. Only a 2xx answer is read; any other code closes the
        // connection and fails with the code and the uri in the message.
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + item.uri);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, File to) throws IOException {
        // Taking in as a resource closes it even when the FileOutputStream cannot be opened, since
        // resources already opened are closed on failure.
        try (InputStream input = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT, because an intent category missing from
        // a filter makes the match fail.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
