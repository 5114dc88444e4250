/*
 * A single Runnable, tick, runs the task and then reposts itself on the main-thread handler. The
 * period is therefore 500 ms measured from the end of each run.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(). The screens flip
 * their time label with it.
 */
final class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The task runs before the repost, so a task that throws ends the chain.
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    Blinker(Runnable task) {
        this.task = task;
    }

    /** Starts ticking now; a running blinker starts over rather than ticking twice as often. */
    void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
