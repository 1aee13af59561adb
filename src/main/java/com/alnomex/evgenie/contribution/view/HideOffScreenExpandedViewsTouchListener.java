/*
 * Touch listener that acts only when the event's action equals 1. It locks the activity's
 * expandedViews, walks them, and sets each layout that isViewVisible reports as not visible to
 * visibility 8.
 */
package com.alnomex.evgenie.contribution.view;

import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;

final class HideOffScreenExpandedViewsTouchListener implements View.OnTouchListener {
    final ContributionDetailMaterialActivity activity;

    HideOffScreenExpandedViewsTouchListener(ContributionDetailMaterialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        synchronized (this.activity.expandedViews) {
            if (event.getAction() == 1) {
                for (Iterator<? extends View> it = this.activity.expandedViews.iterator(); it.hasNext();) {
                    View expandedInputLayout = it.next();
                    if (!this.activity.isViewVisible(expandedInputLayout)) {
                        expandedInputLayout.setVisibility(8);
                        it.remove();
                    }
                }
            }
        }
        // Returning false leaves the touch unconsumed, so the touched view still gets its normal
        // handling.
        return false;
    }
}
