/*
 * Static facade over an EventControllerApi implementation that is located by class name once, when
 * this class initializes. Every method except findEvent forwards its arguments unchanged to that
 * instance, while findEvent reads from EventController instead.
 */
package com.alnomex.evgenie.controller;

import com.alnomex.evgenie.lifecycle.model.EventLifecycle;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvgenieEventUserData;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventController2 {


	private EventController2() { }

	private static final Logger logger = LoggerFactory.getLogger(EventController2.class);

	private static EventControllerApi nativeController;

	// The native controller is looked up reflectively by class name
	static {
		if(nativeController == null ) {
			try {
				// getInstance is invoked with a null receiver, so it must be a static no-argument
				// method whose result implements EventControllerApi. A missing class, a missing
				// method or a wrong type is only logged, which leaves nativeController null, so
				// every forwarding call below then throws NullPointerException.
				Class clazz = Class.forName("com.alnomex.evgenie.controller.EventNativeController");
				Method get = clazz.getDeclaredMethod("getInstance");
				nativeController = (EventControllerApi)get.invoke(null);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	public static void purgeEventById(String eventId) {
		nativeController.purgeEventById(eventId);
	}

	public static EvEvent findEvent(String id) {

		return EventController.getInstance().getEventById(id);
	}

	public static void cancelReminders(EvEvent event, boolean withRecurrences) {

		nativeController.cancelReminders(event, withRecurrences);
	}

	public static void scheduleReminders(EvEvent event, boolean withRecurrences) {

		nativeController.scheduleReminders(event, withRecurrences);
	}

	public static void saveUserData(EvgenieEventUserData userData) {

		nativeController.saveUserData(userData);
	}

	public static void cancelLifecycleReminders(EventLifecycle eventLifecycle) {

		nativeController.cancelLifecycleReminders(eventLifecycle);
	}

	public static void updateLifecycleForEvent(EventLifecycle eventLifecycle, EvEvent event) {

		nativeController.updateLifecycleForEvent(eventLifecycle, event);
	}

}
