/*
 * Save button of the participant edit dialog in the participants table. It copies the dialog's
 * fields onto the entry and rebuilds its role and participation type from the spinners. It then
 * reapplies the table filters so the visible rows reflect the change.
 */
package com.alnomex.evgenie.edition.utils;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.rey.material.widget.CheckBox;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumParticipationType;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.RoleValueLabel;

final class SaveParticipantEditClickListener implements DialogInterface.OnClickListener {

    final ParticipantsTableAdapter adapter;
    final AddressBookPersonEntry entry;
    final EditText nameField;
    final EditText nicknameField;
    final EditText numberField;
    final EditText emailField;
    final CheckBox canSeeInviteeListBox;
    final CheckBox canInviteBox;
    final Spinner roleSpinner;
    final Spinner typeSpinner;

    SaveParticipantEditClickListener(ParticipantsTableAdapter adapter, AddressBookPersonEntry entry, EditText nameField, EditText nicknameField, EditText numberField, EditText emailField, CheckBox canSeeInviteeListBox, CheckBox canInviteBox, Spinner roleSpinner, Spinner typeSpinner) {
        this.adapter = adapter;
        this.entry = entry;
        this.nameField = nameField;
        this.nicknameField = nicknameField;
        this.numberField = numberField;
        this.emailField = emailField;
        this.canSeeInviteeListBox = canSeeInviteeListBox;
        this.canInviteBox = canInviteBox;
        this.roleSpinner = roleSpinner;
        this.typeSpinner = typeSpinner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The entry leaves adapter.participants before any field changes and is added back after
        // all of them, so it goes back in with its edited values.
        adapter.participants.remove(entry);
        entry.setName(nameField.getText().toString());
        entry.setNickname(nicknameField.getText().toString());
        entry.setNumber(numberField.getText().toString());
        entry.setEmail(emailField.getText().toString());
        entry.setCanSeeInviteeList(canSeeInviteeListBox.isChecked());
        entry.setCanInvite(canInviteBox.isChecked());
        EvEventRole role = EvEventRole.createFrom((RoleValueLabel) roleSpinner.getSelectedItem());
        // Saving an edit clears doesntReceiveInvitation whenever it was set.
        if (entry.getDoesntReceiveInvitation()) {
            entry.setDoesntReceiveInvitation(false);
        }
        entry.setParticipantRole(role);
        // Position 0 gives OPTIONAL, 1 MANDATORY and 2 FYI; other positions keep the current type.
        switch (typeSpinner.getSelectedItemPosition()) {
            case 0:
                entry.setParticipationType(EnumParticipationType.OPTIONAL);
                break;
            case 1:
                entry.setParticipationType(EnumParticipationType.MANDATORY);
                break;
            case 2:
                entry.setParticipationType(EnumParticipationType.FYI);
                break;
            default:
                break;
        }
        adapter.participants.add(entry);
        // applyFilters runs after the entry is added back, so the edited entry is filtered and
        // shown with its new values.
        adapter.applyFilters();
        dialog.dismiss();
    }
}
