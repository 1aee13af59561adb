/*
 * Closes the life-filter dialog; EventLifeCache and the fragments are not touched.
 */
package com.alnomex.evgenie.mainView;

import android.app.Dialog;
import android.view.View;

final class CancelLifeFilterClickListener
        implements View.OnClickListener {
    final MainViewMaterialActivity activity;
    final Dialog dialog;

    CancelLifeFilterClickListener(MainViewMaterialActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }
}
