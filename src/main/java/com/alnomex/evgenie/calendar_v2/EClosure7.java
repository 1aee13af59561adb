package com.alnomex.evgenie.calendar_v2;

import android.view.View;

final class EClosure7 implements View.OnClickListener {
    final NativeCalendarDayFragment fragment;

    EClosure7(NativeCalendarDayFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        try {
            fragment.pager.stopScroll();
            fragment.pager.scrollForward();
        } catch (Exception e) {
            NativeCalendarDayFragment.logger2.error(e.getMessage(), e);
        }
    }
}
