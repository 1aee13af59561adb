/*
 * In edit mode, a click passes the content view to access$6300, then calls access$6900 with the
 * repeat switch and false; otherwise it only calls promptForEdit.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class A2Closure69 implements View.OnClickListener {
    final EventEditFragment fragment;

    A2Closure69(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        if (this.fragment.editMode) {
            EventEditFragment.access$6300(this.fragment.contentView);
            EventEditFragment.access$6900(this.fragment, this.fragment.repeatSwitch, false);
            return;
        }
        this.fragment.promptForEdit();
    }
}
