/*
 * Static helpers that the screens call at fixed points: when they set up a content ad layout, at
 * two lifecycle moments, and when they open another screen through an IntentLauncher.
 */
package quran.tilawatequran.YusufKalo;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the screens' ad and analytics helper. No ad or analytics service is rebuilt in
 * this project: the content ad layout stays empty and hidden, the lifecycle hooks report nothing,
 * and launch() simply starts the activity.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /** Leaves the content ad layout empty and hidden. A null layout is ignored. */
    public static void setupContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            // GONE, unlike INVISIBLE, also gives up the space the layout would take on the screen.
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Lifecycle hook for a stopped screen; nothing is reported. */
    public static void onActivityStopped(Activity activity) {
    }

    /** Lifecycle hook for a restarted screen; nothing is reported. */
    public static void onActivityRestart() {
    }

    /** Starts the launcher's activity (no interstitial ad comes first). */
    public static void launch(Activity activity, IntentLauncher launcher) {
        // The activity is not used; the launcher is called at once and must not be null.
        launcher.launch();
    }
}
