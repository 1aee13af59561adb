package com.alnomex.evgenie.edition;

import android.view.View;

final class A2Closure85 implements View.OnClickListener {
    final EventEditFragment fragment;

    A2Closure85(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        if (!this.fragment.editable) {
            this.fragment.setupEditable();
        }
    }
}
