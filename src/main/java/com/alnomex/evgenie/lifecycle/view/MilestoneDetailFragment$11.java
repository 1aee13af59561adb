/*
 * Sets up the duration dialog once it is shown. It splits a stored duration in minutes into days,
 * hours and minutes and loads them into three pickers. It then hands the pickers to the
 * NumberPickerDialog, which handles the OK button, and wires the Cancel and Reset buttons.
 */
package com.alnomex.evgenie.lifecycle.view;

import android.content.DialogInterface;
import android.support.v7.app.d;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.edition.NumberPickerDialog;

final class MilestoneDetailFragment$11 implements DialogInterface.OnShowListener {
  final d dialog;
  /**
   * Existing offset in minutes; zero or negative means no usable value, so the default below is
   * used.
   */
  final int duration;
  final NumberPickerDialog numberPickerDialog;
  final MilestoneDetailFragment fragment;

  MilestoneDetailFragment$11(MilestoneDetailFragment fragment, d dialog, int duration, NumberPickerDialog numberPickerDialog) {
    this.fragment = fragment;
    this.dialog = dialog;
    this.duration = duration;
    this.numberPickerDialog = numberPickerDialog;
  }

  @Override
  public final void onShow(DialogInterface dialogInterface) {
    final NumberPicker daysPicker = (NumberPicker) this.dialog.findViewById(R.id.numberPickerDays);
    final NumberPicker hourPicker = (NumberPicker) this.dialog.findViewById(R.id.numberPickerHour);
    final NumberPicker minutesPicker = (NumberPicker) this.dialog.findViewById(R.id.numberPickerMinutes);

    int days, hours, minutes;
    if (this.duration > 0) {
      // For example, 1590 minutes gives 1590 / 1440 = 1 day, 150 / 60 = 2 hours and 150 % 60 = 30
      // minutes.
      days = this.duration / 1440;
      hours = this.duration % 1440 / 60;
      minutes = this.duration % 1440 % 60;
    } else {
      days = 0;
      // The default with no positive duration is one hour.
      hours = 1;
      minutes = 0;
    }
    final int initialDays = days, initialHours = hours, initialMinutes = minutes;

    // The days picker ranges from 0 to 99, hours from 0 to 23 and minutes from 0 to 59, matching
    // the split above.
    daysPicker.setMinValue(0);
    daysPicker.setMaxValue(99);
    daysPicker.setValue(initialDays);

    hourPicker.setMinValue(0);
    hourPicker.setMaxValue(23);
    hourPicker.setValue(initialHours);
    hourPicker.setFormatter(new NumberPicker.Formatter() {
      @Override
      public String format(int value) {
        return MilestoneDetailFragment.formatTimeUnit(value);
      }
    });

    minutesPicker.setMinValue(0);
    minutesPicker.setMaxValue(59);
    minutesPicker.setValue(initialMinutes);
    minutesPicker.setFormatter(new NumberPicker.Formatter() {
      @Override
      public String format(int value) {
        return MilestoneDetailFragment.formatTimeUnit(value);
      }
    });

    final Button buttonOk = (Button) this.dialog.findViewById(R.id.durationDialogButtonOk),
        buttonCancel = (Button) this.dialog.findViewById(R.id.durationDialogButtonCancel),
        buttonReset = (Button) this.dialog.findViewById(R.id.durationDialogButtonReset);

    // The pickers must be handed over before OK can be pressed, because the OK handler reads its
    // values back through them.
    this.numberPickerDialog.init(this.dialog, daysPicker, hourPicker, minutesPicker);

    buttonOk.setOnClickListener(this.numberPickerDialog);

    buttonCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MilestoneDetailFragment$11.this.dialog.dismiss();
      }
    });

    buttonReset.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Reset restores the values the dialog opened with, not zero.
        daysPicker.setValue(initialDays);
        hourPicker.setValue(initialHours);
        minutesPicker.setValue(initialMinutes);
      }
    });
  }
}
