/*
 * A RelativeLayout that takes the month fragment through setCallbacks; the class overrides
 * nothing, so it lays out and handles touches exactly like RelativeLayout.
 */
package com.alnomex.evgenie.calendar_v2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The body of the month view, below its header bar.
 */
public class NativeCalendarMonthContainer extends RelativeLayout {

    /**
     * Null until setCallbacks is called, since the three constructors only pass on to
     * RelativeLayout.
     */
    private CalendarMonthFragment callbacks;

    public NativeCalendarMonthContainer(Context context) {
        super(context);
    }

    public NativeCalendarMonthContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeCalendarMonthContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void setCallbacks(CalendarMonthFragment callbacks) {
        this.callbacks = callbacks;
    }
}
