/*
 * Static entry point that forwards every notification call to a single controller. When the class
 * initialises, the controller is found by class name through reflection by invoking its static
 * no-argument getInstance. If that lookup throws, the error is logged and the controller field
 * stays null.
 */
package com.alnomex.evgenie.notification;

import com.alnomex.evgenie.model.EvEventNotification;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationFacade
{
	private static final Logger logger = LoggerFactory.getLogger(NotificationFacade.class);
	private static NotificationController controller = null;

	static
	{
		if (controller == null) {
			try
			{
				controller = (NotificationController)Class.forName("com.alnomex.evgenie.notification.NotificationNativeController").getDeclaredMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
			}
			catch (Exception ex)
			{
				logger.error(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Private constructor, because the class is used only through its static methods.
	 */
	private NotificationFacade() {}

	public static void showNotification(EvEventNotification notification)
	{
		controller.showNotification(notification);
	}

	public static void showNotifications(List<EvEventNotification> notifications)
	{
		controller.showNotifications(notifications);
	}

	public static void showLoginFailNotification()
	{
		controller.showLoginFailNotification();
	}

	public static void cancelLoginFailNotification()
	{
		controller.cancelLoginFailNotification();
	}
}
