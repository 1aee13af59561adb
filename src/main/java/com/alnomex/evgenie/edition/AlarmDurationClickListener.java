package com.alnomex.evgenie.edition;

import android.view.View;

final class AlarmDurationClickListener implements View.OnClickListener {
    final A2Closure82 parent;
    final View alarmRow;

    AlarmDurationClickListener(A2Closure82 addAlarmListener, View view) {
        this.parent = addAlarmListener;
        this.alarmRow = view;
    }

    @Override
    public final void onClick(View v) {
        EventEditFragment.access$6300(this.parent.fragment.contentView);
        EventEditFragment.access$6800(this.parent.fragment, this.alarmRow);
    }
}
