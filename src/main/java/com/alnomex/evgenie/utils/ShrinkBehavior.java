/*
 * A CoordinatorLayout behaviour for a FloatingActionButton that shrinks the button as a snackbar
 * rises over it. It depends on any snackbar layout. On each change it scales the button by how far
 * overlapping snackbars have risen, measured against the height of the snackbar that changed.
 */
package com.alnomex.evgenie.utils;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class ShrinkBehavior extends CoordinatorLayout.Behavior {

    public ShrinkBehavior() {

    }

    public ShrinkBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public final boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public final boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Because of this cast, the behaviour must be attached only to a FloatingActionButton.
        FloatingActionButton fab = (FloatingActionButton) child;
        float maxTranslation = 0;
        List<View> dependencies = parent.getDependencies(fab);
        for (int i = 0, z = dependencies.size(); i < z; i++) {
            View v = dependencies.get(i);
            // Keeps the lowest value of translation minus height across overlapping snackbars, and
            // never goes above 0. A fully shown 48-pixel snackbar gives -48, and one still 48
            // pixels down gives 0.
            maxTranslation = v instanceof Snackbar.SnackbarLayout && parent.doViewsOverlap(fab, v)
                    ? Math.min(maxTranslation, android.support.v4.view.ViewCompat.getTranslationY(v) - v.getHeight())
                    : maxTranslation;
        }

        // The double minus makes the scale 1 minus the risen distance over the snackbar's height.
        // A value of -48 with a 48-high snackbar gives 0, and -24 gives 0.5.
        float scale = 1.0f - -maxTranslation / dependency.getHeight();
        fab.setScaleX(scale);
        fab.setScaleY(scale);
        // Returning false tells the layout that the button's size and position did not change,
        // even though its scale did.
        return false;
    }

}
