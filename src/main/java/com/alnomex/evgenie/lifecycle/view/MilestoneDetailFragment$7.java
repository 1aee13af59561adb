/*
 * Date-picker callback that writes the picked date into a shared calendar. When the fragment
 * accepts the result, it makes that the milestone deadline and refreshes the date texts.
 */
package com.alnomex.evgenie.lifecycle.view;

import java.util.GregorianCalendar;

final class MilestoneDetailFragment$7 implements mirko.android.datetimepicker.date.DatePickerDialog.OnDateSetListener {
  final GregorianCalendar calendar;
  final MilestoneDetailFragment fragment;

  MilestoneDetailFragment$7(MilestoneDetailFragment fragment, GregorianCalendar calendar) {
    this.fragment = fragment;
    this.calendar = calendar;
  }

  @Override
  public final void onDateSet(mirko.android.datetimepicker.date.DatePickerDialog dialog, int year, int month, int day) {
    // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. The calendar's time of day is
    // kept, and month is set exactly as the picker passes it.
    this.calendar.set(1, year);
    this.calendar.set(2, month);
    this.calendar.set(5, day);
    // A rejected date leaves the milestone unchanged, although the calendar object has already
    // been modified.
    if (this.fragment.validateDeadline(this.calendar)) {
      this.fragment.milestone.setDeadline(this.calendar.getTime());
      this.fragment.dateTv.setText(this.fragment.getDateText());
      this.fragment.dateDescriptionTv.setText(this.fragment.getRelativeDeadlineText());
      this.fragment.pendingChange = true;
    }
  }
}
