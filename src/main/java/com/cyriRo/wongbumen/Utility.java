package com.cyriRo.wongbumen;

import android.content.Context;

/**
 * Static helpers only.
 */
final class Utility {
    /**
     * The width, in pixels, that the grid's columns were designed for.
     */
    static int getGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }

    /**
     * Whether the display is wider than the grid was designed for.
     */
    static boolean isDisplayExpanded(Context context) {
        // True only when the width is strictly greater. A display exactly as wide as the grid is
        // not expanded.
        return context.getResources().getDisplayMetrics().widthPixels > getGridWidth(context);
    }
}
