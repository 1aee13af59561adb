package com.alnomex.evgenie.edition;

import android.view.View;
import android.widget.Toast;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.licence.ActionLicenceRules;
import com.alnomex.evgenie.licence.view.UpgradeSnackbar;

final class A2Closure74 implements View.OnClickListener {
    final EventEditFragment fragment;

    A2Closure74(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        if (this.fragment.editMode) {
            if (this.fragment.isRecurring) {
                if (ActionLicenceRules.isAllowed(EvgenieApplication.getAppContext().getResources().getString(R.string.action_id__recuring_event__enabled))) {
                    EventEditFragment.access$7100(this.fragment, this.fragment.recurrenceRow);
                    return;
                } else {
                    UpgradeSnackbar.showUpgradeMessage(this.fragment.contentView, EvgenieApplication.getAppContext().getResources().getString(R.string.action_id__recuring_event__enabled));
                    return;
                }
            }
            Toast.makeText(this.fragment.getActivity(), this.fragment.getResources().getString(R.string.toast_occurrence_edit), Toast.LENGTH_SHORT).show();
            return;
        }
        this.fragment.promptForEdit();
    }
}
