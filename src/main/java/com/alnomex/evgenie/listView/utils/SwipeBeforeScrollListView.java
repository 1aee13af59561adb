/*
 * List view that stops claiming a touch gesture once it has moved more sideways than up and down,
 * so horizontally swiping children get the moves instead of the list scrolling. The distances are
 * summed for each gesture, starting from ACTION_DOWN.
 */
package com.alnomex.evgenie.listView.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwipeBeforeScrollListView extends ListView {

    private final Logger logger = LoggerFactory.getLogger(SwipeBeforeScrollListView.class);

    private float lastX;
    private float lastY;
    private float totalDy;
    private float totalDx;

    public SwipeBeforeScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.lastY = event.getY();
                    this.lastX = event.getX();
                    this.totalDy = 0.0F;
                    this.totalDx = 0.0F;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = event.getX();
                    float y = event.getY();
                    // Absolute steps are summed, so back-and-forth motion still counts. For moves
                    // of (5, 2) then (3, 4) the totals are 8 and 6, and the list declines to
                    // intercept.
                    this.totalDx += Math.abs(x - this.lastX);
                    this.totalDy += Math.abs(y - this.lastY);
                    this.lastX = x;
                    this.lastY = y;
                    // mostly horizontal movement: leave the touch to the children
                    if (this.totalDx > this.totalDy) {
                        // Returning here skips the ListView's own interception for this move;
                        // otherwise, and for every other action, the superclass decides.
                        return false;
                    }
                    break;
                default:

                    break;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return super.onInterceptTouchEvent(event);
    }

}
