/*
 * A RelativeLayout that takes the selected-day fragment through setFragment; the class overrides
 * nothing, so layout and touch handling are RelativeLayout's own.
 */
package com.alnomex.evgenie.calendar_v2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The body of the weeks view, below its header bar.
 */
public class NativeCalendarWeeksContainer extends RelativeLayout {

    /**
     * Null until setFragment is called; the constructors leave it unset.
     */
    private SelectedDayFragment fragment;

    public NativeCalendarWeeksContainer(Context context) {
        super(context);
    }

    public NativeCalendarWeeksContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeCalendarWeeksContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void setFragment(SelectedDayFragment fragment) {
        this.fragment = fragment;
    }
}
