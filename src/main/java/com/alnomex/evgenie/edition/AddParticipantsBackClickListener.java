/*
 * The back arrow on the details panel hides the soft keyboard from the root view, then
 * showDetails(false) brings back the sections and address book; currentEntry still points at the
 * last participant opened.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.UiHelper;

final class AddParticipantsBackClickListener implements View.OnClickListener {
    final AddParticipantsActivity activity;

    AddParticipantsBackClickListener(AddParticipantsActivity addParticipantsActivity) {
        this.activity = addParticipantsActivity;
    }

    @Override
    public final void onClick(View v) {
        UiHelper.hideSoftKeyboardFromView(activity, activity.findViewById(R.id.rootView));
        activity.showDetails(false);
    }
}
