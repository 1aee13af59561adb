package com.alnomex.evgenie.edition.utils;

import android.view.View;

import com.alnomex.evgenie.model.AddressBookPersonEntry;

final class DClosure16 implements View.OnClickListener {

    final ParticipantsTableAdapter adapter;
    final int position;

    DClosure16(ParticipantsTableAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.showEditDialog((AddressBookPersonEntry) adapter.visibleEntries.get(position + 1));
    }
}
