/*
 * Toggles the fragment's more-details panel open or closed on each click, keeping the current
 * state in the panel's view tag as a Boolean.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

import com.alnomex.evgenie.utils.UiHelper;

final class A2Closure58 implements View.OnClickListener {
    final EventEditFragment fragment;

    A2Closure58(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        // A missing tag counts as collapsed, so the first click expands the panel.
        if (this.fragment.moreDetailsPanel.getTag() == null || !((Boolean) this.fragment.moreDetailsPanel.getTag()).booleanValue()) {
            UiHelper.expand(this.fragment.moreDetailsPanel);
            this.fragment.moreDetailsPanel.setTag(Boolean.valueOf(true));
            return;
        }
        UiHelper.collapse(this.fragment.moreDetailsPanel);
        this.fragment.moreDetailsPanel.setTag(Boolean.valueOf(false));
    }
}
