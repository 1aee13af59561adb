/*
 * Opens the conflict screen for the single event held by the base class, passing the event id as
 * an extra, once ProtectedAction lets the action run, and returns true when the launch completes.
 */
package com.alnomex.evgenie.action;

import android.app.Activity;
import android.content.Intent;

import com.alnomex.evgenie.conflict.EventConflictActivity;
import com.alnomex.evgenie.model.EvEvent;

/**
 * Edit conflict event
 */
public final class ConflictAction extends ProtectedAction {

    public ConflictAction(Activity activity, EvEvent event) {
        super(activity, event);
    }

    @Override
    protected final boolean performAction() {
        Intent myIntent = new Intent(getActivity(), EventConflictActivity.class);
        myIntent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", events[0].getId());
        // If a conflict screen is already in the task, CLEAR_TOP closes the activities above it,
        // so the back stack keeps one copy.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(myIntent);
        return true;
    }

}
