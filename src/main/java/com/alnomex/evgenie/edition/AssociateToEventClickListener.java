/*
 * A tap shows a fixed message in a long toast; nothing in the activity changes.
 */
package com.alnomex.evgenie.edition;

import android.view.View;
import android.widget.Toast;

final class AssociateToEventClickListener implements View.OnClickListener {
    final AddParticipantsActivity activity;

    AssociateToEventClickListener(AddParticipantsActivity addParticipantsActivity) {
        this.activity = addParticipantsActivity;
    }

    @Override
    public final void onClick(View v) {
        Toast.makeText(activity,"Associate to event, not yet",Toast.LENGTH_LONG).show();
    }
}
