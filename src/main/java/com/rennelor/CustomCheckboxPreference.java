/*
 * Makes a CheckBoxPreference whose title wraps over several lines: after the standard binding it
 * finds the title TextView and switches off single-line mode.
 */
package com.rennelor;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * CheckBoxPreference whose title is allowed to span several lines
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    /**
     * The four constructors only pass their arguments to super, so the preference can be built in
     * code or inflated with or without style attributes.
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView tv = (TextView) holder.findViewById(android.R.id.title);

        // A layout without a title view is bound unchanged.
        if (tv != null) {
            tv.setSingleLine(false);
        }
    }
}
