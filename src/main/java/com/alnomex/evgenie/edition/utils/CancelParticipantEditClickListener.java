/*
 * Cancel button of the participant edit dialog in the participants table; it cancels the dialog
 * and leaves the entry untouched.
 */
package com.alnomex.evgenie.edition.utils;

import android.content.DialogInterface;

final class CancelParticipantEditClickListener implements DialogInterface.OnClickListener {

    final ParticipantsTableAdapter adapter;

    CancelParticipantEditClickListener(ParticipantsTableAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Unlike dismiss, cancel also runs the dialog's cancel listener when one is set.
        dialog.cancel();
    }
}
