package com.alnomex.evgenie.edition;

import android.widget.CompoundButton;

import com.rey.material.widget.CheckBox;

final class AddParticipantsActivityClosure5 implements CompoundButton.OnCheckedChangeListener {
    final AddParticipantsActivity activity;
    final CheckBox seeDetailsCheckBox;

    AddParticipantsActivityClosure5(AddParticipantsActivity addParticipantsActivity, CheckBox checkBox) {
        this.activity = addParticipantsActivity;
        this.seeDetailsCheckBox = checkBox;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            this.seeDetailsCheckBox.setChecked(true);
        }
    }
}
