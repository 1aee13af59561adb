/*
 * Yes-handler of a role dialog. For a single-holder role it strips the role from the current
 * holder, who is the first item of that role's section, and puts the new participant in that
 * holder's place. Otherwise it only adds the participant under the role.
 */
package com.alnomex.evgenie.edition;

import android.content.DialogInterface;

import com.alnomex.evgenie.model.AddressBookPersonEntry;

final class ReplaceRoleHolderYesListener implements android.content.DialogInterface.OnClickListener {
    final AddParticipantsActivity activity;
    final boolean isHigherRole;
    final int role;
    final AddressBookPersonEntry participant;
    final android.support.v7.app.AlertDialog dialog;

    ReplaceRoleHolderYesListener(AddParticipantsActivity addParticipantsActivity, boolean isHigherRole, int role, AddressBookPersonEntry addressBookPersonEntry, android.support.v7.app.AlertDialog dialog) {
        this.activity = addParticipantsActivity;
        this.isHigherRole = isHigherRole;
        this.role = role;
        this.participant = addressBookPersonEntry;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.isHigherRole) {
            // The current holder of the role loses it before the new participant is added.
            AddressBookPersonEntry currentOwner = activity.sections[this.role].getItem(0);
            // The section index picks which flag to clear: 0 clears owner, 3 moderator and 4
            // organizer. Any other role index clears no flag, but the holder is still removed.
            switch (this.role) {
                case 0:
                    currentOwner.getParticipantRole().setOwner(false);
                    break;
                case 3:
                    currentOwner.getParticipantRole().setModerator(false);
                    break;
                case 4:
                    currentOwner.getParticipantRole().setOrganizer(false);
                    break;
            }
            // The old holder is removed from its section before addParticipant runs, so it is not
            // listed under that role alongside the new one.
            activity.sections[this.role].remove(currentOwner);
            activity.addParticipant(this.participant, this.role);
            // Only this branch closes the stored dialog, which is not the one passed to onClick.
            this.dialog.dismiss();
            return;
        }
        activity.addParticipant(this.participant, this.role);
    }
}
