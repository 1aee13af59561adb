/*
 * A RelativeLayout that takes the day fragment through setController; its layout and touch
 * handling are those of RelativeLayout, as the class adds no overrides.
 */
package com.alnomex.evgenie.calendar_v2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The body of the day view, below its header bar.
 */
public class NativeCalendarDaysContainer extends RelativeLayout {

    /**
     * Set by setController after inflation; it stays null until then, as none of the constructors
     * assigns it.
     */
    private NativeCalendarDayFragment controller;

    public NativeCalendarDaysContainer(Context context) {
        super(context);
    }

    public NativeCalendarDaysContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeCalendarDaysContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void setController(NativeCalendarDayFragment controller) {
        this.controller = controller;
    }
}
