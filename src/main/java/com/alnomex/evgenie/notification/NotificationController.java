package com.alnomex.evgenie.notification;

import com.alnomex.evgenie.model.EvEventNotification;

import java.util.List;

public abstract interface NotificationController
{
	public abstract void showNotification(EvEventNotification paramEvEventNotification);

	public abstract void showNotifications(List<EvEventNotification> paramList);

	public abstract void showLoginFailNotification();

	public abstract void cancelLoginFailNotification();
}
