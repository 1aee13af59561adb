/*
 * On click, calls the fragment's helper access$21100 and then expands the fragment's bottom sheet,
 * in that order.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class A2Closure7 implements View.OnClickListener {
    final EventEditFragment fragment;

    A2Closure7(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        EventEditFragment.access$21100(this.fragment);
        this.fragment.bottomSheet.setExpanded(true);
    }
}
