package com.alnomex.evgenie.licence.gate;

import android.view.View;

import com.alnomex.evgenie.licence.ActionLicenceRules;
import com.alnomex.evgenie.licence.view.UpgradeSnackbar;

/**
 * Long-click listener that runs onAllowedLongClick only when the licence allows the action id;
 * otherwise the upgrade message is shown on the given view. The long click is consumed either way.
 */
public abstract class LicenceGatedLongClickListener implements View.OnLongClickListener {

    private final View view;
    private final String actionId;

    public LicenceGatedLongClickListener(View view, String actionId) {
        this.view = view;
        this.actionId = actionId;
    }

    @Override
    public final boolean onLongClick(View v) {
        if (UpgradeSnackbar.checkOrShowUpgrade(view, ActionLicenceRules.isAllowed(actionId), actionId)) {
            onAllowedLongClick(v);
        }
        return true;
    }

    protected abstract void onAllowedLongClick(View v);
}
