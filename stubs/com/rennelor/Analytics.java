/*
 * Events are only written to the log.
 */
package com.rennelor;

import android.util.Log;

/**
 * Stand-in for the analytics service: each event is written to the log.
 */
public final class Analytics {

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
