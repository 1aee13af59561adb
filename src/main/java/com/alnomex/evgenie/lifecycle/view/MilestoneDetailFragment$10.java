/*
 * Handles the OK button of a days/hours/minutes picker for a milestone reminder. It turns the
 * picked values into a signed minute offset and stores it on the fragment's previous or next
 * reminder, creating that reminder if it is missing. It then saves, refreshes the reminder views
 * and always dismisses the dialog.
 */
package com.alnomex.evgenie.lifecycle.view;

import android.view.View;

import com.alnomex.evgenie.edition.NumberPickerDialog;
import com.alnomex.evgenie.model.Builder;
import com.alnomex.evgenie.model.EvEventReminder;

final class MilestoneDetailFragment$10 extends NumberPickerDialog {
  /**
   * True for the reminder before the milestone, whose offset is negated; false for the reminder
   * after it.
   */
  final boolean previous;
  final MilestoneDetailFragment fragment;

  MilestoneDetailFragment$10(MilestoneDetailFragment fragment, boolean previous) {
    super();
    this.fragment = fragment;
    this.previous = previous;
  }

  @Override
  public final void onClick(View v) {
    // Total in minutes: 1 day, 2 hours and 30 minutes gives 1440 + 120 + 30 = 1590, which becomes
    // -1590 for a previous reminder.
    int offset = getFirstValue() * 60 * 24 + getSecondValue() * 60 + getThirdValue();
    try {
      if (this.previous) offset = offset * -1;
      EvEventReminder reminder = this.previous ?
          this.fragment.previousReminder == null ? (this.fragment.previousReminder = Builder.createReminderForLifecycle(offset, this.fragment.getEvent(), this.fragment.milestone)) : this.fragment.previousReminder :
          this.fragment.nextReminder == null ? (this.fragment.nextReminder = Builder.createReminderForLifecycle(offset, this.fragment.getEvent(), this.fragment.milestone)) : this.fragment.nextReminder;
      // The trigger is applied to a reminder that already existed as well as to a newly built one.
      reminder.setTrigger(offset);
      this.fragment.pendingChange = true;
      this.fragment.saveReminders();
      this.fragment.refreshReminderViews();
    } catch (Exception e) {
      // Only the message is logged; the dialog is still dismissed below.
      MilestoneDetailFragment.LOG.error(e.getMessage());
    }
    getDialog().dismiss();
  }
}
