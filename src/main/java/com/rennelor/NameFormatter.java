/*
 * Looks up the app's display name from its application info.
 */
package com.rennelor;

import android.content.Context;

/** The app's name, for texts that fall back to it. */
public final class NameFormatter {

    private NameFormatter() {
    }

    /** The string resource of the app's name. */
    public static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameId) {
        // A labelRes of 0 means the label is not a string resource, so the name comes from
        // loadLabel instead of getString.
        return nameId != 0 ? context.getString(nameId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
