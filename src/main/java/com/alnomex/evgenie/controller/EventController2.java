package com.alnomex.evgenie.controller;

import com.alnomex.evgenie.lifecycle.model.EventLifecycle;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvgenieEventUserData;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static facade over an EventControllerApi implementation loaded by reflection, plus event lookup
 * through EventController.
 */
public class EventController2 {


	private EventController2() { }

	private static final Logger logger = LoggerFactory.getLogger(EventController2.class);

	private static EventControllerApi nativeController;

	// The native controller is looked up reflectively by class name
	static {
		// If the reflective lookup fails, the error is only logged and nativeController stays
		// null, so every delegating call below throws NullPointerException.
		if(nativeController == null ) {
			try {
				Class clazz = Class.forName("com.alnomex.evgenie.controller.EventNativeController");
				Method get = clazz.getDeclaredMethod("getInstance");
				nativeController = (EventControllerApi)get.invoke(null);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	public static void sendCommand(String command) {
		nativeController.sendCommand(command);
	}

	public static EvEvent findEvent(String id) {

		return EventController.getInstance().getEventById(id);
	}

	/**
	 * Delegates to updateEventFlag on the native controller, not setEventFlag; the two names are
	 * crossed with updateEventFlag below.
	 */
	public static void setEventFlag(EvEvent event, boolean flag) {

		nativeController.updateEventFlag(event, flag);
	}

	/**
	 * Delegates to setEventFlag on the native controller, the reverse of the method above.
	 */
	public static void updateEventFlag(EvEvent event, boolean flag) {

		nativeController.setEventFlag(event, flag);
	}

	public static void saveUserData(EvgenieEventUserData userData) {

		nativeController.saveUserData(userData);
	}

	public static void updateLifecycle(EventLifecycle eventLifecycle) {

		nativeController.updateLifecycle(eventLifecycle);
	}

	public static void updateLifecycleForEvent(EventLifecycle eventLifecycle, EvEvent event) {

		nativeController.updateLifecycleForEvent(eventLifecycle, event);
	}

}
