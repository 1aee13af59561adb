/*
 * Provides static factories for new model objects: event user data stamped with the creator, a
 * default confidentiality and every known device marked as participating, and reminders tied to a
 * lifecycle milestone.
 */
package com.alnomex.evgenie.model;

import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.lifecycle.model.Milestone;
import com.alnomex.evgenie.resources.ResourceFacade;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Builder {
	
	private static final Logger logger = LoggerFactory.getLogger(Builder.class);
	
	public static EvgenieEventUserData createEvgenieEventUserData() {
		EvgenieEventUserData eventData = new EvgenieEventUserData();
		eventData.setCreatorData();
		String confidentiality = EventConfigHolder.getInstance().getConfidentialities().getDefaultValue();
		// Falls back to "Public" when the configuration supplies no default.
		if(confidentiality == null)
			confidentiality = "Public";
		eventData.setConfidentiality(confidentiality);
		
		ArrayList<DeviceParticipation> devParticipationList = new ArrayList<DeviceParticipation>();	
		// The participation list is set only after the whole device loop succeeds; if listing
		// devices throws, the error is logged and the event is returned without one.
		try
		{
			for(EvgenieDevice ed : DeviceManager.getAllDevices()) {
				devParticipationList.add(new DeviceParticipation(ed.getUuid(), true));
			}

			eventData.setDevicesParticipationList(devParticipationList);
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return eventData;
	}
	
	/**
	 * leadtime goes straight to setTrigger. The description is formatted from the
	 * "reminder_milestone_desc" resource with the milestone's label and the event title.
	 */
	public static EvEventReminder createReminderForLifecycle(int leadtime, EvEvent event, Milestone milestone) {
		EvEventReminder reminder = new EvEventReminder();
		
		reminder.setTrigger(leadtime);
		reminder.setMilestone(milestone.getName());
		reminder.setBaseline(EnumReminderBaseline.MILESTONE);
		reminder.setDescription(ResourceFacade.getFormattedString("reminder_milestone_desc", milestone.getMilestoneDef().getLabel(), event.getTitle()));
		
		return reminder;
	}
}
