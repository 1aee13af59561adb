/*
 * Keeps the invitee form in line with the role chosen in the spinner. The can-invite box is free
 * to change only for invitee roles, and the special guest row shows only for the special guest
 * invitee role.
 */
package com.alnomex.evgenie.edition;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.rey.material.widget.CheckBox;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.RoleValueLabel;

final class InviteeRoleSelectedListener implements AdapterView.OnItemSelectedListener {
    final EventEditFragment fragment;
    final Spinner roleSpinner;
    final CheckBox canInviteBox;
    final View specialGuestRow;

    InviteeRoleSelectedListener(EventEditFragment fragment, Spinner roleSpinner, CheckBox canInviteBox, View specialGuestRow) {
        this.fragment = fragment;
        this.roleSpinner = roleSpinner;
        this.canInviteBox = canInviteBox;
        this.specialGuestRow = specialGuestRow;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The cast requires the spinner's adapter to hold RoleValueLabel items.
        RoleValueLabel role = (RoleValueLabel)this.roleSpinner.getAdapter().getItem(position);
        if(role.isInvitee()) {
            // An invitee role only unlocks the box; its checked state is left as it was.
            this.canInviteBox.setEnabled(true);
        }
        else {
            // A non-invitee role forces can-invite on and locks the box, so it cannot be
            // unchecked.
            this.canInviteBox.setChecked(true);
            this.canInviteBox.setEnabled(false);
        }

        // The row is optional; when the view is null, the visibility step is skipped.
        if(this.specialGuestRow != null) {
            if(role.isInvitee() && EvEventRole.EnumInviteeRole.special_guest.equals(role.inviteeRole)) {
                // 0 is View.VISIBLE and 8 is View.GONE, so a hidden row takes no space.
                this.specialGuestRow.setVisibility(0);
            }
            else {
                this.specialGuestRow.setVisibility(8);
            }
        }

    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
