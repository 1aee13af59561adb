/*
 * Dialog button handler that only cancels its dialog; the device and the list stay as they were.
 */
package com.alnomex.evgenie.device.utils;

import android.content.DialogInterface;

final class CancelDeviceStateChangeClickListener implements DialogInterface.OnClickListener {
    final DeviceListAdapter adapter;

    CancelDeviceStateChangeClickListener(DeviceListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        dialog.cancel();
    }
}
