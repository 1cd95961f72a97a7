/*
 * Widens a grid to fit the RecyclerView's width when the display is expanded, keeping the
 * constructor's span count as the baseline. On attach it holds the view weakly and recomputes the
 * span count. If the view has no width yet, a one-shot global layout listener recomputes the count
 * after layout. Detaching drops the view.
 */
package com.cyriRo.wongbumen;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Only the constructor sets this, so every recomputation starts from the same base count.
     */
    protected int spanCount;
    /**
     * Starts empty, so computeSpanCount returns the base count until the manager is attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int initialSpanCount) {
        super(context, initialSpanCount);
        // Recomputations start from the count the manager was made with.
        spanCount = initialSpanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView view) {
            recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {

            // The view has been laid out, so the listener is no longer needed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Before API 16 only the deprecated removeGlobalOnLayoutListener exists.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager gridLayoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Tries the base count plus 0 to 8 columns and keeps the one whose column width is closest to
     * the ideal cell width. Example: view width 1200, grid width 600, base 2 gives ideal 300; 2
     * columns → delta 300, 3 → 100, 4 → 0, 5 → 60, which is worse than the previous delta, so the
     * loop stops and returns 4.
     */
    protected final int computeSpanCount(final int initialSpanCount) {
        RecyclerView view = recyclerViewRef.get();

        if (view == null) {
            return initialSpanCount;
        }

        // A width of 0 means layout has not happened yet, so the base count is used now and the
        // listener supplies the real count later.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener( new SpanCountUpdater(view) );
            return initialSpanCount;
        }

        Context context = view.getContext();
        boolean displayExpanded = Utility.isDisplayExpanded(context);
        final int[] SPAN_COUNT_RANGE = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        int bestSpanCount = initialSpanCount;

        // When the display is not expanded, the base count is kept unchanged.
        if (displayExpanded) {
            final int viewWidth = view.getWidth();
            final int idealCellWidth = Utility.getGridWidth(context) / initialSpanCount;
            int bestWidthDelta = Integer.MAX_VALUE;
            int prevWidthDelta = Integer.MAX_VALUE;

            for ( int i : SPAN_COUNT_RANGE ) {
                int spanCount = initialSpanCount + i;
                int columnWidth = viewWidth / spanCount;
                int widthDelta = Math.abs(columnWidth - idealCellWidth);

                if (widthDelta < bestWidthDelta) {
                    bestSpanCount = spanCount;
                    bestWidthDelta = widthDelta;
                } else if (widthDelta > prevWidthDelta) {
                    break;
                }

                prevWidthDelta = widthDelta;
            }
        }

        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        this.setSpanCount( computeSpanCount(spanCount) );
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }
}
