/*
 * Click handler for the personal note that puts the event screen into edit mode through
 * setupEditable; unlike the title's handler, it does not check editable first.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class PersonalNoteEditModeClickListener implements View.OnClickListener {
    final EventEditFragment fragment;

    PersonalNoteEditModeClickListener(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.setupEditable();
    }
}
