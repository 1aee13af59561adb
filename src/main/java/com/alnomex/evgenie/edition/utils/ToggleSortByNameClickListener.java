/*
 * Click handler for the participants table that flips the adapter's sort by name each time it is
 * clicked.
 */
package com.alnomex.evgenie.edition.utils;

import android.view.View;

final class ToggleSortByNameClickListener implements View.OnClickListener {

    final ParticipantsTableAdapter adapter;

    ToggleSortByNameClickListener(ParticipantsTableAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.toggleSortByName();
    }
}
