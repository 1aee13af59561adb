/*
 * Closes the read-only invitee info dialog when its OK button is tapped, by cancelling that
 * dialog.
 */
package com.alnomex.evgenie.conflict.invitee;

import android.content.DialogInterface;

final class InviteeCancelListener implements android.content.DialogInterface.OnClickListener {
    final InviteeAdapter adapter;
    InviteeCancelListener(InviteeAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
