/*
 * On click, removes one alarm: its tag leaves the event's alarm list, the row leaves the
 * fragment's row list and container, and the alarm view count drops by one.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class AlarmRemoveClickListener implements View.OnClickListener {
    final EventEditFragment fragment;
    final View alarmRow;

    AlarmRemoveClickListener(EventEditFragment fragment, View view) {
        this.fragment = fragment;
        this.alarmRow = view;
    }

    @Override
    public final void onClick(View v) {
        try {
            if (!this.fragment.editable) {
                this.fragment.setupEditable();
            }
            // The tag is removed from the alarm list by equality; an untagged row or a null list
            // skips this step, yet the view is still removed.
            if (!(this.fragment.event.getAlarms() == null || this.alarmRow.getTag() == null)) {
                this.fragment.event.getAlarms().remove(this.alarmRow.getTag());
            }
            this.fragment.alarmRows.remove(this.alarmRow);
            this.fragment.alarmsContainer.removeView(this.alarmRow);
            EventEditFragment eventEditFragment = this.fragment;
            eventEditFragment.alarmViewCount--;
        } catch (Exception e) {
            EventEditFragment.logger.error(e.getMessage(), e);
        }
    }
}
