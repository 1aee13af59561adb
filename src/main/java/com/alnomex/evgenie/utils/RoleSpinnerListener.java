/*
 * Ties a role spinner to a checkbox and an optional guest view. Each selection enables the
 * checkbox for invitee roles, and for other roles checks the box and locks it. The guest view is
 * shown only for the special guest invitee role.
 */
package com.alnomex.evgenie.utils;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.rey.material.widget.CheckBox;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.RoleValueLabel;

final class RoleSpinnerListener implements AdapterView.OnItemSelectedListener {

    /**
     * Must hold RoleValueLabel items, since the item at the selected position is cast to that
     * type.
     */
    final ArrayAdapter roleAdapter;
    final CheckBox checkBox;
    final View guestView;

    RoleSpinnerListener(ArrayAdapter roleAdapter, CheckBox checkBox, View guestView) {
        this.roleAdapter = roleAdapter;
        this.checkBox = checkBox;
        this.guestView = guestView;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        final RoleValueLabel roleLabel = (RoleValueLabel) roleAdapter.getItem(position);
        if (roleLabel.isInvitee()) {
            checkBox.setEnabled(true);
        } else {
            // Checked before disabling, so every non-invitee role ends with a ticked, locked box.
            checkBox.setChecked(true);
            checkBox.setEnabled(false);
        }
        // guestView is optional; when it is null the visibility update is skipped.
        if (guestView != null) {
            if (roleLabel.isInvitee() && EvEventRole.EnumInviteeRole.special_guest.equals(roleLabel.inviteeRole)) {
                guestView.setVisibility(View.VISIBLE);
            } else {
                guestView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parentView) {
        // nothing to do
    }
}
