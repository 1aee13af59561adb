package com.alnomex.evgenie.edition;

import android.content.DialogInterface;

/**
 * "Save the changes?" Yes: the edited event, with the title given, is saved.
 */
final class SaveChangesYesListener implements DialogInterface.OnClickListener {
    final EventEditFragment fragment;
    final String text;

    SaveChangesYesListener(EventEditFragment fragment, String text) {
        this.fragment = fragment;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.fragment.event.setTitle(this.text);
        this.fragment.saveEvent(false);
    }
}
