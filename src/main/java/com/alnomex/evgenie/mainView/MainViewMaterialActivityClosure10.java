package com.alnomex.evgenie.mainView;

import android.content.DialogInterface;

final class MainViewMaterialActivityClosure10
        implements DialogInterface.OnClickListener {
    final MainViewMaterialActivity activity;

    MainViewMaterialActivityClosure10(MainViewMaterialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
