/*
 * Dialog choice listener that, on a click, opens visit creation for the container's day fragment
 * at the captured calendar time with the type the listener has selected.
 */
package com.alnomex.evgenie.calendar_v2;

import android.content.DialogInterface;

import com.alnomex.evgenie.utils.UiHelper;

import java.util.Calendar;

final class CreateVisitNatureChoiceListener extends UiHelper.NatureChoiceListener {
    final CalendarDayMoveContainer container;
    final Calendar calendar;
    CreateVisitNatureChoiceListener(CalendarDayMoveContainer container, Calendar calendar) {
        super();
        this.container = container;
        // The Calendar is kept by reference, so any change made to it before the click alters the
        // time passed on.
        this.calendar = calendar;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UiHelper.openCreateVisitActivity(container.dayFragment, calendar.getTime(), this.getSelectedType());
    }
}
