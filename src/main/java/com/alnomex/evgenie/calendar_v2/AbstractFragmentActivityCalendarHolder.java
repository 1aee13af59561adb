/*
 * Base activity that keeps a single selected event tile and swaps the weeks, day and month
 * calendar fragments into mainContentFragment, each under its own tag. showWeeks and setDate move
 * the date held by SharedCalendar before any fragment work happens. setDate also looks up the
 * fragment under the "calendarFragmentDay" tag and asks it to refresh. Every navigation method
 * logs and swallows any exception rather than passing it to the caller.
 */
package com.alnomex.evgenie.calendar_v2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFragmentActivityCalendarHolder extends EvAppCompatActivity implements CalendarActivityCallbacks {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractFragmentActivityCalendarHolder.class);

    /**
     * Holds at most one tile; null means nothing is selected, which is exactly what
     * hasSelectedTile reports.
     */
    private EventTile2 selectedTile;

    @Override
    public final EventTile2 getSelectedTile() {
        return selectedTile;
    }

    @Override
    public final void setSelectedTile(EventTile2 selectedTile) {
        this.selectedTile = selectedTile;
    }

    @Override
    public final void clearSelectedTile() {
        if (selectedTile != null) {
            // deselectSiblings is called on the old tile before the reference is dropped; with
            // nothing selected the whole call does nothing.
            selectedTile.deselectSiblings();
            selectedTile = null;
        }
    }

    @Override
    public final boolean hasSelectedTile() {
        return selectedTile != null;
    }

    @Override
    public void showWeeks(Date date, boolean zoomOut) {
        try {
            if (date != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                Date dateRef = SharedCalendar.getInstance().getDate();
                Calendar calendarRef = Calendar.getInstance();
                calendarRef.setTime(dateRef);
                // Keeps the year, month and time of the given date but takes the day of month from
                // the current shared date; e.g. given 10 March with the shared date on 25 January,
                // the result is 25 March. A day the target month lacks, such as 31 in April, is
                // clamped to the last day of that month.
                calendar.set(Calendar.DAY_OF_MONTH, Math.min(calendarRef.get(Calendar.DAY_OF_MONTH), calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                SharedCalendar.getInstance().setTime(calendar.getTime());
            }
            Fragment fragment = new SelectedDayFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // zoomOut passes the left-entering animation pair; otherwise the right-entering pair
            // is used.
            if (zoomOut) {
                transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
            } else {
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
            }
            transaction.replace(R.id.mainContentFragment, fragment, "calendarFragmentWeeks").commit();
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
    }

    @Override
    public void showDay(Date date, Integer scrollY) {
        try {
            NativeCalendarDayFragment fragment = new NativeCalendarDayFragment();
            if (scrollY != null) {
                Bundle args = new Bundle();
                // scrollY goes under the same EXTRA_ZOOM_LEVEL key that showMonth uses for its
                // zoom level; with null no Bundle is built at all.
                args.putInt("com.alnomex.evgenie.EXTRA_ZOOM_LEVEL", scrollY);
                fragment.setArguments(args);
            }
            Fragment existing = getSupportFragmentManager().findFragmentByTag("calendarFragmentDay");
            // A new day fragment is committed only when no fragment carries the day tag or the
            // existing one is not added; otherwise the freshly built fragment and its
            // arguments are discarded.
            if (existing == null || !existing.isAdded()) {
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.mainContentFragment, fragment, "calendarFragmentDay").commit();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
    }

    @Override
    public void showMonth(Integer zoomLevel) {
        try {
            CalendarMonthFragment fragment = new CalendarMonthFragment();
            if (zoomLevel != null) {
                Bundle args = new Bundle();
                args.putInt("com.alnomex.evgenie.EXTRA_ZOOM_LEVEL", zoomLevel);
                fragment.setArguments(args);
            }
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right).replace(R.id.mainContentFragment, fragment, "calendarFragmentMonth").commit();
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
    }

    @Override
    public void setDate(Date newDatetime) {
        try {
            // A change within the same day is ignored, so moving only the time of day neither
            // updates SharedCalendar nor refreshes the day fragment.
            if (!GeneralUtils.isSameDay(SharedCalendar.getInstance().getDate(), newDatetime)) {
                SharedCalendar.getInstance().setTime(newDatetime);
                Fragment f = getSupportFragmentManager().findFragmentByTag("calendarFragmentDay");
                // Any fragment under the day tag is cast to NativeCalendarDayFragment; another
                // type would throw ClassCastException, which the catch below logs.
                if (f != null) {
                    ((NativeCalendarDayFragment) f).onPagerRefresh();
                }
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }
    }
}
