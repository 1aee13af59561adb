package com.alnomex.evgenie.licence.gate;

import android.view.View;

import com.alnomex.evgenie.licence.ActionLicenceRules;
import com.alnomex.evgenie.licence.view.UpgradeSnackbar;

/**
 * Click listener that runs onAllowedClick only when the licence allows the action id; otherwise
 * the upgrade message is shown on the given view.
 */
public abstract class LicenceGatedClickListener implements View.OnClickListener {

    private final View view;
    private final String actionId;

    public LicenceGatedClickListener(View view, String actionId) {
        this.view = view;
        this.actionId = actionId;
    }

    @Override
    public final void onClick(View v) {
        if (UpgradeSnackbar.checkOrShowUpgrade(view, ActionLicenceRules.isAllowed(actionId), actionId)) {
            onAllowedClick(v);
        }
    }

    protected abstract void onAllowedClick(View v);
}
