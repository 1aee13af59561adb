/*
 * Handles the cancel button of the suspend prompt by dismissing the dialog, with no other action.
 */
package com.alnomex.evgenie.mainView;

import android.content.DialogInterface;

final class CancelSuspendClickListener
        implements DialogInterface.OnClickListener {
    final MainViewMaterialActivity activity;

    CancelSuspendClickListener(MainViewMaterialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
