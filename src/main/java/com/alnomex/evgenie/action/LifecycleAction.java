/*
 * Opens the lifecycle screen for the single event, passing its id under the visit-id extra. Any
 * exception while building or starting the intent, for example ActivityNotFoundException, is
 * logged and reported as false instead of propagating.
 */
package com.alnomex.evgenie.action;

import android.app.Activity;
import android.content.Intent;

import com.alnomex.evgenie.lifecycle.view.LifecycleActivity;
import com.alnomex.evgenie.model.EvEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Open lifecycle
 *
 */
public final class LifecycleAction extends ProtectedAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceStateAction.class);

    public LifecycleAction(Activity activity, EvEvent event) {
        super(activity, event);
    }

    @Override
    protected final boolean performAction() {
        try {
            Intent myIntent = new Intent(getActivity(), LifecycleActivity.class);
            myIntent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", events[0].getId());
            getActivity().startActivity(myIntent);
            return true;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }
}
