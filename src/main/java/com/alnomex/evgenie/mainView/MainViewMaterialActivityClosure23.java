package com.alnomex.evgenie.mainView;

import android.content.DialogInterface;

final class MainViewMaterialActivityClosure23
        implements DialogInterface.OnClickListener {
    final MainViewMaterialActivity activity;

    MainViewMaterialActivityClosure23(MainViewMaterialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
