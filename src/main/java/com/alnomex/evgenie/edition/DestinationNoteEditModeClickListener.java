/*
 * Turns a tap on the destination note into a switch to edit mode.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class DestinationNoteEditModeClickListener implements View.OnClickListener {
    final EventEditFragment fragment;

    DestinationNoteEditModeClickListener(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        // Once the screen is editable, the tap does nothing here, so setupEditable is not run
        // again.
        if (!this.fragment.editable) {
            this.fragment.setupEditable();
        }
    }
}
