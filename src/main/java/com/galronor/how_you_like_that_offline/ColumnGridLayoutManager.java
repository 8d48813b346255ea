package com.galronor.how_you_like_that_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This is a modified GridLayoutManager which manages assigning the span count for a grid format
 * based on the width of the recycler view.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The current span count.
     */
    protected int spanCount;

    /**
     * Reference to the Recycler View we will need to reach out to for width and viewtreeobserver.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Standard constructor.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Calculates the span count based on the view width.
     */
    protected final int computeSpanCount(int spanCount) {

        // Kept as the result whenever no better count is found: view detached, width unknown, or
        // no custom column width.
        int optimumSpanCount = spanCount;

        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        final int recyclerViewWidth = recyclerView.getWidth();
        // Width 0 means the view has not been laid out yet. Each such call registers another
        // one-shot listener.
        if (recyclerViewWidth == 0) {

            // Try again when the width is known.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));

            return spanCount;
        }

        final Context context = recyclerView.getContext();
        final boolean hasCustomColumnWidth = GridSettings.hasColumnWidth(context);
        if (hasCustomColumnWidth) {

            // The setting is the target column width, whatever the current count.
            final int optimumColumnWidth = GridSettings.getColumnWidth(context);

            int difference = Integer.MAX_VALUE;
            int lastDifference = difference;

            // Try span counts from 1 up to 8 more than spanCount.
            final int maxSpanCount = spanCount + 9;

            // Example: a 1080-pixel view with target 300 tries counts 1 to 4, giving widths 1080,
            // 540, 360 and 270 (off by 780, 240, 60 and 30). Count 5 gives 216, off by 84, so 4 is
            // returned.
            for (int newSpanCount = 1; newSpanCount < maxSpanCount; newSpanCount++) {

                // Calculate the column width for this span count.
                final int newOptimalColumnWidth = recyclerViewWidth / newSpanCount;

                // Calculate how different this is to the optimal width.
                final int newDifference = Math.abs(newOptimalColumnWidth - optimumColumnWidth);

                // Set the new span count if this is closer to the local optimum than before.
                if (newDifference < difference) {
                    optimumSpanCount = newSpanCount;
                    difference = newDifference;
                }

                // Stop when we get further away from the optimum than before.
                else {
                    // An equal difference neither replaces the result nor ends the search, so ties
                    // keep the smaller count.
                    if (newDifference > lastDifference) {
                        return optimumSpanCount;
                    }
                }

                lastDifference = newDifference;
            }
        }

        return optimumSpanCount;
    }

    /**
     * Respond to the attachment of the Recycler View by getting a reference and calculating the span count.
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Recomputed from the view's current width, so the count can grow or shrink.
        setSpanCount(computeSpanCount(spanCount));
    }

    /**
     * Respond to the detachment of the Recycler View by forgetting about the Recycler View.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // computeSpanCount returns its input unchanged until the view is attached again.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Set the new span count.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {

            // Forget about this listener on the RecyclerView.
            final RecyclerView recyclerView = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from JELLY_BEAN on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Get again the span count, this time with the width available.
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
