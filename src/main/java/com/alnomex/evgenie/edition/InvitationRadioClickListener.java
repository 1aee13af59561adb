/*
 * When the invitation option is tapped, the public option is unchecked and activity group views 2
 * and 3 are shown.
 */
package com.alnomex.evgenie.edition;

import android.view.View;
import android.widget.RadioButton;

final class InvitationRadioClickListener implements View.OnClickListener {
    final AddParticipantsActivity activity;
    final RadioButton isForPublic;

    InvitationRadioClickListener(AddParticipantsActivity addParticipantsActivity, RadioButton radioButton) {
        this.activity = addParticipantsActivity;
        this.isForPublic = radioButton;
    }

    @Override
    public final void onClick(View v) {
        this.isForPublic.setChecked(false);
        // Group 4 is left as it is; the contact option hides it together with groups 2 and 3.
        activity.groupViews[2].setVisibility(View.VISIBLE);
        activity.groupViews[3].setVisibility(View.VISIBLE);
    }
}
