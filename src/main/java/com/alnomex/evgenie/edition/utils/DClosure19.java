package com.alnomex.evgenie.edition.utils;

import android.view.View;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;

final class DClosure19 implements View.OnClickListener {

    final ParticipantsTableAdapter adapter;

    DClosure19(ParticipantsTableAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(adapter.activity, R.string.disable_role_filter, Toast.LENGTH_SHORT).show();
        if (adapter.roleFilterOn) {
            adapter.roleFilterOn = false;
            adapter.applyFilters();
        }
    }
}
