/*
 * A tap on the attendance button either reveals the participant search bar, hiding the count
 * label, focusing the field and toggling the soft keyboard, or, when the bar is not GONE, passes
 * the field's text to setSearchText. AttendanceLabelClickListener sets the bar back to GONE.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

import com.alnomex.evgenie.utils.UiHelper;

final class AttendanceButtonClickListener implements View.OnClickListener {
    final EventEditFragment fragment;

    AttendanceButtonClickListener(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // first click opens the search bar, the next one runs the search
        if(this.fragment.participantSearchLayout.getVisibility() == View.GONE) {
            this.fragment.participantSearchLayout.setVisibility(View.VISIBLE);
            this.fragment.countLabel.setVisibility(View.GONE);
            this.fragment.participantSearchEdit.requestFocus();
            UiHelper.toggleSoftKeyboard(this.fragment.getActivity(), this.fragment.participantSearchEdit);
        }
        else {
            EventEditFragment.setSearchText(this.fragment, this.fragment.participantSearchEdit.getText().toString());
        }
    }
}
