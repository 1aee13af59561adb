/*
 * Switches the editor to edit mode on a tap on the event note. Unlike the location and destination
 * note listeners, it does not check editable first.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class EventNoteEditModeClickListener implements View.OnClickListener {
    final EventEditFragment fragment;

    EventNoteEditModeClickListener(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.setupEditable();
    }
}
