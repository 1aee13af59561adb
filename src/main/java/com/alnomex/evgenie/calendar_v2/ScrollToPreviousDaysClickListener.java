/*
 * Click handler for the day fragment's pager: it halts any scroll in progress, then scrolls one
 * step backward. Any exception is logged through the fragment's shared logger and does not
 * propagate.
 */
package com.alnomex.evgenie.calendar_v2;

import android.view.View;

final class ScrollToPreviousDaysClickListener implements View.OnClickListener {
    final NativeCalendarDayFragment fragment;

    ScrollToPreviousDaysClickListener(NativeCalendarDayFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        try {
            fragment.pager.stopScroll();
            fragment.pager.scrollBackward();
        } catch (Exception e) {
            NativeCalendarDayFragment.logger.error(e.getMessage(), e);
        }
    }
}
