/*
 * In edit mode, a click passes the content view to access$6300, passes the end-time row to
 * access$7300, then calls openEndTime; otherwise it only calls promptForEdit.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class A2Closure78 implements View.OnClickListener {
    final EventEditFragment fragment;

    A2Closure78(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        if (this.fragment.editMode) {
            EventEditFragment.access$6300(this.fragment.contentView);
            EventEditFragment.access$7300(this.fragment, this.fragment.endTimeRow);
            this.fragment.openEndTime();
            return;
        }
        this.fragment.promptForEdit();
    }
}
