/*
 * Moves an event to a fixed target state through the native controller. It then toasts success or
 * failure with the state's configured label and reloads the event. It can be prepared with
 * LifecycleAction.setUp or with bindTransition.
 */
package com.alnomex.evgenie.lifecycle.action;

import android.app.Activity;
import android.widget.Toast;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventState;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.lifecycle.model.def.Transition;
import com.alnomex.evgenie.model.EvEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Changes the state of an event, shows the result to the user and reloads the event.
 * 
 */
public class StateChangeAction extends LifecycleAction {
	private static final Logger logger = LoggerFactory.getLogger(StateChangeAction.class);

	private int targetState = 0;
	private Transition transition;

	public StateChangeAction(int targetStateValue) {
		this.targetState = targetStateValue;
	}

	/**
	 * Sets the same activity and event fields as setUp but leaves milestone unset, so isPossible
	 * stays false unless setUp also ran.
	 */
	public final void bindTransition(Activity activity, EvEvent evEvent, Transition transition) {
		this.activity = activity;
		this.event = evEvent;
		this.transition = transition;
	}

	@Override
	public boolean execute() {
		return toggleEventState();
	}

	private boolean toggleEventState() {
		boolean result = EventNativeController.getInstance().changeEventState(getActivity(), event, targetState);
		String sStateName = "";

		try {
			// The int is looked up as its string key; a missing state only leaves an empty name in
			// the toast.
			ConfigEventState state = EventConfigHolder.getInstance().getStates().getByValue(targetState + "");
			sStateName = state.getLabel();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		if (result) {
			Toast
					.makeText(
							getActivity(),
							EvgenieApplication.getAppContext().getResources()
									.getString(R.string.event_state_changed, sStateName), Toast.LENGTH_LONG).show();
		} else {
			Toast
					.makeText(
							getActivity(),
							EvgenieApplication.getAppContext().getResources()
									.getString(R.string.cant_change_event_state, sStateName), Toast.LENGTH_LONG).show();
		}

		// reload
		event = EventController2.findEvent(event.getId());

		// The event field now holds the reloaded copy, so later getEvent calls see the updated
		// event.
		return result;
	}

}
