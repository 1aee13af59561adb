/*
 * Removes the link to a parent event: the shown link text is emptied and the event's parent id is
 * set to null. Nothing is saved here.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class UnlinkParentEventClickListener implements View.OnClickListener {
    final EventEditFragment fragment;

    UnlinkParentEventClickListener(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.linkedToText.setText("");
        this.fragment.event.setParentEventId(null);
    }
}
