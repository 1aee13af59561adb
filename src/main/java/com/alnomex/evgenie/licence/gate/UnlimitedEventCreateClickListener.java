package com.alnomex.evgenie.licence.gate;

import android.view.View;

import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.licence.ActionLicenceRules;
import com.alnomex.evgenie.licence.view.UpgradeSnackbar;
import com.alnomex.evgenie.resources.ResourceFacade;

/**
 * Click listener for the "create an event" buttons: without the unlimited-creation licence the
 * click goes through only while the creation quota applied by EventNativeController (20 owned
 * events created in the last week) is not reached; otherwise the upgrade message is shown.
 */
public abstract class UnlimitedEventCreateClickListener implements View.OnClickListener {

    private final View view;

    public UnlimitedEventCreateClickListener(View view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        String actionId = ResourceFacade.getString("action_id__simultaneous_event_owner___number_of_event_creation_unlimited");
        boolean allowed = ActionLicenceRules.isAllowed(actionId) || EventController.countOwnedRecentEvents() < 20;
        if (UpgradeSnackbar.checkOrShowUpgrade(view, allowed, actionId)) {
            onAllowedClick(v);
        }
    }

    protected abstract void onAllowedClick(View v);
}
