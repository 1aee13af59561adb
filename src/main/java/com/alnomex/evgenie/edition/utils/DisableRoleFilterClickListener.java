/*
 * Turns off the role filter of the participants table, reapplies the remaining filters and tells
 * the user with a short toast.
 */
package com.alnomex.evgenie.edition.utils;

import android.view.View;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;

final class DisableRoleFilterClickListener implements View.OnClickListener {

    final ParticipantsTableAdapter adapter;

    DisableRoleFilterClickListener(ParticipantsTableAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(adapter.activity, R.string.disable_role_filter, Toast.LENGTH_SHORT).show();
        // The toast shows on every click, but the filters are rebuilt only if this filter was on.
        if (adapter.roleFilterOn) {
            adapter.roleFilterOn = false;
            adapter.applyFilters();
        }
    }
}
