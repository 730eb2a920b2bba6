/*
 * Gives the name to show for the app: a given string resource or, failing that, the application
 * label the package manager reports.
 */
package quran.tilawatequran.YusufKalo;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's display name, for share texts.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource res, or the application label when res is -1 or 0. A number that names
     * no string resource (Podcast33119_Episode passes a list index) also gives the label.
     */
    public static String getAppName(Context context, int res) {
        // 0 is never a valid resource id, and -1 is how callers say none.
        if (res != -1 && res != 0) {
            try {
                return context.getString(res);
            } catch (Resources.NotFoundException e) {
                // Not a string resource: fall through to the label.
            }
        }
        // loadLabel reads the manifest label whether it is written as a literal or as a resource.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The resource id of the application label, 0 when the label is not a resource. */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }
}
