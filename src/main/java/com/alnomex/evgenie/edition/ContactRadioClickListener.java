/*
 * When the contact option is tapped, the public option is unchecked and activity group views 2, 3
 * and 4 are hidden.
 */
package com.alnomex.evgenie.edition;

import android.view.View;
import android.widget.RadioButton;

final class ContactRadioClickListener implements View.OnClickListener {
    final AddParticipantsActivity activity;
    final RadioButton isForPublic;

    ContactRadioClickListener(AddParticipantsActivity addParticipantsActivity, RadioButton radioButton) {
        this.activity = addParticipantsActivity;
        this.isForPublic = radioButton;
    }

    @Override
    public final void onClick(View v) {
        this.isForPublic.setChecked(false);
        // This hides group 4 as well, unlike the invitation option, which shows only groups 2 and
        // 3.
        activity.groupViews[2].setVisibility(View.GONE);
        activity.groupViews[3].setVisibility(View.GONE);
        activity.groupViews[4].setVisibility(View.GONE);
    }
}
