/*
 * Supplies the main screen's swipeable tabs, taking their order and the default tab from the array
 * that StartViewPrefs.loadViewOrder returns: a list of StartView entries at index 0 and one
 * StartView at index 1. Every position-based method maps a position back to a tab type by
 * comparing it with that type's first index in the list. So a type missing from the list never
 * matches, and a repeated type matches only once. getItem, instantiateItem and destroyItem keep
 * one cached fragment per tab type, so getContributionFragment returns the feed fragment only
 * while its page exists.
 */
package com.alnomex.evgenie.mainView;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.calendar_v2.NativeCalendarContainerFragment;
import com.alnomex.evgenie.contribution.view.ContributionFeedFragment;
import com.alnomex.evgenie.listView.EventsMaterialFragment;
import com.alnomex.evgenie.map.MapNavigationViewFragment;
import com.alnomex.evgenie.notification.NotificationMaterialFragment;
import com.alnomex.evgenie.preference.model.StartView;
import com.alnomex.evgenie.preference.startview.StartViewPrefs;

import java.util.List;

public final class MainPagerAdapter
        extends FragmentStatePagerAdapter {
    private final Context context;
    private final StartView defaultTabType;
    /**
     * One cached fragment per tab type; each stays null until its page is created, and becomes
     * null again after destroyItem releases it.
     */
    private NativeCalendarContainerFragment calendarFragment;
    private ContributionFeedFragment contributionFragment;
    private EventsMaterialFragment listFragment;
    private MapNavigationViewFragment mapFragment;
    private NotificationMaterialFragment newsFragment;
    private final List<StartView> tabTypes;

    public MainPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
        // The array is read by position, so its layout must stay list first and default second; a
        // value of another type makes a cast throw ClassCastException.
        Object[] viewOrder = StartViewPrefs.loadViewOrder();
        this.tabTypes = ((List) viewOrder[0]);
        this.defaultTabType = ((StartView) viewOrder[1]);
    }

    private int getContributionIndex() {
        return this.tabTypes.indexOf(StartView.CONTRIBUTION);
    }

    private int getNewsIndex() {
        return this.tabTypes.indexOf(StartView.NEWS);
    }

    /**
     * Returns -1 when the calendar tab is not in the configured order, and no pager position
     * equals that.
     */
    public final int getCalendarIndex() {
        return this.tabTypes.indexOf(StartView.CALENDAR);
    }

    /**
     * Null until the contribution page has been instantiated, and null again after it is
     * destroyed.
     */
    public final ContributionFeedFragment getContributionFragment() {
        return this.contributionFragment;
    }

    @Override
    public final int getCount() {
        return this.tabTypes.size();
    }

    public final int getDefaultIndex() {
        // Falls back to the first tab when the stored default is not among the tabs; for example,
        // default MAP with order [LIST, CALENDAR] gives indexOf -1 and so returns 0.
        int index = this.tabTypes.indexOf(this.defaultTabType);
        if (index >= 0) {
            return index;
        }
        return 0;
    }

    @Override
    public final Fragment getItem(int position) {
        if (position == getListIndex()) {
            if (this.listFragment == null) {
                this.listFragment = new EventsMaterialFragment();
            }
            return this.listFragment;
        }
        if (position == getCalendarIndex()) {
            if (this.calendarFragment == null) {
                this.calendarFragment = new NativeCalendarContainerFragment();
            }
            return this.calendarFragment;
        }
        if (position == getMapIndex()) {
            if (this.mapFragment == null) {
                this.mapFragment = new MapNavigationViewFragment();
            }
            return this.mapFragment;
        }
        if (position == getNewsIndex()) {
            if (this.newsFragment == null) {
                this.newsFragment = new NotificationMaterialFragment();
            }
            return this.newsFragment;
        }
        if (position == getContributionIndex()) {
            if (this.contributionFragment == null) {
                this.contributionFragment = new ContributionFeedFragment();
            }
            return this.contributionFragment;
        }
        return null;
    }

    public final int getListIndex() {
        return this.tabTypes.indexOf(StartView.LIST);
    }

    public final int getMapIndex() {
        return this.tabTypes.indexOf(StartView.MAP);
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        if (position == getListIndex()) {
            return this.context.getResources().getString(R.string.tab_list);
        }
        if (position == getCalendarIndex()) {
            return this.context.getResources().getString(R.string.tab_calendar);
        }
        if (position == getMapIndex()) {
            return this.context.getResources().getString(R.string.tab_map);
        }
        if (position == getNewsIndex()) {
            return this.context.getResources().getString(R.string.tab_news);
        }
        if (position == getContributionIndex()) {
            return this.context.getResources().getString(R.string.tab_contribs);
        }
        return "";
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment restored from saved state rather than one built by
        // getItem, so the cache is updated with whatever instance it returns.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (position == getListIndex()) {
            this.listFragment = ((EventsMaterialFragment) fragment);
        } else if (position == getCalendarIndex()) {
            this.calendarFragment = ((NativeCalendarContainerFragment) fragment);
        } else if (position == getMapIndex()) {
            this.mapFragment = ((MapNavigationViewFragment) fragment);
        } else if (position == getNewsIndex()) {
            this.newsFragment = ((NotificationMaterialFragment) fragment);
        } else if (position == getContributionIndex()) {
            this.contributionFragment = ((ContributionFeedFragment) fragment);
        }
        return fragment;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // Clearing the cache here makes a later getItem for this position build a new fragment
        // instead of returning the one being destroyed.
        if (position == getListIndex()) {
            this.listFragment = null;
        } else if (position == getCalendarIndex()) {
            this.calendarFragment = null;
        } else if (position == getMapIndex()) {
            this.mapFragment = null;
        } else if (position == getNewsIndex()) {
            this.newsFragment = null;
        } else if (position == getContributionIndex()) {
            this.contributionFragment = null;
        }
        super.destroyItem(container, position, object);
    }
}
