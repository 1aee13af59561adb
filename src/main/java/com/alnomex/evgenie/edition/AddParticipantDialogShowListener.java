/*
 * Binds the dialog's positive button to AddParticipantSaveClickListener. It also carries the
 * dialog and every input view the save handler reads, so that handler gets all its values through
 * this one object plus the parent's activity.
 */
package com.alnomex.evgenie.edition;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.rey.material.widget.CheckBox;

final class AddParticipantDialogShowListener implements android.content.DialogInterface.OnShowListener {
    final ShowAddParticipantDialogClickListener parent;
    /**
     * Kept so the save handler can dismiss the dialog, or hand it to confirmReplacement, once a
     * participant is placed.
     */
    final android.support.v7.app.AlertDialog dialog;
    final EditText emailField;
    final Spinner roleSpinner;
    final EditText nameField;
    final EditText nicknameField;
    final EditText numberField;
    final CheckBox canSeeInviteeListBox;
    final CheckBox canInviteBox;
    final Spinner invitationStateSpinner;
    final CheckBox addToContactBox;

    AddParticipantDialogShowListener(ShowAddParticipantDialogClickListener parent, android.support.v7.app.AlertDialog dialog, EditText emailField, Spinner roleSpinner, EditText nameField, EditText nicknameField, EditText numberField, CheckBox canSeeInviteeListBox, CheckBox canInviteBox, Spinner invitationStateSpinner, CheckBox addToContactBox) {
        this.parent = parent;
        this.dialog = dialog;
        this.emailField = emailField;
        this.roleSpinner = roleSpinner;
        this.nameField = nameField;
        this.nicknameField = nicknameField;
        this.numberField = numberField;
        this.canSeeInviteeListBox = canSeeInviteeListBox;
        this.canInviteBox = canInviteBox;
        this.invitationStateSpinner = invitationStateSpinner;
        this.addToContactBox = addToContactBox;
    }

    // The save button gets its own listener so the dialog stays open on invalid input.
    @Override
    public final void onShow(DialogInterface dialog) {
        // The positive button can only be fetched once the dialog has been built, which is why it
        // is wired in onShow.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new AddParticipantSaveClickListener(this));
    }
}
