/*
 * Repeats one task on the main thread through a self-reposting tick: start() posts the first tick,
 * each tick runs the task and posts the next, and stop() clears the flag and drops the pending
 * tick.
 */
package quran.tilawatequran.YusufKalo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task repeatedly on the main thread, every INTERVAL_MS, from start() until stop(). The
 * first run comes one interval after start(). Calling start() while running changes nothing.
 */
public class Blinker {
    static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Checked again here because a stop() called from inside task.run() comes before the
            // repost below; the reposted tick then finds running false and ends the chain.
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
