/*
 * Dialog button listener that only dismisses the dialog; neither the button index nor the held
 * fragment is used.
 */
package com.alnomex.evgenie.edition;

import android.content.DialogInterface;

final class A2Closure70 implements DialogInterface.OnClickListener {
    final EventEditFragment fragment;

    A2Closure70(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
