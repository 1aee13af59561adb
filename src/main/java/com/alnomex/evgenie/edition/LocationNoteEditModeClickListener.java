/*
 * A click on the location note switches the event screen from reading into editing.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class LocationNoteEditModeClickListener implements View.OnClickListener {
    final EventEditFragment fragment;

    LocationNoteEditModeClickListener(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        // When the screen is already editable, setupEditable is not run again.
        if (!this.fragment.editable) {
            this.fragment.setupEditable();
        }
    }
}
