/*
 * Turns off the type filter of the participants table, reapplies the remaining filters and tells
 * the user with a short toast.
 */
package com.alnomex.evgenie.edition.utils;

import android.view.View;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;

final class DisableTypeFilterClickListener implements View.OnClickListener {

    final ParticipantsTableAdapter adapter;

    DisableTypeFilterClickListener(ParticipantsTableAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(adapter.activity, R.string.disable_type_filter, Toast.LENGTH_SHORT).show();
        // The toast shows on every click, but the filters are rebuilt only if this filter was on.
        if (adapter.typeFilterOn) {
            adapter.typeFilterOn = false;
            adapter.applyFilters();
        }
    }
}
