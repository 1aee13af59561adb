package com.alnomex.evgenie.mainView;

import android.app.Dialog;
import android.view.View;

final class MainViewMaterialActivityClosure3
        implements View.OnClickListener {
    final MainViewMaterialActivity activity;
    final Dialog dialog;

    MainViewMaterialActivityClosure3(MainViewMaterialActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }
}
