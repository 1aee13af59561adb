/*
 * With an editable event a tap clears focus under rootView and opens the duration dialog;
 * otherwise it only calls setupEditable and opens nothing.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class ChooseDurationClickListener implements View.OnClickListener {
    final EventEditFragment fragment;

    ChooseDurationClickListener(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        if (this.fragment.editable) {
            EventEditFragment.clearFocus(this.fragment.rootView);
            EventEditFragment.showDurationDialog(this.fragment);
            return;
        }
        this.fragment.setupEditable();
    }
}
