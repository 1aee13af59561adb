/*
 * Scroll listener for the month pager that does nothing on either callback; it only keeps a
 * reference to the pager it was made for, so attaching it changes no scrolling behaviour.
 */
package com.alnomex.evgenie.calendar_v2;

import android.widget.AbsListView;

final class MonthPagerNoOpScrollListener implements AbsListView.OnScrollListener {
    final CalendarMonthPager pager;

    MonthPagerNoOpScrollListener(final CalendarMonthPager pager) {
        this.pager = pager;
    }

    @Override
    public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
    }

    @Override
    public final void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
    }
}
