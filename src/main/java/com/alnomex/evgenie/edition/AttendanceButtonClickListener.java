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
        if(this.fragment.mapRow.getVisibility() == 8) {
            this.fragment.mapRow.setVisibility(0);
            this.fragment.countLabel.setVisibility(8);
            this.fragment.attendanceEditText.requestFocus();
            UiHelper.toggleSoftKeyboard(this.fragment.getActivity(), this.fragment.attendanceEditText);
        }
        else {
            EventEditFragment.setSearchText(this.fragment, this.fragment.attendanceEditText.getText().toString());
        }
    }
}
