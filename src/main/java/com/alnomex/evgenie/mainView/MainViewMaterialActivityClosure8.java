package com.alnomex.evgenie.mainView;

import android.content.DialogInterface;

final class MainViewMaterialActivityClosure8
        implements DialogInterface.OnClickListener {
    final MainViewMaterialActivity activity;

    MainViewMaterialActivityClosure8(MainViewMaterialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
