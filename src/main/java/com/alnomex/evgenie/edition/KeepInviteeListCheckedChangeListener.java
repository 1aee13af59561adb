/*
 * When the keep-invitee-list box is unchecked, the see-details box is checked.
 */
package com.alnomex.evgenie.edition;

import android.widget.CompoundButton;

import com.rey.material.widget.CheckBox;

final class KeepInviteeListCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final AddParticipantsActivity activity;
    final CheckBox seeDetailsCheckBox;

    KeepInviteeListCheckedChangeListener(AddParticipantsActivity addParticipantsActivity, CheckBox checkBox) {
        this.activity = addParticipantsActivity;
        this.seeDetailsCheckBox = checkBox;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking the box again leaves see-details as it is; only unchecking forces it.
        if (!isChecked) {
            this.seeDetailsCheckBox.setChecked(true);
        }
    }
}
