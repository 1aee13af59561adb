/*
 * With an editable event a tap clears focus under rootView and opens the location dialog with
 * true, the only difference from ChooseDestinationClickListener; otherwise it only calls
 * setupEditable.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class ChooseLocationClickListener implements View.OnClickListener {
    final EventEditFragment fragment;

    ChooseLocationClickListener(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        if (this.fragment.editable) {
            EventEditFragment.clearFocus(this.fragment.rootView);
            EventEditFragment.showLocationDialog(this.fragment, true);
            return;
        }
        this.fragment.setupEditable();
    }
}
