/*
 * Turns a millisecond position into m:ss text. Minutes never roll over into hours, so 3,725,000 ms
 * gives 62:05.
 */
package com.rennelor;

import java.util.Locale;

/** Formats playback times for the player controls. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, such as "0:00" or "12:05"; negative times count as 0. */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
