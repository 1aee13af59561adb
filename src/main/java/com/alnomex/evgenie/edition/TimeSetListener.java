/*
 * Applies a time from the date-time picker to the event's start or end. It changes the calendar
 * passed in, which the caller shares, then clears focus and refreshes the time views.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

import java.util.Calendar;

import mirko.android.datetimepicker.time.TimePickerDialog;

/**
 * The time chosen for the start (or end) replaces the hour and minute of that date; seconds are
 * dropped.
 */
final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final EventEditFragment fragment;
    final Calendar calendar;
    final boolean isStart;
    final View view;

    TimeSetListener(EventEditFragment fragment, Calendar calendar, boolean isStart, View view) {
        this.fragment = fragment;
        this.calendar = calendar;
        this.isStart = isStart;
        this.view = view;
    }

    @Override
    public final void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute) {
        // For example, picking 14:05 on a calendar set to 09:30:45.120 gives 14:05:00.000 on the
        // same day.
        this.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        this.calendar.set(Calendar.MINUTE, minute);
        this.calendar.set(Calendar.SECOND, 0);
        this.calendar.set(Calendar.MILLISECOND, 0);
        if (this.isStart) {
            // getTime is read after all fields are set, so the event gets the combined date and
            // time.
            this.fragment.event.setStart(this.calendar.getTime());
        } else {
            this.fragment.event.setEnd(this.calendar.getTime());
        }
        EventEditFragment.clearFocus(this.view);
        this.fragment.updateTimeViews(false);
    }
}
