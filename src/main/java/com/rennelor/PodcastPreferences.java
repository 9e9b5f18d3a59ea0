/*
 * Answers the screens' player-type question with a constant, so no stored setting changes it.
 */
package com.rennelor;

import android.content.Context;

/** The screens' player settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The streaming player is the only one. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
