package com.alnomex.evgenie.edition;

import android.view.View;

final class AlarmRemoveClickListener implements View.OnClickListener {
    final A2Closure82 parent;
    final View alarmRow;

    AlarmRemoveClickListener(A2Closure82 addAlarmListener, View view) {
        this.parent = addAlarmListener;
        this.alarmRow = view;
    }

    @Override
    public final void onClick(View v) {
        try {
            if (!this.parent.fragment.editMode) {
                this.parent.fragment.promptForEdit();
            }
            if (!(this.parent.fragment.event.getAlarms() == null || this.alarmRow.getTag() == null)) {
                this.parent.fragment.event.getAlarms().remove(this.alarmRow.getTag());
            }
            this.parent.fragment.alarmRows.remove(this.alarmRow);
            this.parent.fragment.alarmContainer.removeView(this.alarmRow);
            EventEditFragment eventEditFragment = this.parent.fragment;
            eventEditFragment.alarmCount--;
            EventEditFragment.access$13500(this.parent.fragment.alarmSummary);
        } catch (Exception e) {
            EventEditFragment.logger.error(e.getMessage(), e);
        }
    }
}
