package com.alnomex.evgenie.edition;

import android.widget.CompoundButton;

final class AddParticipantsActivityClosure6 implements CompoundButton.OnCheckedChangeListener {
    final AddParticipantsActivity activity;

    AddParticipantsActivityClosure6(AddParticipantsActivity addParticipantsActivity) {
        this.activity = addParticipantsActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.currentEntry.setCanSeeInviteeList(isChecked);
    }
}
