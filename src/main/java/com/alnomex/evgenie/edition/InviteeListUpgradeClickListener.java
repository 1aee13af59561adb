/*
 * On every tap, shows the upgrade snackbar on the activity's root view with the message fixed at
 * construction.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

import com.alnomex.evgenie.licence.view.UpgradeSnackbar;

final class InviteeListUpgradeClickListener implements View.OnClickListener {
    final AddParticipantsActivity activity;
    final String message;

    InviteeListUpgradeClickListener(AddParticipantsActivity addParticipantsActivity, String str) {
        this.activity = addParticipantsActivity;
        this.message = str;
    }

    @Override
    public final void onClick(View v) {
        UpgradeSnackbar.showUpgradeMessage(activity.rootView, this.message);
    }
}
