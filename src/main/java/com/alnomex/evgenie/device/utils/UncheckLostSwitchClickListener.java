/*
 * Dialog button handler that sets the given Switch back to unchecked and then cancels the dialog,
 * so the switch does not stay on when the dialog is turned down.
 */
package com.alnomex.evgenie.device.utils;

import android.content.DialogInterface;

import com.rey.material.widget.Switch;

final class UncheckLostSwitchClickListener implements DialogInterface.OnClickListener {
    final DeviceListAdapter adapter;
    final Switch switchView;

    UncheckLostSwitchClickListener(DeviceListAdapter adapter, Switch switchView) {
        this.adapter = adapter;
        this.switchView = switchView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        switchView.setChecked(false);
        dialog.cancel();
    }
}
