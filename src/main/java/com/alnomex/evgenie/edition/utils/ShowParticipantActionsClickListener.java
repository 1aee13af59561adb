/*
 * Row click handler of the participants table that asks its adapter to show the actions for the
 * entry one past the clicked row's position.
 */
package com.alnomex.evgenie.edition.utils;

import android.view.View;

final class ShowParticipantActionsClickListener implements View.OnClickListener {

    final ParticipantsTableAdapter adapter;
    final int position;

    ShowParticipantActionsClickListener(ParticipantsTableAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.showActions(position + 1);
    }
}
