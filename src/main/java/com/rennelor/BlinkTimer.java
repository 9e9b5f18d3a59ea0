/*
 * Repeats a task on the main looper: start posts a runnable that reschedules itself after each
 * run, and stop clears the flag and removes any pending post of it.
 */
package com.rennelor;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second until stopped. */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposting from inside the run keeps the chain going, and the first run comes one
                // period after start, not at once.
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    /** Starting a running timer changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
