/*
 * Keeps the current entry's invitation flag in step with a check box whose checked state means the
 * participant receives the invitation.
 */
package com.alnomex.evgenie.edition;

import android.widget.CompoundButton;

final class ReceivesInvitationCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final AddParticipantsActivity activity;

    ReceivesInvitationCheckedChangeListener(AddParticipantsActivity addParticipantsActivity) {
        this.activity = addParticipantsActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The flag is stored inverted: checked gives doesntReceiveInvitation false.
        activity.currentEntry.setDoesntReceiveInvitation(!isChecked);
    }
}
