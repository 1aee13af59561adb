/*
 * Handles the no-conflict dialog's positive button by dismissing that dialog and then finishing
 * the activity hosting the dialog fragment.
 */
package com.alnomex.evgenie.conflict;

import android.content.DialogInterface;

final class NoConflictDialogOkListener implements DialogInterface.OnClickListener {
    final NoConflictDialog dialog;

    NoConflictDialogOkListener(NoConflictDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.dialog.getActivity().finish();
    }
}
