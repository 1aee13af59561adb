/*
 * Shows an alert telling the user there is no conflict. Its single positive button uses a listener
 * that dismisses the alert and finishes the hosting activity.
 */
package com.alnomex.evgenie.conflict;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.alnomex.evgenie.app.R;

public final class NoConflictDialog extends DialogFragment {
    final ConflictFragment fragment;
    /**
     * The framework needs this public no-argument constructor to recreate the dialog, and
     * onCreateDialog never reads the null fragment it leaves.
     */
    public NoConflictDialog() {
        this.fragment = null;
    }
    NoConflictDialog(ConflictFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        String mess = this.getResources().getString(R.string.dialog_message_no_conflict);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(this.getResources().getString(R.string.dialog_title_no_conflict)).setMessage(mess).setPositiveButton(this.getString(android.R.string.yes), new NoConflictDialogOkListener(this));
        return builder.create();
    }
}
