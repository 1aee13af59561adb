package com.alnomex.evgenie.utils;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

/**
 * Moves the child up by the height of a snackbar it depends on.
 */
public class DefaultCoordinatorLayoutBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * Constructor
     *
     * @param context The context
     * @param attrs The attribute set
     */
    public DefaultCoordinatorLayoutBehavior(final Context context, final AttributeSet attrs) {
    }

    @Override
    public final boolean layoutDependsOn(final CoordinatorLayout parent, final View child, final View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public final boolean onDependentViewChanged(
            final CoordinatorLayout parent, final View child, final View dependency) {
        // The offset is capped at 0, so the child only ever moves up. Example: a 48 px snackbar
        // fully shown gives 0 - 48 = -48.
        final float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }
}
