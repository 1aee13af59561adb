/*
 * Dialog button handler that dismisses the dialog first and then calls
 * DeviceManager.suspendDevice(), whichever button was pressed; the stored activity plays no part
 * in that.
 */
package com.alnomex.evgenie.mainView;

import android.content.DialogInterface;

import com.alnomex.evgenie.device.DeviceManager;

final class SuspendDeviceClickListener
        implements DialogInterface.OnClickListener {
    final MainViewMaterialActivity activity;

    SuspendDeviceClickListener(MainViewMaterialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        DeviceManager.suspendDevice();
    }
}
