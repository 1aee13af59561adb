/*
 * Seek bar listener that turns the bar's progress into a milestone deadline, counted in days after
 * the previous milestone's deadline. It then updates the date text and the relative-deadline text.
 */
package com.alnomex.evgenie.lifecycle.view;

import android.widget.SeekBar;

import com.alnomex.evgenie.lifecycle.action.MilestoneHelper;

import java.util.Calendar;

final class MilestoneDetailFragment$16 implements SeekBar.OnSeekBarChangeListener {
  final MilestoneDetailFragment fragment;

  MilestoneDetailFragment$16(MilestoneDetailFragment fragment) {
    super();
    this.fragment = fragment;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Only user drags move the deadline; progress set from code leaves it alone. For example,
    // progress 3 puts the deadline three days after the previous deadline, at that deadline's time
    // of day.
    if (fromUser) {
      Calendar dc = Calendar.getInstance();
      dc.setTime(MilestoneHelper.getPreviousDeadline(this.fragment.milestone));
      dc.add(Calendar.DAY_OF_YEAR, progress);
      this.fragment.milestone.setDeadline(dc.getTime());
      this.fragment.dateTv.setText(this.fragment.getDateText());
      this.fragment.dateDescriptionTv.setText(this.fragment.getRelativeDeadlineText());
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }
}
