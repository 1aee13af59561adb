/*
 * Click handler that toggles the fragment's details view between expanded and collapsed, animating
 * through ViewUtils and storing the new state in the view's tag.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

import com.alnomex.evgenie.utils.ViewUtils;

final class A2Closure12 implements View.OnClickListener {
    final EventEditFragment fragment;

    A2Closure12(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // the tag holds whether the details are currently expanded
        if(this.fragment.detailsView.getTag() != null && ((Boolean)this.fragment.detailsView.getTag()).booleanValue()) {
            // Each branch writes the opposite Boolean to the tag so the next click takes the other
            // path, and a missing tag counts as collapsed, so the click expands.
            ViewUtils.collapse(this.fragment.detailsView);
            this.fragment.detailsView.setTag(Boolean.valueOf(false));
        }
        else {
            ViewUtils.expand((View)this.fragment.detailsView);
            this.fragment.detailsView.setTag(Boolean.valueOf(true));
        }
    }
}
