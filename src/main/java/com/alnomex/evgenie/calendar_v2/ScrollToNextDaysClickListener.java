/*
 * Click handler for the next-days button: it halts any running pager scroll, then scrolls the day
 * pager forward, logging errors instead of throwing them.
 */
package com.alnomex.evgenie.calendar_v2;

import android.view.View;

final class ScrollToNextDaysClickListener implements View.OnClickListener {
    final NativeCalendarDayFragment fragment;

    ScrollToNextDaysClickListener(NativeCalendarDayFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        try {
            // Stopped first so the forward step starts from rest instead of adding to a scroll
            // still in motion.
            fragment.pager.stopScroll();
            fragment.pager.scrollForward();
        } catch (Exception e) {
            NativeCalendarDayFragment.logger.error(e.getMessage(), e);
        }
    }
}
