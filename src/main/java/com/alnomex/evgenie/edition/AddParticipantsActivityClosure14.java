package com.alnomex.evgenie.edition;

import android.widget.CompoundButton;

final class AddParticipantsActivityClosure14 implements CompoundButton.OnCheckedChangeListener {
    final AddParticipantsActivity activity;

    AddParticipantsActivityClosure14(AddParticipantsActivity addParticipantsActivity) {
        this.activity = addParticipantsActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.currentEntry.setDoesntReceiveInvitation(!isChecked);
    }
}
