/*
 * Toggles the fragment's more-options panel open or closed on each click, keeping the current
 * state in the panel's view tag as a Boolean.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

import com.alnomex.evgenie.utils.UiHelper;

final class A2Closure60 implements View.OnClickListener {
    final EventEditFragment fragment;

    A2Closure60(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View view) {
        // A missing tag counts as collapsed, so the first click expands the panel.
        if (this.fragment.moreOptionsPanel.getTag() == null || !((Boolean) this.fragment.moreOptionsPanel.getTag()).booleanValue()) {
            UiHelper.expand(this.fragment.moreOptionsPanel);
            this.fragment.moreOptionsPanel.setTag(Boolean.valueOf(true));
            return;
        }
        UiHelper.collapse(this.fragment.moreOptionsPanel);
        this.fragment.moreOptionsPanel.setTag(Boolean.valueOf(false));
    }
}
