/*
 * Stand-in for the Android support library's GridLayoutManager, which no registry here serves.
 * Only what this app calls: a layout manager that keeps its column (span) count.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // There is no check here. The library throws for counts below 1.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
