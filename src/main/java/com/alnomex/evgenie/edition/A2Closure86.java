package com.alnomex.evgenie.edition;

import android.view.View;

final class A2Closure86 implements View.OnClickListener {
    final EventEditFragment fragment;

    A2Closure86(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.setupEditable();
    }
}
