/*
 * Animation that resizes a group of views together on each frame. It moves their layout width
 * between startWidth and endWidth and, when a start height is given, their height the same way,
 * then requests layout on each view. The constructor sets both direction flags to true, so each
 * dimension moves from its start value to its end value.
 */
package com.alnomex.evgenie.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.ArrayList;

public final class ViewGridAnimation extends Animation {

    protected int widthDelta;
    protected int startWidth;
    protected int endWidth;

    /**
     * Boxed so that null can mean the height is left alone. heightDelta is null exactly when
     * origHeight was null.
     */
    protected Integer heightDelta;
    protected Integer startHeight;
    protected Integer endHeight;

    protected boolean expanding;
    protected boolean heightGrowing;

    protected ArrayList<View> views;

//     Constructor   /////////////////////////////////////////////////////////////

    /**
     * Constructor for the animation grouping several views, to grow and shrink together
     *
     * @param views the views we animate together as a group
     */
    public ViewGridAnimation(ArrayList<View> views, int origWidth, int newWidth, Integer origHeight, Integer newHeight) {
        this.views = views;
        this.startWidth = origWidth;
        this.endWidth = newWidth;
        this.widthDelta = this.endWidth - this.startWidth;

        this.startHeight = origHeight;
        this.endHeight = newHeight;
        if (this.startHeight != null) {
            this.heightDelta = this.endHeight - this.startHeight;
        } else {
            this.heightDelta = null;
        }

        this.expanding = true;
        this.heightGrowing = true;
    }


//     Inherited Methods   ///////////////////////////////////////////////////////

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {
        int dx = 0;
        Integer dy = null;

        if (expanding) {
            // The cast truncates toward zero. For example, growing from 100 to 300 at
            // interpolatedTime 0.25 gives dx = 50 and a width of 150.
            dx = (int) (widthDelta * interpolatedTime);
        } else {
            // The reverse mode still adds to startWidth, so the width is endWidth at time 0 and
            // startWidth at time 1.
            dx = (int) (widthDelta * (1 - interpolatedTime));
        }

        if (heightDelta != null) {
            if (heightGrowing) {
                dy = (int) (heightDelta * interpolatedTime);
            } else {
                dy = (int) (heightDelta * (1 - interpolatedTime));
            }
        }

        for (int i=0; i<views.size(); i++) {
            View v = views.get(i);
            v.getLayoutParams().width = startWidth + dx;
            if (heightDelta != null) {
                v.getLayoutParams().height = startHeight + dy;
            }
            // Needed because writing LayoutParams fields directly does not trigger a new layout
            // pass by itself.
            v.requestLayout();
        }
    }

    @Override
    public final void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public final boolean willChangeBounds() {
        return true;
    }
}
