package com.alnomex.evgenie.device.utils;

import android.content.DialogInterface;

final class A2Closure9 implements DialogInterface.OnClickListener {
    final DeviceListAdapter adapter;

    A2Closure9(DeviceListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        dialog.cancel();
    }
}
