/*
 * Handles the cancel button of the set-password prompt by dismissing the dialog, with no other
 * action.
 */
package com.alnomex.evgenie.mainView;

import android.content.DialogInterface;

final class CancelSetPasswordClickListener
        implements DialogInterface.OnClickListener {
    final MainViewMaterialActivity activity;

    CancelSetPasswordClickListener(MainViewMaterialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
