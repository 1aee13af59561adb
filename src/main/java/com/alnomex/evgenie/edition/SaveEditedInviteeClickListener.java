/*
 * Save button of the invitee edit dialog in the event screen. It copies the dialog's fields into
 * the participant entry and maps the spinners to a role and a participation type. It then hands
 * the entry to the fragment's updateInvitee and closes the dialog. The entry is changed in place,
 * so any list holding that object sees the new values before updateInvitee runs.
 */
package com.alnomex.evgenie.edition;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.rey.material.widget.CheckBox;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumParticipationType;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.RoleValueLabel;

final class SaveEditedInviteeClickListener implements DialogInterface.OnClickListener {
    final EventEditFragment fragment;
    final AddressBookPersonEntry entry;
    final EditText nameField;
    final EditText nicknameField;
    final EditText numberField;
    final EditText emailField;
    final CheckBox canSeeListBox;
    final CheckBox canInviteBox;
    final Spinner roleSpinner;
    final Spinner participationSpinner;

    SaveEditedInviteeClickListener(EventEditFragment fragment, AddressBookPersonEntry entry, EditText nameField, EditText nicknameField, EditText numberField, EditText emailField, CheckBox canSeeListBox, CheckBox canInviteBox, Spinner roleSpinner, Spinner participationSpinner) {
        this.fragment = fragment;
        this.entry = entry;
        this.nameField = nameField;
        this.nicknameField = nicknameField;
        this.numberField = numberField;
        this.emailField = emailField;
        this.canSeeListBox = canSeeListBox;
        this.canInviteBox = canInviteBox;
        this.roleSpinner = roleSpinner;
        this.participationSpinner = participationSpinner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Text fields are copied exactly as typed; an empty field gives an empty string.
        this.entry.setName(this.nameField.getText().toString());
        this.entry.setNickname(this.nicknameField.getText().toString());
        this.entry.setNumber(this.numberField.getText().toString());
        this.entry.setEmail(this.emailField.getText().toString());
        this.entry.setCanSeeInviteeList(this.canSeeListBox.isChecked());
        this.entry.setCanInvite(this.canInviteBox.isChecked());
        // The role spinner must hold RoleValueLabel items, because the selected label is cast and
        // turned into an EvEventRole by createFrom.
        EvEventRole role = EvEventRole.createFrom(((RoleValueLabel)this.roleSpinner.getSelectedItem()));
        this.entry.setParticipantRole(role);
        // Spinner order is fixed: position 0 gives OPTIONAL, 1 MANDATORY and 2 FYI; any other
        // position leaves the entry's current type unchanged.
        switch(this.participationSpinner.getSelectedItemPosition()) {
            case 0: {
                this.entry.setParticipationType(EnumParticipationType.OPTIONAL);
                break;
            }
            case 1: {
                this.entry.setParticipationType(EnumParticipationType.MANDATORY);
                break;
            }
            case 2: {
                this.entry.setParticipationType(EnumParticipationType.FYI);
                break;
            }
            default: {
                break;
            }
        }

        // updateInvitee runs only after every field is set, so it sees the finished entry.
        this.fragment.updateInvitee(this.entry, true);
        dialog.dismiss();
    }
}
