package com.alnomex.evgenie.edition;

import android.content.DialogInterface;

/**
 * No occurrence chosen: nothing is saved and the screen goes back to editing.
 */
final class RecurrenceCancelListener implements DialogInterface.OnCancelListener {
    final EventEditFragment fragment;

    RecurrenceCancelListener(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.fragment.setupEditable();
    }
}
