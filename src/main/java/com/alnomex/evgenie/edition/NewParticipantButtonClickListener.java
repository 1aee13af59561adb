/*
 * Forwards a tap on the new-participant button to the activity's onNewParticipantClicked and adds
 * no logic of its own.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class NewParticipantButtonClickListener implements View.OnClickListener {
    final AddParticipantsActivity activity;

    NewParticipantButtonClickListener(AddParticipantsActivity addParticipantsActivity) {
        this.activity = addParticipantsActivity;
    }

    @Override
    public final void onClick(View v) {
        activity.onNewParticipantClicked();
    }
}
