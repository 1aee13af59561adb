package com.alnomex.evgenie.conflict;

import android.app.Dialog;
import android.support.v4.app.k;
import android.support.v7.app.d;

import com.alnomex.evgenie.app.R;

final class NoConflictDialog extends k {
    final ConflictFragment fragment;
    NoConflictDialog(ConflictFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Dialog j_() {
        String mess = this.k().getString(R.string.dialog_message_no_conflict);
        d.a_2 builder = new d.a_2(this.j());
        builder.a(this.k().getString(R.string.dialog_title_no_conflict)).b(mess).a(this.a(android.R.string.yes), new NoConflictDialogOkListener(this));
        return builder.b();
    }
}
