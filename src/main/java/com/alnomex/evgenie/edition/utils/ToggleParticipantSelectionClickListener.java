/*
 * Row click handler of the participants table that flips the row's selection checkbox and records
 * the participant in the adapter's selected entries.
 */
package com.alnomex.evgenie.edition.utils;

import android.view.View;

import com.rey.material.widget.CheckBox;
import com.alnomex.evgenie.model.AddressBookPersonEntry;

final class ToggleParticipantSelectionClickListener implements View.OnClickListener {

    final ParticipantsTableAdapter adapter;
    final int position;
    final CheckBox checkBox;

    ToggleParticipantSelectionClickListener(ParticipantsTableAdapter adapter, int position, CheckBox checkBox) {
        this.adapter = adapter;
        this.position = position;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        AddressBookPersonEntry entry = (AddressBookPersonEntry) adapter.visibleEntries.get(position + 1);
        // A row with no role, or whose role is owner or creator, ignores the click, so neither the
        // checkbox nor the selection changes.
        if (entry == null || entry.getParticipantRole() == null || entry.getParticipantRole().isOwner() || entry.getParticipantRole().isCreator()) {
            return;
        }
        adapter.selectedEntries.put(position, entry);
        checkBox.setChecked(!checkBox.isChecked());
    }
}
