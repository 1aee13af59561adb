/*
 * No-answer to the save-changes prompt: drops the edits by restoring the working event from
 * originalEvent, then redraws the screen.
 */
package com.alnomex.evgenie.edition;

import android.content.DialogInterface;

final class SaveChangesNoListener implements DialogInterface.OnClickListener {
    final EventEditFragment fragment;

    SaveChangesNoListener(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // the changes are dropped: the working copy goes back to the stored event
        try {
            if(this.fragment.originalEvent != null) {
                // The working event becomes a clone of originalEvent; when originalEvent is null
                // or cloning fails, the current event stays.
                this.fragment.event = this.fragment.originalEvent.clone();
            }
        }
        catch(Exception e) {
            EventEditFragment.logger.error(e.getMessage(), e);
        }
        // Views are repopulated in both cases, then saveEdits runs, in the same order as
        // RefreshRunnable.
        this.fragment.populateViews();
        this.fragment.saveEdits();
    }
}
