package com.alnomex.evgenie.edition;

import android.view.View;

final class A2Closure67 implements View.OnClickListener {
    final EventEditFragment fragment;

    A2Closure67(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        if (this.fragment.editable) {
            EventEditFragment.clearFocus(this.fragment.rootView);
            EventEditFragment.showLocationDialog(this.fragment, true);
            return;
        }
        this.fragment.setupEditable();
    }
}
