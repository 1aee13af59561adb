package com.alnomex.evgenie.edition.utils;

import android.view.View;

final class DClosure17 implements View.OnClickListener {

    final ParticipantsTableAdapter adapter;
    final int position;

    DClosure17(ParticipantsTableAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.showActions(position + 1);
    }
}
