/*
 * Tracks which table rows are checked by keeping adapter.selectedEntries in step with each row's
 * check box.
 */
package com.alnomex.evgenie.edition.utils;

import android.widget.CompoundButton;

final class ParticipantCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    final ParticipantsTableAdapter adapter;
    final int position;

    ParticipantCheckedChangeListener(ParticipantsTableAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // The key is the row position, but the value is the entry at position + 1, matching
            // the offset-by-one layout of visibleEntries; unchecking removes by the same key.
            adapter.selectedEntries.put(position, adapter.visibleEntries.get(position + 1));
        } else {
            adapter.selectedEntries.remove(Integer.valueOf(position));
        }
    }
}
