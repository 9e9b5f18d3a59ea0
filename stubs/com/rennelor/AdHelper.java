/*
 * The ad layout is emptied, and reset does nothing.
 */
package com.rennelor;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: the screens' content ad layout stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void reset() {
    }
}
