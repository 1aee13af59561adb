package com.alnomex.evgenie.controller;

import com.alnomex.evgenie.lifecycle.model.EventLifecycle;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvgenieEventUserData;

/**
 * Implemented by the class EventController2 loads reflectively.
 */
public interface EventControllerApi {

	public void sendCommand(String command);

	public void updateEventFlag(EvEvent event, boolean flag);

	public void setEventFlag(EvEvent event, boolean flag);

	public void saveUserData(EvgenieEventUserData userData);

	public void updateLifecycle(EventLifecycle eventLifecycle);

	public void updateLifecycleForEvent(EventLifecycle eventLifecycle, EvEvent event);

}
