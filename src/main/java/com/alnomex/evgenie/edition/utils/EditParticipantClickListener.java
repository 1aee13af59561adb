/*
 * Opens the table adapter's edit dialog for the participant shown in one row.
 */
package com.alnomex.evgenie.edition.utils;

import android.view.View;

import com.alnomex.evgenie.model.AddressBookPersonEntry;

final class EditParticipantClickListener implements View.OnClickListener {

    final ParticipantsTableAdapter adapter;
    final int position;

    EditParticipantClickListener(ParticipantsTableAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // Row positions map to visibleEntries with an offset of one; for example, row 0 edits
        // element 1.
        adapter.showEditDialog((AddressBookPersonEntry) adapter.visibleEntries.get(position + 1));
    }
}
