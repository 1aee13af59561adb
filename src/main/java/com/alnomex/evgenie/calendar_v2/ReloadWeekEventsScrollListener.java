/*
 * A scroll listener, installed by CalendarWeeksPager.attach, that reloads events when the grid
 * stops scrolling and closes the day bubble when the user starts dragging it. Every onScroll
 * callback also resets SelectedDayFragment.
 */
package com.alnomex.evgenie.calendar_v2;

import android.widget.AbsListView;

final class ReloadWeekEventsScrollListener implements AbsListView.OnScrollListener {
    final CalendarWeeksPager pager;

    ReloadWeekEventsScrollListener(CalendarWeeksPager pager) {
    	this.pager = pager;
    }

    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        try {
            if (scrollState == SCROLL_STATE_IDLE) {
                // Cancellation of the previous task is requested before the next one starts, so a
                // newer load supersedes one still pending.
                if (pager.loadTask != null) pager.loadTask.cancel(true);
                pager.loadTask = new LoadVisibleWeekEventsTask(pager);
                pager.loadTask.execute();
                pager.controller.syncSelectedDay();
            }
            else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
    			pager.controller.closeDayBubble();
            }
        }
        catch (Exception e) {
        	CalendarWeeksPager.logger.error(e.getMessage(), e);
        }
    }

    public final void onScroll(AbsListView view, int firstVisibleItem,
    		int visibleItemCount, int totalItemCount) {
        // This runs on every onScroll callback, which comes while the grid scrolls and at other
        // times too, not only on user scrolls.
        SelectedDayFragment.reset();
    }
}
