/*
 * Dialog button listener that just cancels its dialog, so any cancel listener attached to the
 * dialog runs as well.
 */
package com.alnomex.evgenie.edition;

import android.content.DialogInterface;

final class A2Closure139 implements DialogInterface.OnClickListener {
    final EventEditFragment fragment;

    A2Closure139(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
