/*
 * Click handler that passes the fragment's current event, with the flag true, to
 * EventController.updateEvent, then closes the editing screen by finishing its activity.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

import com.alnomex.evgenie.controller.EventController;

final class A2Closure103 implements View.OnClickListener {
    final EventEditFragment fragment;

    A2Closure103(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        EventController.updateEvent(this.fragment.event, true);
        this.fragment.getActivity().finish();
    }
}
