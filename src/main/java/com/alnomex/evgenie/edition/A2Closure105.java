package com.alnomex.evgenie.edition;

import android.view.View;

import java.util.Calendar;

final class A2Closure105 extends NumberPickerDialog {
    final EventEditFragment fragment;

    A2Closure105(EventEditFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // picked days, hours and minutes, counted in minutes
        int minutes = this.getFirstValue() * 24 * 60 + this.getSecondValue() * 60 + this.getThirdValue();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.fragment.event.getStart());
        calendar.add(12, minutes);
        this.fragment.event.setEnd(calendar.getTime());
        EventEditFragment.access$8100(this.fragment);
        this.getDialog().dismiss();
    }
}
