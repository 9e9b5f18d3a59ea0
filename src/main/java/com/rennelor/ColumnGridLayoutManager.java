package com.rennelor;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Class extending GridLayoutManager in order to compute the best
 * number of columns for the width of the attached RecyclerView
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Mirrors the last value passed to setSpanCount, which keeps it in sync.
     */
    protected int spanCount;

    /**
     * Constructor accepting the number of columns
     *
     * @param context
     * @param columnCount The number of columns
     */
    public ColumnGridLayoutManager(final Context context, final int columnCount) {
        super(context, columnCount);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Method providing the number of spans (columns) to be used
     *
     * @param spanCount The original span (column) count
     *
     * @return The new spanCount based on the actual width of the RecyclerView
     */
    protected final int computeSpanCount(final int spanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return spanCount;
        } else if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().
                    addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (ThemeUtils.isDynamicColumnsEnabled(context)) {

            int fixedWidth = recyclerView.getWidth();
            // The configured width is the desired width of one column, whatever the current count.
            int desiredColumnWidth = ThemeUtils.getColumnWidth(context);

            int newSpanCount = spanCount;
            int minDeltaAbs = Integer.MAX_VALUE;
            final int maxAttempts = 9;

            // Tries spanCount through spanCount + 8 and stops at the first worse fit. Example:
            // width 1080 with desired 300 gives 3→360 (off by 60), 4→270 (30), 5→216 (84), so the
            // result is 4.
            for (int numColumns = spanCount, numAttempts = 0, deltaAbs;
                 numAttempts < maxAttempts; numAttempts++) {

                // Integer division, so leftover pixels are ignored.
                int columnSpace = fixedWidth / numColumns;

                deltaAbs = Math.abs(columnSpace - desiredColumnWidth);
                if (deltaAbs < minDeltaAbs) {
                    newSpanCount = numColumns;
                    minDeltaAbs = deltaAbs;
                } else if (deltaAbs > minDeltaAbs) {
                    return newSpanCount;
                }

                ++numColumns;
            }

            return newSpanCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {

        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView,
                                     final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    /**
     * Inner class used to update the number of columns once the RecyclerView has been laid out
     */
    protected final class SpanUpdateListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView view;

        public SpanUpdateListener(RecyclerView view) {
            this.view = view;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {

            // The listener removes itself before recomputing, so it fires only once per
            // registration.
            View view = this.view;

            // Before API 16, only the older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) this.view.getLayoutManager())
                .setSpanCount(computeSpanCount(spanCount));
        }
    }
}
