/*
 * Stand-in for the Android support library's PreferenceViewHolder, which no registry here serves.
 * Holds a bound preference's view and finds the views inside it.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    private final View itemView;

    PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
