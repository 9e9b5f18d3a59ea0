/*
 * Checks that ColumnGridLayoutManager sets its span count from the width it is laid out in, not
 * from the count it was built with. Two managers starting at 1 and 2 columns each drive a
 * RecyclerView of fixed width inside one vertical LinearLayout. The activity is driven up to
 * visible so that a layout pass happens before the span counts are read.
 */
package com.rennelor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi")
public class ColumnGridLayoutManagerTest {

    @Test
    public void laidOutWidthGivesTheBestFittingColumnCount() {
        // column_width is 320dp, 320 px at mdpi: 900 px fits 3 columns of 300, 1300 px 4 of 325,
        // also when the count starts at 2.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        Activity activity = controller.get();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // The second constructor argument is the starting span count, which layout is expected to
        // replace.
        ColumnGridLayoutManager narrow = new ColumnGridLayoutManager(activity, 1);
        ColumnGridLayoutManager wide = new ColumnGridLayoutManager(activity, 2);
        for (ColumnGridLayoutManager manager : new ColumnGridLayoutManager[]{narrow, wide}) {
            RecyclerView list = new RecyclerView(activity);
            list.setLayoutManager(manager);
            // Widths of 900 and 1300 px at a fixed 100 px height give the two cases worked through
            // in the comment above.
            content.addView(list, new LinearLayout.LayoutParams(manager == narrow ? 900 : 1300, 100));
        }
        // The activity is created before the content view is set, and visible() attaches its
        // window, which is what lays the lists out.
        controller.create();
        activity.setContentView(content);
        controller.start().resume().visible();

        assertEquals(3, narrow.getSpanCount());
        assertEquals(4, wide.getSpanCount());
    }
}
