/*
 * A checkbox preference whose title may wrap onto several lines. After the standard binding it
 * turns off single-line mode on the title view. The constructors only pass their arguments
 * through.
 */
package com.cyriRo.wongbumen;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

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

        // Allow multi-line titles in our preferences
        TextView titleView = (TextView)holder.findViewById(android.R.id.title);

        // The bound layout may have no title view, so the change is skipped in that case.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
