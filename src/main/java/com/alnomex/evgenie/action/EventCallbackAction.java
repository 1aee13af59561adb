/*
 * Deletes one event through EventNativeController once the unlock check passes, and passes the
 * second callback to the controller. The controller's boolean becomes the action result. Any
 * exception is logged and returned as false, so the AuthenticatorCallback sees onFailure.
 */
package com.alnomex.evgenie.action;

import android.support.v4.app.Fragment;

import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.model.EvEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delete event.
 *
 */
public class EventCallbackAction extends ProtectedAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventCallbackAction.class);

    private final EventNativeController.CompletionCallback callback2;

    public EventCallbackAction(Fragment fragment, EvEvent event, AuthenticatorCallback callback, EventNativeController.CompletionCallback callback2) {
        super(fragment, event, callback);
        this.callback2 = callback2;
    }

    @Override
    protected final boolean performAction() {
        try {
            EvEvent event = events[0];
            return EventNativeController.getInstance().deleteEvent(event, getActivity(), callback2);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }
}
