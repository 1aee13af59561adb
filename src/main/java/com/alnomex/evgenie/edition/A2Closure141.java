/*
 * Dialog click listener that cancels the clicked dialog, whichever button was pressed.
 */
package com.alnomex.evgenie.edition;

import android.content.DialogInterface;

final class A2Closure141 implements DialogInterface.OnClickListener {
    final EventEditFragment fragment;

    A2Closure141(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Cancelling, unlike dismissing, also notifies any cancel listener set on the dialog.
        dialog.cancel();
    }
}
