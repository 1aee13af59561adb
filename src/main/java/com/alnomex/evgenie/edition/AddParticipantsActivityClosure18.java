package com.alnomex.evgenie.edition;

import android.content.DialogInterface;

import com.alnomex.evgenie.model.AddressBookPersonEntry;

final class AddParticipantsActivityClosure18 implements android.content.DialogInterface.OnClickListener {
    final AddParticipantsActivity activity;
    final boolean isHigherRole;
    final int role;
    final AddressBookPersonEntry participant;
    final android.support.v7.app.d dialog;

    AddParticipantsActivityClosure18(AddParticipantsActivity addParticipantsActivity, boolean z, int i, AddressBookPersonEntry addressBookPersonEntry, android.support.v7.app.d dVar) {
        this.activity = addParticipantsActivity;
        this.isHigherRole = z;
        this.role = i;
        this.participant = addressBookPersonEntry;
        this.dialog = dVar;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.isHigherRole) {
            // The current holder of the role loses it before the new participant is added.
            AddressBookPersonEntry currentOwner = activity.sections[this.role].a(0);
            switch (this.role) {
                case 0:
                    currentOwner.getParticipantRole().setOwner(false);
                    break;
                case 2:
                    currentOwner.getParticipantRole().setModerator(false);
                    break;
                case 3:
                    currentOwner.getParticipantRole().setOrganizer(false);
                    break;
            }
            activity.sections[this.role].b(currentOwner);
            AddParticipantsActivity.access$3400(activity, this.participant, this.role);
            this.dialog.dismiss();
            return;
        }
        AddParticipantsActivity.access$6000(activity, this.participant, this.role);
    }
}
