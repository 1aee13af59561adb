/*
 * Positive-button handler of a device color picker dialog. It stores the picked color as the
 * device's fill or line color and redraws the list. After a fill color it opens the picker again
 * with false, so the line color is chosen next.
 */
package com.alnomex.evgenie.device.utils;

import android.app.Dialog;
import android.content.DialogInterface;

import com.larswerkman.lobsterpicker.LobsterPicker;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.model.EvgenieDevice;

final class ApplyPickedDeviceColorClickListener implements DialogInterface.OnClickListener {
    final DeviceListAdapter adapter;
    final boolean fillColor;
    final EvgenieDevice device;

    ApplyPickedDeviceColorClickListener(DeviceListAdapter adapter, boolean fillColor, EvgenieDevice device) {
        this.adapter = adapter;
        this.fillColor = fillColor;
        this.device = device;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The dialog must hold a LobsterPicker with id picker, or the cast fails.
        int color = ((LobsterPicker) ((Dialog) dialogInterface).findViewById(R.id.picker)).getColor();
        if (fillColor) {
            device.setFillColor(color);
            adapter.showColorPicker(device, false);
        } else {
            device.setLineColor(color);
        }
        DeviceManager.deleteDevice(device);
        adapter.notifyDataSetChanged();
    }
}
