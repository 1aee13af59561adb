/*
 * On click, an archived event only gets the archived message; otherwise access$3900 runs, preceded
 * by promptForEdit when the fragment is not in edit mode.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class A2Closure80 implements View.OnClickListener {
    final EventEditFragment fragment;

    A2Closure80(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        if (this.fragment.event.isArchived()) {
            this.fragment.showArchivedMessage();
            return;
        }
        // No return follows the prompt, so access$3900 still runs right after it.
        if (!this.fragment.editMode) {
            this.fragment.promptForEdit();
        }
        EventEditFragment.access$3900(this.fragment);
    }
}
