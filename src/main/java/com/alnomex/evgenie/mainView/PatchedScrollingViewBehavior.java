/*
 * Measures a match_parent child of a CoordinatorLayout against its app bar, so the child can use
 * the room the bar frees when it scrolls away. In every other case the method returns false, which
 * leaves measuring to the layout's default.
 */
package com.alnomex.evgenie.mainView;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class PatchedScrollingViewBehavior
        extends AppBarLayout.ScrollingViewBehavior {
    public PatchedScrollingViewBehavior() {
    }

    public PatchedScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // A match_parent child is measured to the height left beside the first AppBarLayout it depends on
    @Override
    public final boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        if (child.getLayoutParams().height == -1) {
            List<View> dependencies = parent.getDependencies(child);
            if (dependencies.isEmpty()) {
                return false;
            }
            int size = dependencies.size();
            AppBarLayout appBarLayout = null;
            for (int i = 0; i < size; i++) {
                View dependency = dependencies.get(i);
                if (dependency instanceof AppBarLayout) {
                    appBarLayout = (AppBarLayout) dependency;
                    break;
                }
            }
            // Until the app bar has been laid out, its height is not used and the default
            // measuring applies.
            if (appBarLayout != null && ViewCompat.isLaidOut(appBarLayout)) {
                // The child copies the bar's system-window fitting.
                if (ViewCompat.getFitsSystemWindows(appBarLayout)) {
                    ViewCompat.setFitsSystemWindows(child, true);
                }
                int offset = appBarLayout.getTotalScrollRange();
                // Integer.MIN_VALUE is the AT_MOST mode; for example, parent 1000, app bar 200 and
                // scroll range 120 allow at most 920 pixels.
                parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed,
                        View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(parentHeightMeasureSpec) - appBarLayout.getMeasuredHeight()
                        + offset, Integer.MIN_VALUE), heightUsed);
                return true;
            }
        }
        return false;
    }
}
