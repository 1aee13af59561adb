/*
 * Turns a reminder alarm broadcast into a user notification and a ReminderWindow start for the
 * referenced event. Nothing happens while DeviceManager reports the device inactive, when the
 * event id does not resolve, or when the action does not start with actionVisitAlarm. The reminder
 * extras are copied one by one onto a new intent for ReminderWindow, so an extra added to the
 * alarm reaches the window only if it is also copied here.
 */
package com.alnomex.evgenie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventNotification;
import com.alnomex.evgenie.model.EvEventNotificationFactory;
import com.alnomex.evgenie.notification.NotificationNativeController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReminderBroadcastReceiver extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(ReminderBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked before anything is read, so an inactive device also skips the event lookup.
        if (!DeviceManager.isActive())
            return;

        // Get the event we are reminding
        String eventId = intent.getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID");

        // Get the reminder properties
        int reminderTrigger = intent.getIntExtra(
                "com.alnomex.evgenie.EXTRA_REMINDER_TRIGGER", Integer.MAX_VALUE);

        String reminderBaseline = intent
                .getStringExtra("com.alnomex.evgenie.EXTRA_REMINDER_BASELINE");

        String reminderDescription = intent
                .getStringExtra("com.alnomex.evgenie.EXTRA_REMINDER_DESCRIPTION");

        String milestone = intent
                .getStringExtra("com.alnomex.evgenie.EXTRA_REMINDER_MILESTONE");

        // Recover the event object
        EvEvent event = EventController2.findEvent(eventId);

        // An event that cannot be found ends handling after a warning, before any notification is
        // shown.
        if (event == null) {
            logger.warn("Can't find the event for the received alarm notification. Event id:" + eventId);
            return;
        }

        // Show the notification
        if (intent.getAction() != null
                && intent.getAction().startsWith("actionVisitAlarm")) {

            EvEventNotification notification;
            // A milestone extra selects the lifecycle reminder notification, and without one the
            // plain visit alarm is used. The milestone text itself is not passed to the factory.
            if (milestone == null) {
                new EvEventNotificationFactory();
                notification = EvEventNotificationFactory.getVisitAlarmNotification(event);
            } else {
                new EvEventNotificationFactory();
                notification = EvEventNotificationFactory.getLifecycleReminderNotification(event);
            }

            // Show the notification
            NotificationNativeController.getInstance().showNotification(
                    notification);

			/*
			 * Show the reminder window
			 */
            Intent copy = new Intent(EvgenieApplication.getAppContext(),
                    ReminderWindow.class);
            // Uses the id of the event that was found rather than the raw extra.
            copy.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId());
            // The trigger is forwarded as read, including the Integer.MAX_VALUE default when the
            // alarm carried none.
            copy.putExtra("com.alnomex.evgenie.EXTRA_REMINDER_TRIGGER",
                    reminderTrigger);
            copy.putExtra("com.alnomex.evgenie.EXTRA_REMINDER_BASELINE",
                    reminderBaseline);
            copy.putExtra(
                    "com.alnomex.evgenie.EXTRA_REMINDER_DESCRIPTION",
                    reminderDescription);

            copy.putExtra("com.alnomex.evgenie.EXTRA_REMINDER_MILESTONE",
                    milestone);

            // Sent through startService, so ReminderWindow is started as a service, not as an
            // activity.
            context.startService(copy);
        }
    }

}
