/*
 * Toggles the fragment's repeat panel open or closed on each click, keeping the current state in
 * the panel's view tag as a Boolean.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

import com.alnomex.evgenie.utils.UiHelper;

final class A2Closure61 implements View.OnClickListener {
    final EventEditFragment fragment;

    A2Closure61(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View view) {
        // A missing tag counts as collapsed, so the first click expands the panel.
        if (this.fragment.moreRepeatPanel.getTag() == null || !((Boolean) this.fragment.moreRepeatPanel.getTag()).booleanValue()) {
            UiHelper.expand(this.fragment.moreRepeatPanel);
            this.fragment.moreRepeatPanel.setTag(Boolean.valueOf(true));
            return;
        }
        UiHelper.collapse(this.fragment.moreRepeatPanel);
        this.fragment.moreRepeatPanel.setTag(Boolean.valueOf(false));
    }
}
