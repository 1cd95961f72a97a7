/*
 * Checks ColumnGridLayoutManager's column count, on wide and narrow displays, inside a
 * RecyclerView attached to a real activity, and that CustomCheckboxPreference's bound title may
 * span more than one line. attachGrid gives the grid a 2-column start and a width, then runs the
 * main looper so the work queued by attachment is done before counts are read.
 */
package com.cyriRo.wongbumen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewHelpersTest {
    private static ColumnGridLayoutManager attachGrid(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        activity.setContentView(view, new FrameLayout.LayoutParams(width, 100));
        // Attached but not laid out yet: the starting count stays until layout.
        assertEquals(2, manager.getSpanCount());
        // Runs what attachment queued on the main looper; only after this is the count expected to
        // move from 2.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w1300dp-mdpi")
    public void expandedDisplayPicksColumnsNearestTheDesignedCellWidth() {
        // The grid was designed 600 wide for 2 columns: cells of 300, so 1200 holds 4.
        ColumnGridLayoutManager manager = attachGrid(1200);
        assertEquals(4, manager.getSpanCount());
        // Attached again, it starts over from its 2 columns and gets 4 again.
        RecyclerView view = manager.recyclerViewRef.get();
        ViewGroup parent = (ViewGroup) view.getParent();
        // Two rounds, so a count that grew again on each reattach, 4 then 8, would fail.
        for (int i = 0; i < 2; i++) {
            parent.removeView(view);
            parent.addView(view);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(4, manager.getSpanCount());
        }
    }

    @Test
    @Config(qualifiers = "w400dp-mdpi")
    public void narrowDisplayKeepsTheStartingColumnCount() {
        // At w400dp the count stays 2 even with the view 1200 wide, so the change depends on the
        // display's configured width, not only on the view's.
        assertEquals(2, attachGrid(1200).getSpanCount());
    }

    @Test
    public void boundCheckboxPreferenceLetsItsTitleWrap() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
        preference.setTitle("A preference title long enough to need a second line on a phone");
        // getView with no view to reuse builds and binds a new one inside the given parent; the
        // title is found by the platform's id.
        TextView title = (TextView) preference.getView(null, new FrameLayout(RuntimeEnvironment.getApplication()))
                .findViewById(android.R.id.title);
        assertTrue(title.getMaxLines() > 1);
    }
}
