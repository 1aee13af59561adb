/*
 * OK-button handler for the preview-version alert. Its body is empty, so pressing OK adds no
 * action of its own.
 */
package com.alnomex.evgenie.mainView;

import android.content.DialogInterface;

final class PreviewVersionAlertOkClickListener
        implements DialogInterface.OnClickListener {
    final MainViewMaterialActivity activity;

    PreviewVersionAlertOkClickListener(MainViewMaterialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
