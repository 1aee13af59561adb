/*
 * Opens the contributions list for one event as a result-returning launch from the calling
 * fragment, but only if EventLifeCache allows the event; otherwise it returns false and opens
 * nothing. The visited event is recorded in VisitTracker before the launch, and
 * AppUtils.initActivityHelper runs on the host activity afterwards.
 */
package com.alnomex.evgenie.action;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.alnomex.evgenie.authorization.VisitTracker;
import com.alnomex.evgenie.contribution.view.ContributionsListMaterialActivity;
import com.alnomex.evgenie.controller.EventLifeCache;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.AppUtils;

/**
 * Consult contribution.
 *
 */
public final class ContributionsAction extends ProtectedAction {

    private int requestCode;
    /**
     * Never assigned, so launches always go through callerFragment.
     */
    private Activity callerActivity;
    private Fragment callerFragment;

    public ContributionsAction(Fragment fragment, EvEvent event) {
        super(fragment, event);
        this.callerFragment = fragment;
        // Fixed request code 2, which comes back to the fragment's onActivityResult when the list
        // returns.
        this.requestCode = 2;
    }

    @Override
    protected final boolean performAction() {
        if (EventLifeCache.isEventAllowed(events[0])) {
            VisitTracker.getInstance().setVisitedEvent(events[0]);
            Intent myIntent = new Intent(getActivity(), ContributionsListMaterialActivity.class);
            myIntent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", events[0].getId());
            if (callerActivity != null) {
                callerActivity.startActivityForResult(myIntent, requestCode);
            } else {
                callerFragment.startActivityForResult(myIntent, requestCode);
            }

            AppUtils.initActivityHelper(getActivity());
            return true;
        } else {
            return false;
        }
    }

}
