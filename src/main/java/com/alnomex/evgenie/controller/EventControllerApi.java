/*
 * Operations that the reflectively loaded controller behind EventController2 must provide: purging
 * events by id, scheduling and cancelling reminders, saving user data, and handling lifecycle
 * reminders.
 */
package com.alnomex.evgenie.controller;

import com.alnomex.evgenie.lifecycle.model.EventLifecycle;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvgenieEventUserData;

public interface EventControllerApi {

	public void purgeEventById(String eventId);

	public void cancelReminders(EvEvent event, boolean withRecurrences);

	public void scheduleReminders(EvEvent event, boolean withRecurrences);

	public void saveUserData(EvgenieEventUserData userData);

	public void cancelLifecycleReminders(EventLifecycle eventLifecycle);

	public void updateLifecycleForEvent(EventLifecycle eventLifecycle, EvEvent event);

}
