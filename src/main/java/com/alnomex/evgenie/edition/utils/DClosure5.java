package com.alnomex.evgenie.edition.utils;

import android.content.DialogInterface;

final class DClosure5 implements DialogInterface.OnClickListener {

    final ParticipantsTableAdapter adapter;

    DClosure5(ParticipantsTableAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
