/*
 * Static helpers that resolve theme attributes and app resources against a given Context. The
 * results depend on that context's theme, so a wrapper from getThemedContext yields that theme's
 * values.
 */
package com.rennelor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and sizes read from the app's theme and resources. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, attribute references are followed to the final value. An inline
        // value that is not a resource also has resourceId 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour a theme attribute gives, or -1 when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            // A colour that is opaque white has the same int value, -1, so callers cannot tell it
            // apart from an unset attribute.
            return -1;
        }
        // A reference is read through ContextCompat as a colour resource for this context; an
        // inline colour is already ARGB in data.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        // White is used when the theme gives no primary text colour; for a colour state list,
        // getColor returns the list's default colour.
        TypedArray colors = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return colors.getColor(0, Color.WHITE);
        } finally {
            // recycle runs in finally, so the array is handed back even if reading it throws.
            colors.recycle();
        }
    }

    /** The active colour faded by the theme's alpha for disabled things. */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedArray alpha = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            // Only the alpha byte is scaled and RGB is kept. With activeColor 0xFF336699 and
            // disabledAlpha 0.5, 255 × 0.5 rounds to 128 (0x80), giving 0x80336699. When the theme
            // gives no value, 0.5 is used.
            return (Math.round(Color.alpha(activeColor) * alpha.getFloat(0, 0.5f)) << 24) | (activeColor & 0xFFFFFF);
        } finally {
            alpha.recycle();
        }
    }

    public static boolean isDynamicColumnsEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.dynamic_columns);
    }

    /** In pixels. */
    public static int getColumnWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.column_width);
    }
}
