package com.alnomex.evgenie.edition;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch on the tooltip layer outside a list closes the open lists.
 */
final class TooltipTouchListener implements View.OnTouchListener {
    final EventEditFragment fragment;

    TooltipTouchListener(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        EventEditFragment.dismissOtherTooltips(this.fragment, null);
        return false;
    }
}
