/*
 * With an editable event a tap clears focus under rootView and opens the location dialog with
 * false; otherwise it only calls setupEditable and opens nothing.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class ChooseDestinationClickListener implements View.OnClickListener {
    final EventEditFragment fragment;

    ChooseDestinationClickListener(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        if (this.fragment.editable) {
            EventEditFragment.clearFocus(this.fragment.rootView);
            EventEditFragment.showLocationDialog(this.fragment, false);
            return;
        }
        this.fragment.setupEditable();
    }
}
