package com.alnomex.evgenie.edition;

import android.view.KeyEvent;
import android.widget.TextView;

import com.alnomex.evgenie.utils.UiHelper;

/**
 * The keyboard's action key in the participant search field filters the list by the typed text.
 */
final class AttendanceEditorActionListener implements TextView.OnEditorActionListener {
    final EventEditFragment fragment;

    AttendanceEditorActionListener(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        EventEditFragment.setSearchText(this.fragment, view.getText().toString());
        UiHelper.hideSoftKeyboardFromView(this.fragment.getActivity(), view);
        return true;
    }
}
