/*
 * Builds EvEventNotification objects for cloud sync, alarms, lifecycle reminders, contributions,
 * conflicts, invitations and admin messages, each timestamped at construction with
 * ServerTimeFacade.estimateServerTime(). Every builder fills the event id, usually the title, an
 * integer type code, a subject and content. Sync and contribution texts are fixed English strings,
 * while alarm, invitation and admin texts come from ResourceFacade keys with the event title as
 * the format argument. The contribution, conflict and invitation builders look the event up
 * through EventController2.findEvent and return null when it is not found, so callers must
 * null-check the result. The factory holds no state beyond its logger.
 */
package com.alnomex.evgenie.model;

import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.resources.ResourceFacade;
import com.alnomex.evgenie.sync.ServerTimeFacade;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvEventNotificationFactory {
  private static final Logger logger = LoggerFactory.getLogger(EvEventNotificationFactory.class);

  /**
   * The caller's title goes into the content unchanged, so a null title produces the text "New
   * event null pulled from the cloud" through string concatenation. The notification gets type
   * code 4.
   */
  public static EvEventNotification getSyncCreationNotification(String eventId, String eventTitle) {
    EvEventNotification notification = new EvEventNotification(ServerTimeFacade.estimateServerTime());

    notification.setEventId(eventId);
    notification.setEventTitle(eventTitle);
    notification.setContent("New event " + eventTitle + " pulled from the cloud");
    notification.setSubject("New event pulled");
    notification.setType(4);

    return notification;
  }

  /**
   * The event must be non-null because its id and title are read directly. The same holds for the
   * EvEvent overload of the update builder.
   */
  public static EvEventNotification getSyncCreationNotification(EvEvent event) {
    return getSyncCreationNotification(event.getId(), event.getTitle());
  }

  /**
   * Same shape as the creation builder, with update wording and type code 5.
   */
  public static EvEventNotification getSyncUpdateNotification(String eventId, String eventTitle) {
    EvEventNotification notification = new EvEventNotification(ServerTimeFacade.estimateServerTime());

    notification.setEventId(eventId);
    notification.setEventTitle(eventTitle);
    notification.setContent("Event " + eventTitle + " has been updated from the cloud");
    notification.setSubject("Event updated");
    notification.setType(5);

    return notification;
  }

  public static EvEventNotification getSyncUpdateNotification(EvEvent event) {
    return getSyncUpdateNotification(event.getId(), event.getTitle());
  }

  /**
   * Requires a non-null event with a non-null start, since getStart().getTime() is called without
   * a guard. The start is stored as epoch milliseconds.
   */
  public static EvEventNotification getVisitAlarmNotification(EvEvent event) {
    EvEventNotification notification = new EvEventNotification(ServerTimeFacade.estimateServerTime());

    notification.setEventId(event.getId());
    notification.setEventTitle(event.getTitle());
    notification.setEventStartDate(event.getStart().getTime());
    notification.setType(1);
    notification.setSubject(ResourceFacade.getString("alarm_notif_subject"));
    // The title is the only format argument, so the resource's first placeholder receives it.
    notification.setContent(ResourceFacade.getFormattedString("alarm_notif_content", new Object[]{event.getTitle()}));

    return notification;
  }

  /**
   * Follows the visit alarm builder but uses type code 10 and the lifecycle reminder resource
   * keys. It has the same non-null start requirement.
   */
  public static EvEventNotification getLifecycleReminderNotification(EvEvent event) {
    EvEventNotification notification = new EvEventNotification(ServerTimeFacade.estimateServerTime());

    notification.setEventId(event.getId());
    notification.setEventTitle(event.getTitle());
    notification.setEventStartDate(event.getStart().getTime());
    notification.setType(10);
    notification.setSubject(ResourceFacade.getString("alarm_notif_lifecycle_reminder_subject"));
    notification.setContent(
      ResourceFacade.getFormattedString("alarm_notif_lifecycle_reminder_content", new Object[]{event.getTitle()})
    );

    return notification;
  }

  /**
   * Uses the given id and title directly and never calls findEvent, so it needs no local event
   * record.
   */
  public static EvEventNotification getSyncDeleteNotification(String eventId, String eventTitle) {
    EvEventNotification notification = new EvEventNotification(ServerTimeFacade.estimateServerTime());

    notification.setEventId(eventId);
    notification.setEventTitle(eventTitle);
    notification.setContent("The event " + eventTitle + " has been deleted");
    notification.setSubject("Event deleted");
    notification.setType(4);

    return notification;
  }

  /**
   * Logs a warning and returns null when the event is not known locally. A null content produces a
   * generic "contributions updated" notice. Any non-null content, even an empty string, is shown
   * as a message, with a subject that names the event.
   */
  public static EvEventNotification getContributionNotification(String eventId, String contributionId, String content) {
    EvEvent event = EventController2.findEvent(eventId);
    EvEventNotification notification = null;

    if (event != null) {
      notification = new EvEventNotification(ServerTimeFacade.estimateServerTime());
      notification.setEventId(eventId);
      notification.setEventTitle(event.getTitle());
      notification.setType(6);
      // contributionId is stored as extra data exactly as received, null included.
      notification.setExtraData(contributionId);

      if (content == null) {
        notification.setContent("Contributions of event " + event.getTitle() + " have been updated");
        notification.setSubject("Contributions updated");
      } else {
        notification.setContent(content);
        notification.setSubject("Message on the event " + event.getTitle());
      }
    } else {
      logger.warn("Can't find event " + eventId + ". Will not build a contribution notification");
    }

    return notification;
  }

  /**
   * Returns null without logging when the event is unknown. Only the id, type code 3, subject and
   * content are set, with no title or start date.
   */
  public static EvEventNotification getConflictNotification(String eventId) {
    EvEvent event = EventController2.findEvent(eventId);
    EvEventNotification notification = null;

    if (event != null) {
      notification = new EvEventNotification(ServerTimeFacade.estimateServerTime());
      notification.setType(3);
      notification.setContent("There is a conflict in the event " + event.getTitle());
      notification.setSubject("Event conflict");
      notification.setEventId(event.getId());
    }

    return notification;
  }

  /**
   * invitation must be non-null: its event id drives the lookup and its own id becomes the extra
   * data.
   */
  public static EvEventNotification getVisitInvitationReceivedNotification(EventInvitation invitation) {
    EvEvent event = EventController2.findEvent(invitation.getEventId());
    EvEventNotification notification = null;

    if (event != null) {
      notification = new EvEventNotification(ServerTimeFacade.estimateServerTime());
      notification.setEventId(event.getId());
      notification.setEventTitle(event.getTitle());
      // A missing start falls back to the local clock. For example, an event without a start
      // records new Date().getTime() taken at build time.
      notification.setEventStartDate((event.getStart() != null ? event.getStart() : new Date()).getTime());
      notification.setType(9);
      notification.setSubject(ResourceFacade.getString("notification_invitation_received_subject"));
      notification.setContent(
        ResourceFacade.getFormattedString("notification_invitation_received_content", new Object[]{event.getTitle()})
      );
      notification.setExtraData(invitation.getId());
    }

    return notification;
  }

  /**
   * Takes the title from the local event when one is found and otherwise from the
   * AdminNotification itself. Each handled type is mapped to a pair of subject and content
   * resources. A type that matches none of the branches leaves both strings null, so the method
   * returns null.
   */
  public static EvEventNotification getFromAdminNotification(AdminNotification notification) {
    EvEvent event = EventController2.findEvent(notification.getEventId());
    String title;
    if (event != null) {
      title = event.getTitle();
    } else {
      title = notification.getEventTitle();
    }

    String notifSubject = null;
    String notifContent = null;
    if (notification.getType() == AdminNotification.EnumAdminNotificationType.EVENT_RESCHEDULED) {
      notifSubject = ResourceFacade.getString("notification_reschedule_subject");
      notifContent = ResourceFacade.getFormattedString("notification_reschedule_content", new Object[]{title});
    } else if (notification.getType() == AdminNotification.EnumAdminNotificationType.EVENT_LOCATION_CHANGED) {
      notifSubject = ResourceFacade.getString("notification_location_modified_subject");
      notifContent = ResourceFacade.getFormattedString("notification_location_modified_content", new Object[]{title});
    } else if (
      notification.getType() == AdminNotification.EnumAdminNotificationType.EVENT_RESCHEDULED_AND_LOCATION_CHANGED
    ) {
      notifSubject = ResourceFacade.getString("notification_reschedule_and_location_modified_subject");
      notifContent =
        ResourceFacade.getFormattedString("notification_reschedule_and_location_modified_content", new Object[]{title});
    } else if (notification.getType() == AdminNotification.EnumAdminNotificationType.EVENT_DELETED) {
      notifSubject = ResourceFacade.getString("notification_event_deleted_subject");
      notifContent = ResourceFacade.getFormattedString("notification_event_deleted_content", new Object[]{title});
    } else if (notification.getType() == AdminNotification.EnumAdminNotificationType.INVITATION_REMINDER) {
      notifSubject = ResourceFacade.getString("notification_invitation_reminder_subject");
      notifContent = ResourceFacade.getFormattedString("notification_invitation_reminder_content", new Object[]{title});
    } else if (notification.getType() == AdminNotification.EnumAdminNotificationType.TAKEN_EMAIL_ADDRESS) {
      notifSubject = ResourceFacade.getString("notification_invalid_email_address");
      // Concatenating with "" turns a null custom message into the text "null" rather than null.
      // Because of this, the custom-message branches always pass the non-null check below.
      notifContent = "" + notification.getCustomMessage();
    } else if (notification.getType() == AdminNotification.EnumAdminNotificationType.OWNER_SECONDARY_EMAIL) {
      notifSubject = ResourceFacade.getString("notification_email_belongs_to_owner");
      notifContent = "" + notification.getCustomMessage();
    } else if (notification.getType() == AdminNotification.EnumAdminNotificationType.EVENT_SUSPENDED) {
      notifSubject = ResourceFacade.getString("notification_event_suspended_subject");
      notifContent = ResourceFacade.getFormattedString("notification_event_suspended_content", new Object[]{title});
    } else if (notification.getType() == AdminNotification.EnumAdminNotificationType.EVENT_RESUMED) {
      notifSubject = ResourceFacade.getString("notification_event_resumed_subject");
      notifContent = ResourceFacade.getFormattedString("notification_event_resumed_content", new Object[]{title});
    } else if (notification.getType() == AdminNotification.EnumAdminNotificationType.EVENT_DELETION_IN_PROGRESS) {
      notifSubject = ResourceFacade.getString("notification_event_deletion_in_progress_notif_subject");
      notifContent =
        ResourceFacade.getFormattedString("notification_event_deletion_in_progress_notif_content", new Object[]{title});
    } else if (notification.getType() == AdminNotification.EnumAdminNotificationType.EVENT_ARCHIVED) {
      notifSubject = ResourceFacade.getString("notification_event_archived_notif_subject");
      notifContent = ResourceFacade.getFormattedString("notification_event_archived_notif_content", new Object[]{title});
    } else if (notification.getType() == AdminNotification.EnumAdminNotificationType.CUSTOM) {
      notifSubject = ResourceFacade.getString("notification_custom_message_subject");
      notifContent = "" + notification.getCustomMessage();
    }

    EvEventNotification notif = null;

    if (notifSubject != null && notifContent != null) {
      notif = new EvEventNotification(ServerTimeFacade.estimateServerTime());
      notif.setEventId(notification.getEventId());
      notif.setEventTitle(title);

      // The start date is set only when the event is known locally and has a non-null start.
      if (event != null && event.getStart() != null) {
        notif.setEventStartDate(event.getStart().getTime());
      }

      // Every admin-sourced notification shares type code 11 and carries the admin notification's
      // id as extra data.
      notif.setType(11);
      notif.setSubject(notifSubject);
      notif.setContent(notifContent);
      notif.setExtraData(notification.getId());
    }

    return notif;
  }

  /**
   * Returns null when either argument is null. Otherwise it builds a type 11 notification, and the
   * start date is set only when the event has one.
   */
  public static EvEventNotification getInviteeEventDeletionNotification(
    EvEvent event,
    AddressBookPersonEntry invitee
  ) {
    EvEventNotification notification = null;

    if (event != null && invitee != null) {
      notification = new EvEventNotification(ServerTimeFacade.estimateServerTime());

      notification.setEventId(event.getId());
      notification.setEventTitle(event.getTitle());
      if (event.getStart() != null) {
        notification.setEventStartDate(event.getStart().getTime());
      }
      notification.setType(11);
      notification.setSubject(ResourceFacade.getString("notification_event_deletion_in_progress_subject"));
      notification.setContent(
        ResourceFacade.getFormattedString("notification_event_deletion_in_progress_content", new Object[]{event.getTitle()})
      );
    }

    return notification;
  }
}
