package com.alnomex.evgenie.edition.utils;

import android.view.View;

final class DClosure18 implements View.OnClickListener {

    final ParticipantsTableAdapter adapter;

    DClosure18(ParticipantsTableAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.toggleSortByName();
    }
}
