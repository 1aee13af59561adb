/*
 * Reacts to tab changes in the main ViewPager. It records the tab index, refreshes the tab's
 * fragment if it is Refreshable, turns swiping off on the calendar and list tabs and on elsewhere,
 * and pushes the tab onto the history stack.
 */
package com.alnomex.evgenie.mainView;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

final class MainTabPageChangeListener
        implements ViewPager.OnPageChangeListener {
    final MainViewMaterialActivity activity;

    MainTabPageChangeListener(MainViewMaterialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageSelected(int position) {
        try {
            activity.currentTabIndex = position;
            Fragment fragment = activity.pagerAdapter.getItem(position);
            if ((fragment instanceof Refreshable)) {
                ((Refreshable) fragment).refresh();
            }
            // Swiping is on for any tab other than the calendar and list tabs, and off on those
            // two.
            if ((position != activity.pagerAdapter.getCalendarIndex()) && (position != activity.pagerAdapter.getListIndex())) {
                this.activity.viewPager.setSwipeEnabled(true);
            } else {
                this.activity.viewPager.setSwipeEnabled(false);
            }
            // A tab is pushed only if the stack is empty or its top differs, so selecting tabs 0,
            // 2, 2 gives the stack [0, 2].
            if (this.activity.history.size() == 0) {
                this.activity.history.push(position);
            } else if (((Integer) this.activity.history.peek()).intValue() != position) {
                this.activity.history.push(position);
            }
        } catch (Exception e) {
            // Only the message is logged, not the stack trace, and the rest of the steps after the
            // failure are skipped.
            MainViewMaterialActivity.log.error(e.getMessage());
        }
    }
}
