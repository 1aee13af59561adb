/*
 * Removes the participant shown in one table row through the adapter and confirms with a short
 * toast.
 */
package com.alnomex.evgenie.edition.utils;

import android.view.View;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.AddressBookPersonEntry;

final class RemoveParticipantClickListener implements View.OnClickListener {

    final ParticipantsTableAdapter adapter;
    final int position;

    RemoveParticipantClickListener(ParticipantsTableAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // Row positions are offset by one in visibleEntries; for example, row 2 removes element 3.
        // The toast appears only after removeParticipant returns.
        adapter.removeParticipant((AddressBookPersonEntry) adapter.visibleEntries.get(position + 1));
        Toast.makeText(adapter.activity, R.string.removed, Toast.LENGTH_SHORT).show();
    }
}
