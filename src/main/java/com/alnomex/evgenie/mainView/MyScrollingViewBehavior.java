/*
 * Adjusts a scrolling view's bottom margin as the app bar above it moves. While the bar is fully
 * shown the margin equals the action bar height, and once the bar has moved off by at least that
 * height the margin drops to zero.
 */
package com.alnomex.evgenie.mainView;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

public class MyScrollingViewBehavior
        extends AppBarLayout.ScrollingViewBehavior {
    /**
     * Used as a pixel value when the no-argument constructor is used or the theme's actionBarSize
     * does not resolve.
     */
    private int actionBarHeight = 100;

    public MyScrollingViewBehavior() {
    }

    public MyScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
            Log.e("ActionBar", "action bar height " + this.actionBarHeight);
        }
    }

    @Override
    public final boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        boolean changed = false;
        if ((dependency instanceof AppBarLayout)) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            int y = (int) dependency.getY();
            // Between those two states nothing changes; for example, height 168 with y at -80
            // leaves the margin as it was, and true is returned only when a margin was written.
            if ((y == 0) && (layoutParams.bottomMargin != this.actionBarHeight)) {
                layoutParams.bottomMargin = this.actionBarHeight;
                changed = true;
            } else if (Math.abs(y) >= this.actionBarHeight && layoutParams.bottomMargin != 0) {
                layoutParams.bottomMargin = 0;
                changed = true;
            }
        }
        return changed;
    }
}
