package com.alnomex.evgenie.mainView;

import android.content.DialogInterface;

import com.alnomex.evgenie.device.DeviceManager;

final class MainViewMaterialActivityClosure9
        implements DialogInterface.OnClickListener {
    final MainViewMaterialActivity activity;

    MainViewMaterialActivityClosure9(MainViewMaterialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        DeviceManager.suspendDevice();
    }
}
