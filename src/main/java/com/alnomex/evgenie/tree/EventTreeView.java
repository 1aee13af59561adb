/*
 * A LinearLayout subclass whose only addition is that every constructor clears the will-not-draw
 * flag.
 */
package com.alnomex.evgenie.tree;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventTreeView extends LinearLayout {
    private static final Logger logger = LoggerFactory.getLogger(EventTreeView.class);

    public EventTreeView(final Context context) {
        super(context);
        // A ViewGroup skips its own drawing by default. Clearing the flag lets the platform call
        // onDraw on this view. Each constructor repeats the call so views inflated from XML and
        // views built in code behave the same.
        setWillNotDraw(false);
    }

    public EventTreeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public EventTreeView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }
}
