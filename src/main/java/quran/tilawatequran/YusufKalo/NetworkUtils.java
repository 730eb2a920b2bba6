/*
 * Static checks to make before network or storage work: connectivity comes from
 * ConnectivityManager through the application object, and storage state comes from Environment.
 */
package quran.tilawatequran.YusufKalo;

import android.app.AppGlobals;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks. Callers hold no Context, so the application is taken from
 * AppGlobals (set by the system before any app code runs).
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** True when the active network is connected. */
    public static boolean isOnline() {
        Context context = AppGlobals.getInitialApplication();
        // Before an application object exists there is nothing to ask, so the device counts as
        // offline.
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no connectivity service and having no active network both count as offline.
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    public static boolean isOffline() {
        return !isOnline();
    }

    /** True when external storage is mounted, read-only or writable. */
    public static boolean isStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Either mounted state is enough for reading; canDownload below accepts only the writable
        // one.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** True when external storage is mounted writable, so a download can be stored. */
    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
