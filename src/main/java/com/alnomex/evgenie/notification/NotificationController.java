/*
 * Contract for presenting event notifications, singly or as a batch, and for showing or cancelling
 * the login-failure alert.
 */
package com.alnomex.evgenie.notification;

import com.alnomex.evgenie.model.EvEventNotification;

import java.util.List;

public abstract interface NotificationController
{
	public abstract void showNotification(EvEventNotification notification);

	public abstract void showNotifications(List<EvEventNotification> notifications);

	public abstract void showLoginFailNotification();

	public abstract void cancelLoginFailNotification();
}
