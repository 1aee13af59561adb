/*
 * Reads and maintains stored event notifications through DataAccess, selected by numeric type and
 * by a handled flag. Most methods are thin static queries. reconcileInvitationNotifications brings
 * stored invitation notifications in line with pending invitations. saveInvitationNotification
 * replaces an event's notifications and, through NotificationFacade, alerts the user only for a
 * first invitation.
 */
package com.alnomex.evgenie.notification;

import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventNotification;
import com.alnomex.evgenie.model.EvEventNotificationFactory;
import com.alnomex.evgenie.model.EventInvitation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationRepository {

  private static final Logger logger =
      LoggerFactory.getLogger(NotificationRepository.class);

  /**
   * Eagerly created instance; every method in this class is static, so the instance holds no
   * state.
   */
  private static NotificationRepository instance = new NotificationRepository();

  public static NotificationRepository getInstance() {
    return instance;
  }

  /**
   * These loaders pass true for unhandled records and false for handled ones.
   */
  private static List<EvEventNotification> loadUnhandledNotifications(
      int notificationType) {
    DataAccess.getInstance();
    return DataAccess.getEventNotifications(notificationType, true);
  }

  private static List<EvEventNotification> loadHandledNotifications(
      int notificationType) {
    DataAccess.getInstance();
    return DataAccess.getEventNotifications(notificationType, false);
  }

  /**
   * Types here are passed as strings, selecting types 1 and 10 together.
   */
  public static List<EvEventNotification> getUnhandledNotifications() {
    String types[] = {"1", "10"};
    DataAccess.getInstance();
    return DataAccess.getEventNotifications(types, true);
  }

  /**
   * Returns unhandled type 9 notifications after syncing them with pending invitation events.
   * Pending events that lack a notification get one saved silently, and notifications whose event
   * is no longer pending are dismissed. E.g. stored A and B with pending B and C: C is added, A is
   * dismissed, and the reload returns B and C.
   */
  public static List<EvEventNotification> reconcileInvitationNotifications() {
    List<EvEventNotification> inviteNotifications = null;
    try {
      inviteNotifications = loadUnhandledNotifications(9);

      HashMap<String, EvEventNotification> notificationHashMap =
          new HashMap<String, EvEventNotification>();
      // Keyed by event id, so when one event has several notifications only the last stays in the
      // map, and the check below treats that event as covered.
      for( EvEventNotification notification : inviteNotifications ) {
        notificationHashMap.put(notification.getEventId(), notification);
      }

      List<EvEvent> invitationEvents = EventInvitations.getPendingEvents();

      boolean updateNotifications = false;

      HashMap<String, EvEvent> invitationEventsHash = new HashMap<String, EvEvent>();
      for(EvEvent event : invitationEvents) {
        invitationEventsHash.put(event.getId(), event);
        // If no invitation is found the flag is still set, which only costs an extra reload.
        if(notificationHashMap.get(event.getId()) == null) {
          EventInvitation invitation = EventInvitations.getEventInvitation(event);
          // Save but don't notify to the user
          if(invitation != null) {
            saveInvitationNotification(invitation, false);
          }
          updateNotifications = true;
        }
      }

      for(EvEventNotification notification : inviteNotifications) {
        if(invitationEventsHash.get(notification.getEventId()) == null) {
          notification.setHandled(true);
          DataAccess.getInstance();
          DataAccess.dismissEventNotification(notification.getId());
          updateNotifications = true;
        }
      }

      // Reload only when something changed, so the result reflects the saves and dismissals above.
      if(updateNotifications) {
        inviteNotifications = loadUnhandledNotifications(9);
      }
    }
    catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
      // On any failure the currently stored list is returned instead of a partial result.
      inviteNotifications = loadUnhandledNotifications(9);
    }
    return inviteNotifications;
  }

  public static List<EvEventNotification> getContributionNotifications() {
    return loadUnhandledNotifications(6);
  }

  /**
   * Reminders combine types 3 and 11, appended to the list that DataAccess returned.
   */
  public static List<EvEventNotification> getReminderNotifications() {
    List<EvEventNotification> list = loadUnhandledNotifications(3);

    list.addAll(loadUnhandledNotifications(11));
    return list;
  }

  public static List<EvEventNotification> getUpdateNotifications() {
    return loadUnhandledNotifications(5);
  }

  public static List<EvEventNotification> getHandledNotifications() {
    String types[] = {"1", "10"};
    DataAccess.getInstance();
    return DataAccess.getEventNotifications(types, false);
  }

  public static List<EvEventNotification> getHandledInvitationNotifications() {
    return loadHandledNotifications(9);
  }

  public static List<EvEventNotification> getHandledContributionNotifications() {
    return loadHandledNotifications(6);
  }

  public static List<EvEventNotification> getHandledReminderNotifications() {
    List<EvEventNotification> list = loadHandledNotifications(3);

    list.addAll(loadHandledNotifications(11));
    return list;
  }

  public static List<EvEventNotification> getHandledUpdateNotifications() {
    return loadHandledNotifications(5);
  }

  public static List<EvEventNotification> getPendingNotifications() {
    DataAccess.getInstance();
    return DataAccess.getEventNotifications();
  }

  public static void addInvitationNotification(EventInvitation invitation) {
    saveInvitationNotification(invitation, true);
  }

  /**
   * Replaces every stored notification for the invitation's event with a new one. An alert is
   * shown only when notification is true and the event had nothing stored; otherwise the record is
   * saved silently. A null from the factory changes nothing, and exceptions are logged.
   */
  private static void saveInvitationNotification(EventInvitation invitation,
      boolean notification) {
    try {
      EvEventNotification pushNotification =
          EvEventNotificationFactory.getVisitInvitationReceivedNotification(invitation);

      if (pushNotification != null) {

        DataAccess.getInstance();
        List<EvEventNotification> oldNotifications =
            DataAccess
                .getEventNotificationsFor(invitation.getEventId());

        // invitation has already been received
        // delete old one and create new one
        boolean isNotify = oldNotifications.size() > 0 ? false : notification;

        DataAccess.deleteEventNotifications(oldNotifications);

        // if untouched would still like to notify the user
        if (isNotify) {
          // No save here, because showNotification stores the record before posting.
          NotificationFacade
              .showNotification(pushNotification);
        }
        else {
          // if previous one was in the list already it should not be
          // notified again. Push notification needs to be saved.
          DataAccess.getInstance();
          DataAccess
              .saveEventNotification(pushNotification);
        }
      }
    }
    catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
    }
  }

  /**
   * Dismisses the event's pending notifications, comparing each record's event id again before
   * dismissing it. A null list is skipped, and exceptions are logged.
   */
  public static void removeNotificationsForEvent(String eventId) {
    try {
      DataAccess.getInstance();
      List<EvEventNotification> notifications = DataAccess.getPendingEventNotifications(eventId);
      if (notifications != null) {
        for (EvEventNotification notification : notifications) {
          if (eventId.equals(notification.getEventId())) {
            DataAccess.getInstance();
            DataAccess.dismissEventNotification(notification.getId());
          }
        }
      }

    }
    catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
    }
  }

  /**
   * Groups the ids of scheduled notifications by their extra data, skipping records that have
   * none; e.g. ids 4 and 7 with extra data x give {x=[4, 7]}.
   */
  public static Map<String, List<Long>> getNotificationIdsByExtraData() {
    Map<String, List<Long>> notifications =
        new HashMap<String, List<Long>>();
    DataAccess.getInstance();
    List<EvEventNotification> allNotifications =
        DataAccess.getScheduledEventNotifications();
    for (EvEventNotification notification : allNotifications) {
      if (notification.getExtraData() != null) {
        List<Long> list =
            notifications.get(notification.getExtraData());
        if (list == null) {
          list = new ArrayList<Long>();
        }
        list.add(notification.getId());
        notifications.put(notification.getExtraData(), list);
      }
    }
    return notifications;
  }

  public static List<EvEventNotification> getNotificationsForEvent(String eventId) {
    DataAccess.getInstance();
    return DataAccess.getEventNotificationsSince(eventId);
  }

  public static List<EvEventNotification> getStoredNotifications() {
    DataAccess.getInstance();
    return DataAccess.getActiveEventNotifications();
  }

}
