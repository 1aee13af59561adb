/*
 * A ViewPager whose swipe paging stays off until setSwipeEnabled(true) is called, since
 * swipeEnabled starts false. While paging is off, both touch hooks return false. The pager then
 * neither takes touches from its children nor handles drags itself.
 */
package com.alnomex.evgenie.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class NonSwipeableViewPager extends ViewPager {

    /**
     * Logger
     */
    private final Logger logger = LoggerFactory.getLogger(NonSwipeableViewPager.class);

    /**
     * Swipe toggle
     */
    private boolean swipeEnabled;

    /**
     * Constructor
     *
     * @param context Context
     * @param attrs The attribute set
     */
    public NonSwipeableViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context Context
     */
    public NonSwipeableViewPager(final Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {

        // Any exception from the ViewPager's intercept logic is logged, and the event is reported
        // as not intercepted.
        boolean returnValue = false;
        try {
            if (swipeEnabled) {
                returnValue = super.onInterceptTouchEvent(event);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return returnValue;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (swipeEnabled) {
            return super.onTouchEvent(event);
        } else {
            // Returning false also leaves a down event unconsumed, so the rest of that gesture is
            // not delivered to this view.
            return false;
        }
    }

    /**
     * Toggle the swipe
     * @param swipeValue the swipe value
     */
    public final void setSwipeEnabled(final boolean swipeValue) {
        // The flag is read on every touch event, so a change applies from the very next event,
        // even in the middle of a gesture.
        swipeEnabled = swipeValue;
    }
}
