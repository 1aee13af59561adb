package com.alnomex.evgenie.edition.utils;

import android.widget.CompoundButton;

final class DClosure implements CompoundButton.OnCheckedChangeListener {

    final ParticipantsTableAdapter adapter;
    final int position;

    DClosure(ParticipantsTableAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            adapter.selectedEntries.put(position, adapter.visibleEntries.get(position + 1));
        } else {
            adapter.selectedEntries.remove(Integer.valueOf(position));
        }
    }
}
