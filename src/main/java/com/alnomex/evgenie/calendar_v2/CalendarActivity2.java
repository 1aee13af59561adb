/*
 * Alternative calendar host that tracks its own date in the Calendar field cal instead of
 * SharedCalendar and swaps day, weeks and month fragments into fragmentCalendar. It always sets the
 * layout; on first creation it passes today through GeneralUtils.truncateToDay and adds a day
 * fragment; on recreation it restores cal from the saved milliseconds. onSaveInstanceState writes that value
 * back, so cal outlives the activity instance.
 */
package com.alnomex.evgenie.calendar_v2;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Not an "abstract" activity.
 */
public class CalendarActivity2 extends AbstractFragmentActivityCalendarHolder implements CalendarActivityCallbacks {
    /**
     * Reused by every showDay call; after a recreation it stays null until showDay builds a new
     * one.
     */
    private NativeCalendarDayFragment dayFragment;
    /**
     * Assigned on both onCreate paths, so every other method assumes it is non-null.
     */
    private Calendar cal;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_activity2);
        if (savedInstanceState == null) {
            cal = Calendar.getInstance();
            GeneralUtils.truncateToDay(cal);
            dayFragment = new NativeCalendarDayFragment();
            getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE).add(R.id.fragmentCalendar, dayFragment).commit();
        } else {
            cal = Calendar.getInstance();
            // Restores the instant stored by onSaveInstanceState under KEY_ACTUAL_DATE.
            cal.setTimeInMillis(savedInstanceState.getLong(KEY_ACTUAL_DATE));
        }
    }

    private static final String KEY_ACTUAL_DATE = "com.alnomex.evgenie.calendar_v2.KEY_ACTUAL_DATE";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong(KEY_ACTUAL_DATE, cal.getTimeInMillis());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The fragment in fragmentCalendar must implement CalendarViewCallbacks or the cast
        // throws; an empty container is simply skipped.
        CalendarViewCallbacks frag = (CalendarViewCallbacks) getSupportFragmentManager().findFragmentById(R.id.fragmentCalendar);
        if (frag != null) {
            frag.onConfigurationChanged();
        }
    }

    private void setCalendarDate(Date date) {
        cal.setTime(date);
    }

    @Override
    public final void showWeeks(Date date, boolean animation) {
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            Date dateRef = cal.getTime();
            Calendar calendarRef = Calendar.getInstance();
            calendarRef.setTime(dateRef);
            // Same day-of-month carry-over as the holder, but the reference day comes from cal:
            // e.g. date 5 June with cal on 18 May gives 18 June.
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(calendarRef.get(Calendar.DAY_OF_MONTH), calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
            setCalendarDate(calendar.getTime());
        }
        Fragment fragment = new SelectedDayFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // true passes the left-entering pair and false the right-entering one, matching zoomOut in
        // the holder.
        if (animation) {
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
        } else {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        }
        transaction.replace(R.id.fragmentCalendar, fragment).commit();
    }

    @Override
    public final void showDay(Date date, Integer scrollY) {
        if (dayFragment == null) {
            dayFragment = new NativeCalendarDayFragment();
        }
        if (date != null) {
            setCalendarDate(date);
        }
        // The same dayFragment instance is passed every time; date only updates cal and scrollY is
        // not used.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(R.id.fragmentCalendar, dayFragment).commit();
    }

    @Override
    public final void showMonth(Integer scrollY) {
        // scrollY is not used; the month fragment gets no arguments.
        Fragment fragment = new CalendarMonthFragment();
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right).replace(R.id.fragmentCalendar, fragment).commit();
    }

    @Override
    public final void setDate(Date newDatetime) {
        // Unlike the holder, this stores the new date even on the same day and refreshes no
        // fragment.
        setCalendarDate(newDatetime);
    }
}
