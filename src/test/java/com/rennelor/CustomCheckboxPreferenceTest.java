/*
 * Checks that binding CustomCheckboxPreference to the support library's standard preference row
 * turns off single-line mode on its title. The row is inflated alone and wrapped in a test view
 * holder, so no preference screen is needed.
 */
package com.rennelor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleMaySpanSeveralLines() {
        Context context = RuntimeEnvironment.getApplication();
        View row = LayoutInflater.from(context)
                .inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = (TextView) row.findViewById(android.R.id.title);
        // Confirms the stock layout starts single-line, so the later assertion shows a change made
        // by binding.
        assertTrue(title.isSingleLine());

        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertFalse(title.isSingleLine());
    }
}
