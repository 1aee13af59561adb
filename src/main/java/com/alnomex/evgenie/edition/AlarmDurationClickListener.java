/*
 * Bound to one alarm row; a click clears focus under the fragment's root view, then shows the
 * alarm-duration tooltip for that row.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class AlarmDurationClickListener implements View.OnClickListener {
    final EventEditFragment fragment;
    final View alarmRow;

    AlarmDurationClickListener(EventEditFragment fragment, View view) {
        this.fragment = fragment;
        this.alarmRow = view;
    }

    @Override
    public final void onClick(View v) {
        EventEditFragment.clearFocus(this.fragment.rootView);
        this.fragment.showAlarmDurationTooltip(this.alarmRow);
    }
}
