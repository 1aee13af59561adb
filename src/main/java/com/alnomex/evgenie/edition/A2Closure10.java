package com.alnomex.evgenie.edition;

import android.view.View;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.contribution.view.ContributionsListMaterialActivity;

final class A2Closure10 implements View.OnClickListener {
    final EventEditFragment fragment;

    A2Closure10(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.editState.setDirty(true);
        ContributionsListMaterialActivity.start((EvAppCompatActivity)this.fragment.getActivity(), this.fragment.event.getId());
    }
}
