/*
 * Touch listener on the fragment's tooltip layout. While any of the four tooltips is open, a touch
 * closes them all and is consumed; otherwise the touch passes through.
 */
package com.alnomex.evgenie.listView;

import android.view.MotionEvent;
import android.view.View;

import com.nhaarman.supertooltips.ToolTipView;

final class DismissTooltipsTouchListener implements View.OnTouchListener {
    final EventsMaterialFragment fragment;

    DismissTooltipsTouchListener(EventsMaterialFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (this.fragment.firstTooltip == null && this.fragment.secondTooltip == null && this.fragment.thirdTooltip == null && this.fragment.fourthTooltip == null) {
            return false;
        }
        // The fresh ToolTipView only fills the argument; onToolTipViewClicked ignores it and
        // dismisses all four tooltips.
        EventsMaterialFragment.onToolTipViewClicked(this.fragment, new ToolTipView(this.fragment.getActivity()));
        return true;
    }
}
