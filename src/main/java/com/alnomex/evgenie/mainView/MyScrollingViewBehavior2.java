/*
 * Keeps the child shifted up by its dependency's height, following that view's own translation,
 * and never moves it below its laid-out position.
 */
package com.alnomex.evgenie.mainView;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

public class MyScrollingViewBehavior2
        extends AppBarLayout.ScrollingViewBehavior {
    public MyScrollingViewBehavior2() {
    }

    public MyScrollingViewBehavior2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // For example, height 150 and translation 0 give -150; the min turns any positive result
        // into 0.
        child.setTranslationY(Math.min(0.0F, dependency.getTranslationY() - dependency.getHeight()));
        return true;
    }
}
