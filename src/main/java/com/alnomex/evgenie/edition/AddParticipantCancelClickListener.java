/*
 * Dialog button handler that only cancels its dialog, so nothing entered in it reaches the
 * participant lists.
 */
package com.alnomex.evgenie.edition;

import android.content.DialogInterface;

final class AddParticipantCancelClickListener implements android.content.DialogInterface.OnClickListener {
    final ShowAddParticipantDialogClickListener parent;

    AddParticipantCancelClickListener(ShowAddParticipantDialogClickListener dialogClickListener) {
        this.parent = dialogClickListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
