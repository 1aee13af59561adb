/*
 * Handles taps on the recurrence field of the event editor. A read-only screen is first switched
 * to edit mode. Only an event being created may get a recurrence, and only if the licence allows
 * it.
 */
package com.alnomex.evgenie.edition;

import android.view.View;
import android.widget.Toast;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.licence.ActionLicenceRules;
import com.alnomex.evgenie.licence.view.UpgradeSnackbar;

final class ChooseRecurrenceClickListener implements View.OnClickListener {
    final EventEditFragment fragment;

    ChooseRecurrenceClickListener(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        // When the screen is not editable, the tap only switches it to edit mode, so choosing a
        // recurrence takes a second tap.
        if (this.fragment.editable) {
            if (this.fragment.creating) {
                // The same string resource serves both as the licence action id and as the upgrade
                // snackbar message.
                if (ActionLicenceRules.isAllowed(EvgenieApplication.getAppContext().getResources().getString(R.string.action_id__recuring_event__enabled))) {
                    EventEditFragment.showRecurrenceDialog(this.fragment, this.fragment.recurrenceText);
                    return;
                } else {
                    UpgradeSnackbar.showUpgradeMessage(this.fragment.rootView, EvgenieApplication.getAppContext().getResources().getString(R.string.action_id__recuring_event__enabled));
                    return;
                }
            }
            // When the screen is editable but the event is not being created, the recurrence of
            // the existing event stays as it is and a short toast says so.
            Toast.makeText(this.fragment.getActivity(), this.fragment.getResources().getString(R.string.toast_occurrence_edit), Toast.LENGTH_SHORT).show();
            return;
        }
        this.fragment.setupEditable();
    }
}
