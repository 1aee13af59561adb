/*
 * Click handler that adds one alarm row to the event edit screen, keeping all state in the
 * EventEditFragment. An archived event only gets a toast. A first alarm is always allowed; each
 * further one needs the licence action for many reminders, otherwise an upgrade snackbar is shown.
 * A read-only screen is switched to editing first. The row is then inflated, wired to its duration
 * and remove listeners, styled for the current mode, and recorded in the container, the row list
 * and the count.
 */
package com.alnomex.evgenie.edition;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.licence.ActionLicenceRules;
import com.alnomex.evgenie.licence.view.UpgradeSnackbar;

final class AddAlarmClickListener implements View.OnClickListener {
    final EventEditFragment fragment;

    AddAlarmClickListener(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        if (this.fragment.event.isArchived()) {
            this.fragment.showArchivedToast();
        } else if (this.fragment.alarmViewCount <= 0 || ActionLicenceRules.isAllowed(EvgenieApplication.getAppContext().getResources().getString(R.string.action_id__reminder__many_with_text))) {
            if (!this.fragment.editable) {
                this.fragment.setupEditable();
            }
            // With a null root, the row's own layout_ attributes are not applied; addView gives it
            // the container's default params.
            View alarmRow = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.edit_visit_detail_fragment_bloc_time__alarm_new, null);
            View alarmLayout = alarmRow.findViewById(R.id.edit_visit_detail__time_layout__content_alarm_duration);
            View alarmIcon = alarmRow.findViewById(R.id.edit_visit_detail__alarm_img);
            TextView alarmLabel = (TextView) alarmRow.findViewById(R.id.descriptionTv);
            EditText alarmText = (EditText) alarmRow.findViewById(R.id.descriptionEdt);
            alarmLayout.setOnClickListener(new AlarmDurationClickListener(this.fragment, alarmRow));
            alarmIcon.setOnClickListener(new AlarmRemoveClickListener(this.fragment, alarmRow));
            // The editable flag is read again here, after the possible setupEditable call, to
            // choose between the edit and read-only styling.
            if (this.fragment.editable) {
                alarmLayout.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
                alarmIcon.setVisibility(View.VISIBLE);
                alarmText.setVisibility(View.VISIBLE);
                alarmLabel.setVisibility(View.GONE);
            } else {
                alarmLayout.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
                alarmIcon.setVisibility(View.INVISIBLE);
                alarmText.setVisibility(View.GONE);
                alarmLabel.setVisibility(View.VISIBLE);
            }
            // The container, row list and counter change together. The counter drives the licence
            // check: after one row, the next tap needs the licence.
            this.fragment.alarmsContainer.addView(alarmRow);
            this.fragment.alarmsContainer.requestLayout();
            this.fragment.alarmRows.add(alarmRow);
            this.fragment.alarmViewCount++;
        } else {
            UpgradeSnackbar.showUpgradeMessage(this.fragment.rootView, EvgenieApplication.getAppContext().getResources().getString(R.string.action_id__reminder__many_with_text));
        }
    }
}
