package com.alnomex.evgenie.edition;

import android.widget.CompoundButton;

final class AddParticipantsActivityClosure7 implements CompoundButton.OnCheckedChangeListener {
    final AddParticipantsActivity activity;

    AddParticipantsActivityClosure7(AddParticipantsActivity addParticipantsActivity) {
        this.activity = addParticipantsActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.currentEntry.setCanInvite(isChecked);
    }
}
