/*
 * Gives fixed answers to the cache's setting checks; only the storage check reads the device's
 * state.
 */
package com.rennelor;

import android.os.Environment;

/**
 * The audio cache's settings. The app has no settings screen, so downloading and keeping
 * downloads are always on.
 */
public final class ConnectionPrefs {

    private ConnectionPrefs() {
    }

    public static boolean isDownloadAllowed() {
        return true;
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    /** The cache directory lies on external storage, which must be mounted. */
    public static boolean isStorageReady() {
        // Any other state, a read-only mount included, gives false, because only the exact
        // MEDIA_MOUNTED string matches.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
