package com.alnomex.evgenie.edition;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.rey.material.widget.CheckBox;

final class AddParticipantDialogShowListener implements android.content.DialogInterface.OnShowListener {
    final ShowAddParticipantDialogClickListener parent;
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

    AddParticipantDialogShowListener(ShowAddParticipantDialogClickListener parent, android.support.v7.app.AlertDialog dVar, EditText editText, Spinner spinner, EditText editText2, EditText editText3, EditText editText4, CheckBox checkBox, CheckBox checkBox2, Spinner spinner2, CheckBox checkBox3) {
        this.parent = parent;
        this.dialog = dVar;
        this.emailField = editText;
        this.roleSpinner = spinner;
        this.nameField = editText2;
        this.nicknameField = editText3;
        this.numberField = editText4;
        this.canSeeInviteeListBox = checkBox;
        this.canInviteBox = checkBox2;
        this.invitationStateSpinner = spinner2;
        this.addToContactBox = checkBox3;
    }

    // The save button gets its own listener so the dialog stays open on invalid input.
    @Override
    public final void onShow(DialogInterface dialog) {
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new AddParticipantSaveClickListener(this));
    }
}
