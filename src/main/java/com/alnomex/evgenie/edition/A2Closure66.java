/*
 * Calls the fragment's helper access$20800 on each click, without checking the localization flag
 * first.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class A2Closure66 implements View.OnClickListener {
    final EventEditFragment fragment;

    A2Closure66(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        EventEditFragment.access$20800(this.fragment);
    }
}
