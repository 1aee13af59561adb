package com.alnomex.evgenie.edition;

import android.view.View;

final class AddParticipantsActivityClosure20 implements View.OnClickListener {
    final AddParticipantsActivity activity;

    AddParticipantsActivityClosure20(AddParticipantsActivity addParticipantsActivity) {
        this.activity = addParticipantsActivity;
    }

    @Override
    public final void onClick(View v) {
        activity.onNewParticipantClicked();
    }
}
