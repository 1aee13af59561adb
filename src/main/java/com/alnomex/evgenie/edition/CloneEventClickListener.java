/*
 * Duplicates the fragment's event through EventController and opens the detail screen on the copy
 * in creation mode.
 */
package com.alnomex.evgenie.edition;

import android.os.Bundle;
import android.view.View;

import com.alnomex.evgenie.controller.EventController;

/**
 * Clone: opens the creation screen on a copy of the event.
 */
final class CloneEventClickListener implements View.OnClickListener {
    final EventEditFragment fragment;

    CloneEventClickListener(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // The action key tells the detail screen to create rather than edit, and the copy travels
        // as a Serializable extra; -1 is passed as the last argument of start.
        Bundle extras = new Bundle();
        extras.putString("com.alnomex.evgenie.VisitActionToDo", "com.alnomex.evgenie.VisitActionCreating");
        extras.putSerializable("com.alnomex.evgenie.EXTRA_VISIT", EventController.duplicateEvent(this.fragment.event));
        EventDetailActivity.start(this.fragment.getActivity(), extras, -1);
    }
}
