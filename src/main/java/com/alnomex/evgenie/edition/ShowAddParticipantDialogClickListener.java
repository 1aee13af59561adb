/*
 * Builds and shows the dialog for adding a participant by hand in the add-participants screen. The
 * form comes from UiHelper.createParticipantDialogView with a null entry and the listener role
 * labels. Its fields are looked up here and handed to AddParticipantDialogShowListener, which is
 * attached before show() so that it runs once the dialog appears.
 */
package com.alnomex.evgenie.edition;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.rey.material.widget.CheckBox;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventPermissions;
import com.alnomex.evgenie.model.RoleValueLabel;
import com.alnomex.evgenie.utils.UiHelper;

final class ShowAddParticipantDialogClickListener implements View.OnClickListener {
    final AddParticipantsActivity activity;

    ShowAddParticipantDialogClickListener(AddParticipantsActivity addParticipantsActivity) {
        this.activity = addParticipantsActivity;
    }

    @Override
    public final void onClick(View v) {
        RoleValueLabel[] labels = EventPermissions.getListenerLabels();
        View view = UiHelper.createParticipantDialogView(activity, null, labels);
        View switchLayout = view.findViewById(R.id.switchLayout);
        CheckBox addToContactBox = (CheckBox) view.findViewById(R.id.addToContactCheckBox);
        EditText nameField = (EditText) view.findViewById(R.id.textName);
        EditText nicknameField = (EditText) view.findViewById(R.id.textNickname);
        EditText numberField = (EditText) view.findViewById(R.id.textNumber);
        EditText emailField = (EditText) view.findViewById(R.id.textEmail);
        Spinner roleSpinner = (Spinner) view.findViewById(R.id.spinnerRole);
        // Preselects the second-to-last role; for example, index 3 is selected when the spinner
        // holds 5 labels.
        roleSpinner.setSelection(roleSpinner.getCount() - 2);
        Spinner invitationStateSpinner = (Spinner) view.findViewById(R.id.spinnerParticipationInvitState);
        CheckBox canSeeInviteeListBox = (CheckBox) view.findViewById(R.id.canSeeInviteeListCheckBox);
        CheckBox canInviteBox = (CheckBox) view.findViewById(R.id.canInviteCheckBox);
        // The contact switch row is made visible for this add form.
        switchLayout.setVisibility(View.VISIBLE);
        AddParticipantCancelClickListener noListener = new AddParticipantCancelClickListener(this);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this.activity);
        // setCancelable(false) stops Back and outside touches from closing the dialog. Save gets
        // no click listener here, and Cancel goes to AddParticipantCancelClickListener.
        builder.setTitle(activity.getResources().getString(R.string.dialog_title_add_participant)).setCancelable(false).setView(view).setPositiveButton(activity.getResources().getString(R.string.dialog_save), null).setNegativeButton(this.activity.getResources().getString(R.string.dialog_cancel), noListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new AddParticipantDialogShowListener(this, dialog, emailField, roleSpinner, nameField, nicknameField, numberField, canSeeInviteeListBox, canInviteBox, invitationStateSpinner, addToContactBox));
        dialog.show();
    }
}
