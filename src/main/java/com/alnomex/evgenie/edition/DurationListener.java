/*
 * Sets the event's end to its start plus the duration picked in the three-value number dialog,
 * then refreshes the screen and closes the dialog.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

import java.util.Calendar;

final class DurationListener extends NumberPickerDialog {
    final EventEditFragment fragment;

    DurationListener(EventEditFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // picked days, hours and minutes, counted in minutes
        int minutes = this.getFirstValue() * 24 * 60 + this.getSecondValue() * 60 + this.getThirdValue();
        Calendar calendar = Calendar.getInstance();
        // The end is derived from the current start, so it is only as right as the start at the
        // moment of the tap.
        calendar.setTime(this.fragment.event.getStart());
        // Field 12 is Calendar.MINUTE. For example, 1 day, 2 hours and 30 minutes give 1440 + 120
        // + 30 = 1590 minutes after the start.
        calendar.add(12, minutes);
        this.fragment.event.setEnd(calendar.getTime());
        EventEditFragment.triggerRefreshDisplay(this.fragment);
        this.getDialog().dismiss();
    }
}
