/*
 * Dialog fragment showing a docs sync state message with a title and an OK button. The message is
 * stored in the arguments Bundle, and onCreateDialog reads it from there, so the text comes back
 * when the system re-creates the fragment.
 */
package com.alnomex.evgenie.mainView;

import android.app.Dialog;
import android.os.Bundle;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.alnomex.evgenie.app.R;

public final class DocsSyncStateDialogFragment
        extends DialogFragment {
    /**
     * Set only by the two-argument constructor; it stays null when the fragment is built through
     * the no-argument one.
     */
    MainViewMaterialActivity activity;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this one is
     * needed.
     */
    public DocsSyncStateDialogFragment() {
    }

    // The message goes into the arguments, which a fragment restored by the system gets back.
    DocsSyncStateDialogFragment(MainViewMaterialActivity activity, String message) {
        this.activity = activity;
        Bundle arguments = new Bundle();
        arguments.putString("message", message);
        setArguments(arguments);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message is read from the arguments, not a field, so a restored fragment shows the
        // same text.
        builder.setTitle(getResources().getString(R.string.dialog_title_docs_sync_state)).setMessage(getArguments().getString("message"))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK only closes the dialog.
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }
}
