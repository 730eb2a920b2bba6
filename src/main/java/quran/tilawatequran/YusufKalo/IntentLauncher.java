/*
 * Pairs a Context with an Intent at construction so that the activity start can happen later, when
 * launch calls startActivity on that stored context.
 */
package quran.tilawatequran.YusufKalo;

import android.content.Context;
import android.content.Intent;

/**
 * An activity start kept for later: ActivityHelper.launch runs it.
 */
public class IntentLauncher {
    private final Context context;
    private final Intent intent;

    public IntentLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    /** Starts the intent's activity from the context given at construction. */
    public void launch() {
        context.startActivity(intent);
    }
}
