package com.alnomex.evgenie.edition;

import android.view.View;

/**
 * Ends the participant search: hides the search bar, shows the count again and lists everyone.
 */
final class AttendanceLabelClickListener implements View.OnClickListener {
    final EventEditFragment fragment;

    AttendanceLabelClickListener(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.participantSearchEdit.setText("");
        this.fragment.participantSearchLayout.setVisibility(View.GONE);
        this.fragment.countLabel.setVisibility(View.VISIBLE);
        EventEditFragment.setSearchText(this.fragment, "");
    }
}
