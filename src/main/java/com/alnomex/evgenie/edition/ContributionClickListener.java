/*
 * Opens the contributions list of the current event, marking the fragment for refresh before
 * leaving.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.contribution.view.ContributionsListMaterialActivity;

final class ContributionClickListener implements View.OnClickListener {
    final EventEditFragment fragment;

    ContributionClickListener(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.markRefreshPending();
        // The cast requires the fragment's host activity to be an EvAppCompatActivity.
        ContributionsListMaterialActivity.start((EvAppCompatActivity)this.fragment.getActivity(), this.fragment.event.getId());
    }
}
