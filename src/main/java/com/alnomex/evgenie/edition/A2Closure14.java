/*
 * Dialog button handler that discards edits. In read-only mode it defers entirely to
 * EventEditFragment.access$10600. Otherwise it replaces the fragment's event with a clone of
 * savedEvent and then refreshes the views and the UI from the result.
 */
package com.alnomex.evgenie.edition;

import android.content.DialogInterface;

final class A2Closure14 implements DialogInterface.OnClickListener {
    final EventEditFragment fragment;

    A2Closure14(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(this.fragment.readOnly) {
            EventEditFragment.access$10600(this.fragment);
        }
        else {
            try {
                // With no saved copy, the current event is kept as it is, though the views are
                // still refreshed below.
                if(this.fragment.savedEvent != null) {
                    if(this.fragment.isNewEvent()) {
                        this.fragment.event = this.fragment.savedEvent.clone();
                    }
                    else {
                        this.fragment.event = this.fragment.savedEvent.clone();
                    }
                }
            }
            catch(Exception e) {
                // A failing clone is logged and swallowed, so refreshViews and updateUi still run
                // on the previous event.
                EventEditFragment.logger.error(e.getMessage(), e);
            }

            this.fragment.refreshViews();
            this.fragment.updateUi();
        }
    }
}
