/*
 * Writes the can-invite box state into currentEntry, the entry the section holds and OK returns;
 * showDetails sets the box from that same entry first.
 */
package com.alnomex.evgenie.edition;

import android.widget.CompoundButton;

final class CanInviteCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final AddParticipantsActivity activity;

    CanInviteCheckedChangeListener(AddParticipantsActivity addParticipantsActivity) {
        this.activity = addParticipantsActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.currentEntry.setCanInvite(isChecked);
    }
}
