/*
 * Writes the invitee-list box state into currentEntry; when the licence forbids turning that right
 * off, setupDetails replaces this listener with KeepInviteeListCheckedChangeListener.
 */
package com.alnomex.evgenie.edition;

import android.widget.CompoundButton;

final class CanSeeInviteeListCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final AddParticipantsActivity activity;

    CanSeeInviteeListCheckedChangeListener(AddParticipantsActivity addParticipantsActivity) {
        this.activity = addParticipantsActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.currentEntry.setCanSeeInviteeList(isChecked);
    }
}
