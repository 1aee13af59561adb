package com.alnomex.evgenie.edition;

import android.view.View;

final class A2Closure11 implements View.OnClickListener {
    final EventEditFragment fragment;

    A2Closure11(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.editState.setDirty(true);
        EventEditFragment.access$21000(this.fragment);
    }
}
