/*
 * Dialog button handler that asks DeviceStateAction to set the device to LOST; requestUnlock
 * starts the unlock step first. On success, cancel and failure alike, the callback redraws the
 * adapter's list, so each card shows the device's actual state. Errors while refreshing are only
 * logged.
 */
package com.alnomex.evgenie.device.utils;

import android.content.DialogInterface;

import com.alnomex.evgenie.action.DeviceStateAction;
import com.alnomex.evgenie.action.ProtectedAction;
import com.alnomex.evgenie.model.EvgenieDevice;

final class DeclareDeviceLostClickListener implements DialogInterface.OnClickListener {
    final DeviceListAdapter adapter;
    final EvgenieDevice device;

    DeclareDeviceLostClickListener(DeviceListAdapter adapter, EvgenieDevice device) {
        this.adapter = adapter;
        this.device = device;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        (new DeviceStateAction(adapter.activity, device, EvgenieDevice.EnumDeviceState.LOST, new ProtectedAction.AuthenticatorCallback() {
            @Override
            public final void onSuccess() {
                refreshDevices();
            }

            @Override
            public final void onCancel() {
                refreshDevices();
            }

            @Override
            public final void onFailure() {
                refreshDevices();
            }

            private void refreshDevices() {
                try {
                    // The callback may arrive off the main thread. The activity is therefore
                    // checked for null, and notifyDataSetChanged is posted through runOnUiThread
                    // because it must run on the UI thread.
                    if (DeclareDeviceLostClickListener.this.adapter.activity != null) {
                        DeclareDeviceLostClickListener.this.adapter.activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                DeclareDeviceLostClickListener.this.adapter.notifyDataSetChanged();
                            }
                        });
                    }
                } catch (Exception ex) {
                    DeviceListAdapter.LOG.error(ex.getMessage(), ex);
                }
            }
        })).requestUnlock();
    }
}
