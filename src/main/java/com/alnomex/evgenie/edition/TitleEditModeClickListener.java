/*
 * A click on the title switches the event screen to edit mode only when it is not already
 * editable, so repeated clicks do nothing more.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class TitleEditModeClickListener implements View.OnClickListener {
    final EventEditFragment fragment;

    TitleEditModeClickListener(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        if (!this.fragment.editable) {
            this.fragment.setupEditable();
        }
    }
}
