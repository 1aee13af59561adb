/*
 * Reacts to a role picked in a participant form's role spinner by adjusting a check box and an
 * optional extra view.
 */
package com.alnomex.evgenie.edition.utils;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.rey.material.widget.CheckBox;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.RoleValueLabel;

final class ParticipantRoleItemSelectedListener implements AdapterView.OnItemSelectedListener {

    final ParticipantsTableAdapter adapter;
    final Spinner spinner;
    final CheckBox checkBox;
    final View view;

    ParticipantRoleItemSelectedListener(ParticipantsTableAdapter adapter, Spinner spinner, CheckBox checkBox, View view) {
        this.adapter = adapter;
        this.spinner = spinner;
        this.checkBox = checkBox;
        this.view = view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        RoleValueLabel roleValueLabel = (RoleValueLabel) spinner.getAdapter().getItem(position);
        // Invitee roles leave the box for the user to set; any other role forces it checked and
        // locks it.
        if (roleValueLabel.isInvitee()) {
            checkBox.setEnabled(true);
        } else {
            checkBox.setChecked(true);
            checkBox.setEnabled(false);
        }
        // view may be null; when it is given, it is shown only for an invitee whose role is
        // special_guest and hidden otherwise.
        if (null != this.view) {
            if (roleValueLabel.isInvitee() && EvEventRole.EnumInviteeRole.special_guest.equals(roleValueLabel.inviteeRole)) {
                this.view.setVisibility(View.VISIBLE);
            } else {
                this.view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clearing the selection changes nothing, so the last state of the box and view stays.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
