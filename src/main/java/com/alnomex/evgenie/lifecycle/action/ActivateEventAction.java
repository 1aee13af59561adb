/*
 * Activating an event is a state change to the fixed state value 400.
 */
package com.alnomex.evgenie.lifecycle.action;

/**
 * Activate an event.
 * 
 */
public final class ActivateEventAction extends StateChangeAction {

	public ActivateEventAction() {
		super(400);
	}

	@Override
	public final boolean execute() {
		return super.execute();
	}

}
