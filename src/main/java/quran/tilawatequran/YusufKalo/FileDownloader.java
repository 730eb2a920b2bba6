/*
 * Queues download requests by their FROM_URI in a map owned by the main thread and runs them on a
 * single worker thread, so requests run one after another in arrival order. Each Download checks
 * its cancelled flag before it starts and after every read, writes to a ".part" file, and on
 * success renames that file onto TO_PATH; every outcome goes out as a local broadcast built by
 * answer(). When a Download ends, its cleanup is posted back to the main thread, which removes its
 * map entry and stops the service once the map is empty.
 */
package quran.tilawatequran.YusufKalo;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time on a worker thread, through a temporary
 * file that is renamed to TO_PATH when complete. The action
 * "quran.tilawatequran.YusufKalo.FileDownloader.action.CANCEL" cancels the download of FROM_URI,
 * running or queued. Answers with local broadcasts "quran.tilawatequran.YusufKalo.FileDownloader.broadcast."
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES: 0 when unknown), DOWNLOADED, CANCELLED and
 * ERROR (ERROR_MESSAGE), each with FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "quran.tilawatequran.YusufKalo.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "quran.tilawatequran.YusufKalo.FileDownloader.broadcast.";
    private static final String EXTRA = "quran.tilawatequran.YusufKalo.extra.";

    /** Time between two PROGRESS broadcasts, in milliseconds. */
    private static final long PROGRESS_INTERVAL = 250;

    /**
     * Running or queued downloads by FROM_URI; read and changed only on the main thread, from
     * onStartCommand and from the cleanup each Download posts.
     */
    private final Map<String, Download> downloads = new HashMap<>();
    private ExecutorService executor;
    private Handler handler;
    /**
     * Kept so that stopSelf(lastStartId) does nothing when a newer start command has arrived
     * since, under Service's start id rule.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();

        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;

        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            Download download = (fromUri != null) ? downloads.get(fromUri) : null;

            if (ACTION_CANCEL.equals(intent.getAction())) {
                if (download != null) {
                    download.cancelled = true;
                } else {
                    // Nothing runs for it (for example after a restart), so its state is settled
                    // at once.
                    send("CANCELLED", intent);
                    stopIfIdle();
                }
            } else if (fromUri != null && fromUri.length() > 0 && (download == null || download.cancelled)) {
                download = new Download(intent);
                downloads.put(fromUri, download);
                executor.execute(download);
            }
        }

        // The system does not recreate the service after killing it unless start intents are still
        // pending, so an interrupted download is not resumed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancelled tasks stop at their next check; shutdown does not interrupt the running task
        // but lets it reach that check.
        for (Download download : downloads.values()) {
            download.cancelled = true;
        }
        executor.shutdown();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            // Because a start id is passed, the stop is skipped if a later start command arrived,
            // so a request received meanwhile is not dropped.
            stopSelf(lastStartId);
        }
    }

    /**
     * An answer to request: every answer carries the request's FROM_URI, TO_PATH,
     * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
     */
    private Intent answer(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // Copied only when present, so answers to requests without one carry no such extra.
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }

        return intent;
    }

    private void send(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer(name, request));
    }

    private void sendProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = answer("PROGRESS", request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = answer("ERROR", request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private final class Download implements Runnable {
        final Intent request;
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
        }

        @Override
        public void run() {
            try {
                download();
            } finally {
                // Posted in finally so the map entry is removed on every outcome, and posted to
                // the main thread because only that thread touches downloads.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
                        // Identity check: if a cancelled download was replaced by a new request
                        // for the same uri, the old task must not remove the new entry.
                        if (downloads.get(fromUri) == Download.this) {
                            downloads.remove(fromUri);
                        }
                        stopIfIdle();
                    }
                });
            }
        }

        private void download() {
            // A download cancelled while queued never opens a connection; it only reports
            // CANCELLED.
            if (cancelled) {
                send("CANCELLED", request);
                return;
            }

            String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
            String toPath = request.getStringExtra(EXTRA + "TO_PATH");
            if (toPath == null || toPath.length() == 0) {
                sendError(request, getString(R.string.download_no_destination));
                return;
            }
            File target = new File(toPath);
            boolean overwrite = request.getBooleanExtra(EXTRA + "OVERWRITE", false);
            // Without OVERWRITE an existing file is kept and the request fails.
            if (target.exists() && !overwrite) {
                sendError(request, getString(R.string.download_file_exists, toPath));
                return;
            }

            send("DOWNLOADING", request);

            // Data goes to a side file, so TO_PATH is written only by the rename of a finished
            // file below.
            File temp = new File(toPath + ".part");
            URLConnection connection = null;
            try {
                connection = new URL(fromUri).openConnection();
                // Connect timeout 15 s, and 30 s for each read; either one raises an IOException,
                // which is handled as an error below.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null && accept.length() > 0) {
                    connection.setRequestProperty("Accept", accept);
                }

                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection http = (HttpURLConnection) connection;
                    int code = http.getResponseCode();
                    if (code < 200 || code >= 300) {
                        // Header field 0 is the status line, such as "HTTP/1.1 404 Not Found";
                        // when it is absent the message is built from the code and the reason.
                        String statusLine = http.getHeaderField(0);
                        if (statusLine == null) {
                            statusLine = code + " " + http.getResponseMessage();
                        }
                        sendError(request, statusLine);
                        return;
                    }
                }

                String contentType = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (contentType != null && unacceptable != null) {
                    // Drops parameters and case before comparing: "Audio/MPEG; charset=x" becomes
                    // "audio/mpeg".
                    String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                    for (String type : unacceptable) {
                        if (mimeType.equalsIgnoreCase(type)) {
                            sendError(request, getString(R.string.download_unacceptable_type, mimeType));
                            return;
                        }
                    }
                }

                // An unknown length (-1) becomes 0, which the broadcasts and the completeness
                // check read as unknown.
                long total = Math.max(0L, connection.getContentLengthLong());
                long done = 0;
                // Starting at 0 makes the first chunk always send a PROGRESS broadcast; after that
                // at most one goes out per PROGRESS_INTERVAL.
                long lastProgressTime = 0;
                File parent = temp.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[16384];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after a read, so a cancelled chunk is not written; the partial
                        // file is deleted below.
                        if (cancelled) {
                            break;
                        }
                        out.write(buffer, 0, count);
                        done += count;

                        long now = System.currentTimeMillis();
                        if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                            lastProgressTime = now;
                            sendProgress(request, done, total);
                        }
                    }
                }

                if (cancelled) {
                    temp.delete();
                    send("CANCELLED", request);
                    return;
                }

                // A stream that ends early fails: with total 10000 and done 8000 this throws, and
                // the catch deletes the part file and sends ERROR.
                if (total > 0 && done < total) {
                    throw new IOException(getString(R.string.download_incomplete, done, total));
                }
                // With an unknown length the final PROGRESS reports done as total, for example
                // 5000 of 5000, so listeners see completion.
                sendProgress(request, done, (total > 0) ? total : done);

                if (overwrite) {
                    // The old file is removed first so the rename meets no existing target.
                    target.delete();
                }
                if (!temp.renameTo(target)) {
                    throw new IOException(getString(R.string.download_unable_to_save, toPath));
                }

                send("DOWNLOADED", request);
            } catch (IOException | RuntimeException ex) {
                // Any failure after DOWNLOADING removes the partial file; an exception without a
                // message is reported by its class's simple name.
                temp.delete();
                String message = ex.getLocalizedMessage();
                sendError(request, (message != null && message.length() > 0) ? message : ex.getClass().getSimpleName());
            } finally {
                // Disconnecting here covers every path, including the early returns for a bad
                // status or an unacceptable type.
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        }
    }
}
