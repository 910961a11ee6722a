/*
 * Posts a self-rescheduling runnable to the main looper. Each run calls the step and posts itself
 * again half a second later, until stop removes it. The first step comes one period after start,
 * not at once.
 */
package com.bellatro.workout_music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the UI thread every half second from start() until stop(). The step flips
 * the time label once per run; the caller shows the label again after stop().
 */
final class ProgressHelper {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    /**
     * Guards start, so a second call can't queue a second chain of ticks running at double rate.
     */
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    ProgressHelper(Runnable step) {
        this.step = step;
    }

    /** Does nothing when already running. */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    void stop() {
        running = false;
        // Removing pending posts stops the chain, since each tick posts the next one only when it
        // runs.
        handler.removeCallbacks(tick);
    }
}
