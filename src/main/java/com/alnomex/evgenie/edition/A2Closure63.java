/*
 * Forwards every click to the fragment's static helper access$18500, passing the fragment; the
 * clicked view itself is ignored.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class A2Closure63 implements View.OnClickListener {
    final EventEditFragment fragment;

    A2Closure63(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View view) {
        EventEditFragment.access$18500(this.fragment);
    }
}
