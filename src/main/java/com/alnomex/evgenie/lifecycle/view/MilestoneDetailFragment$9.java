/*
 * Time-picker callback that writes the picked hour and minute into a shared calendar. When the
 * fragment accepts the result, it makes that the milestone deadline and refreshes the time and
 * relative-deadline texts.
 */
package com.alnomex.evgenie.lifecycle.view;

import java.util.GregorianCalendar;

import mirko.android.datetimepicker.time.TimePickerDialog;

final class MilestoneDetailFragment$9 implements TimePickerDialog.OnTimeSetListener {
  final GregorianCalendar calendar;
  final MilestoneDetailFragment fragment;

  MilestoneDetailFragment$9(MilestoneDetailFragment fragment, GregorianCalendar calendar) {
    this.fragment = fragment;
    this.calendar = calendar;
  }

  @Override
  public final void onTimeSet(TimePickerDialog view, int hour, int minute) {
    // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE, so the date part of the calendar is
    // kept.
    this.calendar.set(11, hour);
    this.calendar.set(12, minute);
    // Fields 13 and 14, SECOND and MILLISECOND, are zeroed, so the deadline falls exactly on the
    // picked minute.
    this.calendar.set(13, 0);
    this.calendar.set(14, 0);
    if (this.fragment.validateDeadline(this.calendar)) {
      this.fragment.milestone.setDeadline(this.calendar.getTime());
      this.fragment.timeTv.setText(this.fragment.getTimeText());
      this.fragment.dateDescriptionTv.setText(this.fragment.getRelativeDeadlineText());
      this.fragment.pendingChange = true;

    }
  }
}
