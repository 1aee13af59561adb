/*
 * Holds the app's event rules: checking and saving edits, ordering and filtering events, computing
 * reminder times, deciding who may see an event, and running the delete, deletion-confirmation and
 * archive flows. Storage goes through DataAccess and EventStore, admin notices through
 * AdminNotificationStore, and invitation work through EventInvitations. updateEvent is the main
 * entry point for edits: it checks permissions, saves, calls handleStateChange (which may call
 * notifySuspension) and reschedules reminders. A deletion that needs confirmation runs in order:
 * markDeletionInProgress, then confirmDeletion once per invitee, with isDeletionComplete and
 * getPendingDeletionInvitees reporting progress. Most members are static; the only shared state is
 * the lazily built instance.
 */
package com.alnomex.evgenie.controller;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.TransactionalTask;
import com.couchbase.lite.UnsavedRevision;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.contribution.ArchivedMediaCache;
import com.alnomex.evgenie.couchbase.AdminNotificationStore;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.couchbase.EventInvitationStore;
import com.alnomex.evgenie.couchbase.EventStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.lifecycle.action.MilestoneHelper;
import com.alnomex.evgenie.lifecycle.model.Milestone;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.AdminNotification;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvEventReminder;
import com.alnomex.evgenie.model.EventDeviceData;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.model.EventTemplate;
import com.alnomex.evgenie.model.EvgenieEventAdminData;
import com.alnomex.evgenie.model.EvgenieEventData;
import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.model.Recurrence;
import com.alnomex.evgenie.task.BackgroundTask;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventController {
    /**
     * Singleton holder, set by the first getInstance call and then reused; no other member writes
     * to it.
     */
    private static EventController instance;
    private static final Logger logger = LoggerFactory.getLogger(EventController.class);

    /**
     * Builds the instance on first use and returns the same object on every later call; several
     * static methods call this only for its side effect of creating it.
     */
    public static EventController getInstance() {
        if (instance == null) {
            instance = new EventController();
        }
        return instance;
    }

    /**
     * Writes the new state only when MilestoneHelper reports a milestone transition for the stored
     * event and that state. Otherwise nothing is stored and false is returned, so callers can tell
     * a refused transition from an applied one.
     */
    public static boolean transitionState(String eventId, int state) {
        DataAccess dataAccess = DataAccess.getInstance();

        EvEvent event = DataAccess.getEvent(eventId);
        boolean transition = MilestoneHelper.hasMilestoneTransition(event, state);
        if (!transition) {
            return false;
        }
        dataAccess.setEventState(eventId, state);
        return true;
    }

    /**
     * Chooses a base time from the reminder's baseline and moves it by the reminder's trigger,
     * counted in minutes. The result is null when no base time can be found.
     */
    public static Date computeReminderDate(EvEvent event, EvEventReminder reminder) {
        Date startTime = null;
        GregorianCalendar calendar = new GregorianCalendar();
        switch (reminder.getBaseline()) {
            case EVENT_CREATION:
                startTime = event.getCreationDate();
                break;
            case EVENT_START:
                startTime = event.getStart();
                break;
            case EVENT_END:
                startTime = event.getEnd();
                break;
            case ABSOLUTE:
                // With the epoch as the base, the trigger alone is the absolute time in minutes
                // since the epoch.
                startTime = new Date(0);
                break;
            case MILESTONE:
                // The base stays null, so the result is null, if the admin data, its lifecycle or
                // the named milestone is missing.
                EvgenieEventAdminData adminData = event.getEventAdminData();
                if (adminData != null) {
                    if (adminData.getLifecycle() != null) {
                        Milestone milestone = adminData.getLifecycle().getMilestone(reminder.getMilestone());
                        if(milestone != null) {
                            startTime = milestone.getDeadline();
                        }
                    }
                }
                break;
            default:
                startTime = null;
        }

        // Example: baseline EVENT_START at 10:00 with trigger -30 yields 09:30 on the same day,
        // and a trigger of 1440 yields 10:00 on the next day.
        if (startTime != null) {
            calendar.setTime(startTime);
            calendar.add(Calendar.MINUTE, reminder.getTrigger());
            return calendar.getTime();
        } else {
            return null;
        }

    }

    /**
     * Returns only the events the current user may view. Those in state exactly 400 come first and
     * all others after, each group keeping the iteration order of the stored set.
     */
    public static ArrayList<EvEvent> getEventsSortedByState() {
        DataAccess dataAccess = DataAccess.getInstance();

        ArrayList<EvEvent> _proposedEvents = new ArrayList<EvEvent>();
        ArrayList<EvEvent> _closedEvents = new ArrayList<EvEvent>();

        Set<EvEvent> allEvents = DataAccess.getEvents();
        for(EvEvent event : allEvents) {
            if (EventPermissions.canViewEvent(event)) {
                // Only 400 goes into the first group; a state of 500 counts as closed for isClosed
                // but is sorted here with the rest.
                if (400 == event.getState()) {
                    _closedEvents.add(event);
                } else {
                    _proposedEvents.add(event);
                }
            }
        }
        // The second group is appended to the first list, so the list returned is the 400 group
        // followed by every other viewable event.
        _closedEvents.addAll(_proposedEvents);
        return _closedEvents;
    }

    /**
     * A null id gives null without a store lookup.
     */
    public static EvEvent getEventById(String eventId) {
        if (eventId == null)
            return null;

        DataAccess dataAccess = DataAccess.getInstance();
        return DataAccess.getEvent(eventId);
    }

    /**
     * The window starts at the given instant, not at midnight, and ends 24 hours (86,400,000 ms)
     * later. For example, a date at 15:00 covers events until 15:00 the next day. The Calendar set
     * up here does not affect the range.
     */
    public static Set<EvEvent> getEventsOnDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        long dateTime = date.getTime();
        final int DAY_LENGTH = (24 * 60 * 60 * 1000);

        long from = dateTime;
        long to = from + DAY_LENGTH;
        return EventStore.getEventsBetween(from, to);
    }

    public static Set<EvEvent> getAllEvents() {
        DataAccess dataAccess = DataAccess.getInstance();
        return DataAccess.getEvents();
    }

    /**
     * Callback for updateEvent and handleStateChange. onEventChanged receives the start-changed
     * flag and then the location-changed flag computed in updateEvent, and onEventConfirmed fires
     * when an event's state moves into 400.
     */
    public interface EventChangeListener {
        public void onEventChanged(EvEvent event, boolean isEditableProperty,boolean isDeletionApproved);
        public void onEventConfirmed(EvEvent event);
    }

    /**
     * Compares whole days, not times. Each start is cut to its day, and each end is cut to its day
     * and then moved one day forward, so an event covers the days [start day, day after end day).
     * Two events overlap when either one's start day falls inside the other's range.
     */
    static public boolean eventsOverlap(EvEvent event1, EvEvent event2) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(event1.getStart());
        GeneralUtils.truncateToDay(calendar);
        Date event1Start = calendar.getTime();

        calendar.setTime(event1.getEnd());
        GeneralUtils.truncateToDay(calendar); // removing hours for rounding
        calendar.add(Calendar.DAY_OF_YEAR, 1); // Increase one day to see if other event is in this day
        Date event1EndClone = calendar.getTime();

        calendar.setTime(event2.getStart());
        GeneralUtils.truncateToDay(calendar); // removing hours for rounding
        Date event2Start = calendar.getTime();

        calendar.setTime(event2.getEnd());
        GeneralUtils.truncateToDay(calendar); // removing hours for rounding
        calendar.add(Calendar.DAY_OF_YEAR, 1); // Increase one day to see if other event is in this day
        Date event2EndClone = calendar.getTime();


        // Example: event1 runs Mon 10:00–11:00 and event2 runs Mon 20:00 to Tue 01:00. Event2's
        // start day, Mon 00:00, is at least event1's start day and is before Tue 00:00, so the
        // result is true even though the times never meet.
        return (event1Start.getTime() >= event2Start.getTime() && event1Start.getTime() < event2EndClone.getTime()) ||
                (event2Start.getTime() >= event1Start.getTime() && event2Start.getTime() < event1EndClone.getTime());
    }

    /**
     * Returns null when the event has no parent id; otherwise looks up the parent by that id.
     */
    public static EvEvent getParentEvent(EvEvent evEvent) {
        if (evEvent.getParentEventId() == null)
            return null;

        DataAccess dataAccess = DataAccess.getInstance();
        return DataAccess.getEvent(evEvent.getParentEventId());
    }

    /**
     * Both null and the empty string mean "no recurrence", so null is returned without parsing;
     * any other value is parsed as JSON by Recurrence.fromJSon.
     */
    public static Recurrence parseRecurrence(EvEvent evEvent) {
        if (evEvent.getUserData().getRecurrence() == null || "".equals(evEvent.getUserData().getRecurrence())) {
            return null;
        }
        return Recurrence.fromJSon(evEvent.getUserData().getRecurrence());

    }

    /**
     * Any state of 400 or above counts as closed, so 500 is closed here too.
     */
    public static boolean isClosed(EvEvent evEvent) {
        return evEvent.getState() >= 400;
    }

    /**
     * The count includes only events the user may view, because it reuses getEventsSortedByState.
     */
    public static boolean hasEvents() {
        getInstance();
        return getEventsSortedByState().size() > 0;
    }



    /**
     * If looking up invitations throws, the error is logged and true is returned, so a failed
     * lookup is treated as "has invitations".
     */
    public static boolean hasInvitations(EvEvent evEvent) {
        try {
            return EventInvitations.getAttendingInvitations(evEvent).size() > 0;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return true;
        }
    }

    /**
     * Picks one notice type from the two flags: both set gives the combined
     * rescheduled-and-location-changed type, only the first gives rescheduled, and only the second
     * gives location changed. When neither is set, nothing is saved.
     */
    public static void notifyEventChanged(EvEvent event,boolean isEditableProperty,boolean isDeletion) {
        AdminNotification.EnumAdminNotificationType adminNotificationType = null;
        if (isEditableProperty && isDeletion) {
            adminNotificationType = AdminNotification.EnumAdminNotificationType.EVENT_RESCHEDULED_AND_LOCATION_CHANGED;
        } else if (isEditableProperty) {
            adminNotificationType = AdminNotification.EnumAdminNotificationType.EVENT_RESCHEDULED;
        } else if (isDeletion) {
            adminNotificationType = AdminNotification.EnumAdminNotificationType.EVENT_LOCATION_CHANGED;
        }
        if (adminNotificationType != null) {
            AdminNotificationStore.save(AdminNotification.create(event.getEventData(), adminNotificationType));
        }
    }

    /**
     * Saves a suspended notice when the flag is true and a resumed notice when it is false;
     * handleStateChange is the only caller.
     */
    private static void notifySuspension(EvEvent event, boolean isSuspension) {
        AdminNotification.EnumAdminNotificationType adminNotificationType = isSuspension ?
                AdminNotification.EnumAdminNotificationType.EVENT_SUSPENDED :
                AdminNotification.EnumAdminNotificationType.EVENT_RESUMED;
        AdminNotificationStore.save(AdminNotification.create(event.getEventData(), adminNotificationType));
    }

    public static EvgenieEventAdminData getEventAdminData(String eventId) {
        return EventStore.getAdminData(eventId);
    }

    /**
     * Asks the authorization package's EventPermissions, not the same-named class used by
     * getEventsSortedByState and canAccess.
     */
    public static boolean canManage(EvEvent evEvent) {
        return com.alnomex.evgenie.authorization.EventPermissions.canManage(evEvent.getEventData());
    }

    /**
     * Reads the stored device data first and creates it only when absent, seeding it with a hash
     * built from the event data.
     */
    public static EventDeviceData getDeviceData(EvEvent evEvent) {
        DataAccess dataAccess = DataAccess.getInstance();
        EventDeviceData deviceData = DataAccess.getEventDeviceData(evEvent.getId());
        if (deviceData == null) {
            deviceData = DataAccess.getInstance().getOrCreateEventDeviceData(evEvent.getId(),evEvent.getEventData().buildHash());
        }
        return deviceData;
    }

    /**
     * Validates the edited event, then saves it according to what the current user may do with the
     * stored copy. It then reschedules reminders and, for managers of shared events, reports start
     * or location changes to the listener. It returns true only when the stored event was found
     * and every step finished; a validation failure, a missing stored event or any exception gives
     * false.
     */
    public static boolean updateEvent(EventChangeListener iEventChangeListener, EvEvent evEvent, boolean isEditableProperty,boolean isDeletion) {
        try {
            // Rejects a missing start, end or title, a title that is blank after trimming, and an
            // end that is not after the start. For example, start 10:00 with end 10:00 is refused.
            if (evEvent.getStart() == null || evEvent.getEnd() == null || evEvent.getTitle() == null || "".equals(evEvent.getTitle().trim()) || evEvent.getEnd().getTime() <= evEvent.getStart().getTime()) {
                return false;
            }
            DataAccess dataAccess = DataAccess.getInstance();
            EvEvent oldInstance = DataAccess.getEvent(evEvent.getId());

            EventController eventController = EventController.getInstance();

            // Recurrence counts as changed in three cases: it is newly set; it is cleared while
            // the stored value was non-empty; or both values are set and they differ. Clearing it
            // when the stored value was null or empty counts as unchanged.
            boolean isRecurrenceChanged = false;
            if (evEvent.getRecurrence() != null && oldInstance.getRecurrence() == null) {
                isRecurrenceChanged = true;
            } else if (evEvent.getRecurrence() == null && (oldInstance.getRecurrence() == null || oldInstance.getRecurrence().length() <= 0)) {
                isRecurrenceChanged = false;
            } else if (evEvent.getRecurrence() == null && oldInstance.getRecurrence() != null) {
                isRecurrenceChanged = true;
            } else if (!evEvent.getRecurrence().equals(oldInstance.getRecurrence())) {
                isRecurrenceChanged = true;
            }

            if (oldInstance != null) {
                boolean canManage = com.alnomex.evgenie.authorization.EventPermissions.canManage(oldInstance.getEventData());
                // Managers may change anything. A location whose name is new or different is also
                // added to the user's saved locations.
                if (canManage) {
                    // Store a newly named location
                    String newLocationName = evEvent.getLocation() != null ? evEvent.getLocation().getName() : null;
                    if(newLocationName!=null) {
                        if (oldInstance.getLocation() == null || !newLocationName.equals(oldInstance.getLocation().getName())) {
                            dataAccess.insertUserLocation(evEvent.getLocation());
                        }
                    }
                    // With this flag set, the event is also updated directly, but only when its
                    // start or end moved compared with the stored copy.
                    if (isDeletion) {
                        if (!evEvent.getStart().equals(oldInstance.getStart()) || !evEvent.getEnd().equals(oldInstance.getEnd())) {
                            dataAccess.updateEvent(evEvent);
                        }
                    }

                    // When the recurrence changed, the series save is skipped.
                    if (!isRecurrenceChanged) {
                        dataAccess.saveEventSeries(evEvent,isEditableProperty,isDeletion);
                    }

                    EventController.EventChangeListener eventChangeListener = iEventChangeListener;
                    // The stored state is passed as the old state, so confirmation, invitation
                    // sync and suspension notices fire only on a real state change.
                    eventController.handleStateChange(eventChangeListener, evEvent, oldInstance.getState());

                    // Invitations are synced only for the "Instant" and "Simple" natures. A sync
                    // failure is logged and makes the whole update return false, after the saves
                    // above have already run.
                    if ("Instant".equals(evEvent.getNature()) || "Simple".equals(evEvent.getNature())) {
                        try {
                            EventInvitations.syncInvitations(evEvent);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            return false;
                        }
                    }

                } else if ((!canManage) && com.alnomex.evgenie.authorization.EventPermissions.canInvite(oldInstance.getEventData())) {
                    // A user who may invite but not manage can only add invitees. An entry counts
                    // as new when its email is not found among the stored invitees and its role is
                    // an invitee role.
                    Iterator<AddressBookPersonEntry> iter = evEvent.getInvitees().iterator();
                    boolean newInviteeFromNA = false;
                    while (iter.hasNext()) {
                        AddressBookPersonEntry abpe = iter.next();
                        if (abpe.getParticipantRole() != null && abpe.getParticipantRole().isInvitee()) {
                            if (oldInstance.getInvitees().findAttendee(abpe.getEmail()) == null) {
                                newInviteeFromNA = true;
                                if ("Instant".equals(evEvent.getNature()) || "Simple".equals(evEvent.getNature())) {
                                    EventInvitations.addInvitee(evEvent, abpe);
                                }
                            }
                        }
                    }
                    // The series is saved only when at least one new invitee was found and the
                    // recurrence did not change. Otherwise this user's edits are not stored.
                    if (newInviteeFromNA && !isRecurrenceChanged) {
                        dataAccess.saveEventSeries(evEvent,isEditableProperty,isDeletion);
                    }

                } else {
                    // Neither manager nor inviter: only the user's own data is saved
                    dataAccess.saveEventUserData(evEvent.getUserData());
                }

                // The stored instance's reminders are cancelled and the new one's scheduled.
                EventController2.cancelReminders(oldInstance, isEditableProperty);
                // Reminders run on every successful path: those of the stored copy are cancelled
                // before those of the edited copy are scheduled, so the edit does not leave
                // duplicate reminders.
                EventController2.scheduleReminders(evEvent,isEditableProperty);

                EvgenieUserLocation currentLocation = evEvent.getLocation();
                EvgenieUserLocation oldLocation = oldInstance.getLocation();

                // Report rescheduling or a location change when other persons take part
                if(canManage && evEvent.getInvitees().areThereOtherPersons()) {
                    // Clearing a location counts as a change, as does any location that differs
                    // from the stored one; two null locations count as no change.
                    boolean isLocationChanged = false;
                    if (currentLocation != null) {
                        isLocationChanged = !currentLocation.equals(oldLocation);
                    } else if (oldLocation != null) {
                        isLocationChanged = true;
                    }

                    // Only the start is compared here, so a change to the end alone does not
                    // notify the listener.
                    boolean isDeletionChanged = false;
                    if (!oldInstance.getStart().equals(evEvent.getStart())) {
                        isDeletionChanged = true;
                    }
                    // The listener is optional, and it is called only when at least one of the two
                    // changes happened.
                    if (iEventChangeListener != null && (isDeletionChanged || isLocationChanged)) {
                        iEventChangeListener.onEventChanged(evEvent, isDeletionChanged, isLocationChanged);
                    }
                }
                return true;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
        return false;
    }

    /**
     * Reacts to the move from oldState to the new event's state. Entering 400 fires
     * onEventConfirmed when a listener is given; entering 200 syncs invitations; a move from 500
     * to 400 saves a resumed notice; and a move from 400 to 500 saves a suspended notice. A move
     * from 500 to 400 therefore also fires onEventConfirmed.
     */
    public static void handleStateChange(EventChangeListener eventChangeListener, EvEvent newState, int oldState) {
        boolean isConfirmed = newState.getState() == 400 && oldState != 400;
        if (isConfirmed & eventChangeListener != null) {
            eventChangeListener.onEventConfirmed(newState);
        }


        if ((newState.getState() == 200) && oldState != 200) {
            EventInvitations.syncInvitations(newState);
        }
        if (oldState == 500 && newState.getState() == 400) {
            notifySuspension(newState, false);
        } else if (oldState == 400 && newState.getState() == 500) {
            notifySuspension(newState, true);
        }

    }

    /**
     * Builds a map from field key to new value for each field that differs. It returns an empty
     * map when nothing changed and null if any comparison throws.
     */
    public static HashMap<String, Object> getChanges(EvgenieEventData oldInstance, EvgenieEventData newInstance) {
        HashMap<String, Object> changes = null;
        try {
            changes = new HashMap<String, Object>();
            // null safe comparison
            if (!GeneralUtils.equalsNullSafe(newInstance.getTitle(), oldInstance.getTitle())) {
                changes.put("title", newInstance.getTitle());
            }
            if (!GeneralUtils.equalsNullSafe(newInstance.getLocation(), oldInstance.getLocation())) {
                changes.put("location", newInstance.getLocation());
            }
            if (!GeneralUtils.equalsNullSafe(newInstance.getDestination(), oldInstance.getDestination())) {
                changes.put("destination", newInstance.getDestination());
            }
            if (!GeneralUtils.equalsNullSafe(newInstance.getStart(), oldInstance.getStart())) {
                changes.put("start", newInstance.getStart());
            }
            if (!GeneralUtils.equalsNullSafe(newInstance.getEnd(), oldInstance.getEnd())) {
                changes.put("end", newInstance.getEnd());
            }
            if (!GeneralUtils.equalsNullSafe(newInstance.getState(), oldInstance.getState())) {
                changes.put("eventState", newInstance.getState());
            }
            if (!GeneralUtils.equalsNullSafe(newInstance.getType(), oldInstance.getType())) {
                changes.put("eventType", newInstance.getType());
            }
            if (!GeneralUtils.equalsNullSafe(newInstance.getNature(), oldInstance.getNature())) {
                changes.put("nature", newInstance.getNature());
            }

            // A change in the number of invitees is enough to record the full new invitee list.
            if (newInstance.getInvitees().size() != oldInstance.getInvitees().size()) {
                changes.put("invitees", newInstance.getInvitees());
            } else {
                // With equal counts, each new entry is matched by email in the old list. A missing
                // match or different data records the list. Example: old {A, B} and new {A, C}
                // have the same size, but C is not found, so "invitees" is added.
                Iterator<AddressBookPersonEntry> iter = newInstance.getInvitees().iterator();
                while (iter.hasNext()) {
                    AddressBookPersonEntry abpe = iter.next();
                    AddressBookPersonEntry oldAbpe = oldInstance.getInvitees().findAttendee(abpe.getEmail());
                    if (oldAbpe == null) {
                        changes.put("invitees", newInstance.getInvitees());
                    } else {
                        if (!abpe.sameDataAs(oldAbpe)) {
                            changes.put("invitees", newInstance.getInvitees());
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
        return changes;
    }


    public static AddressBookPersonEntry findCurrentUserEntry(EvEvent evEvent) {
        return evEvent == null ? null : findCurrentUserEntry(evEvent.getEventData());
    }

    /**
     * Finds the invitee whose email matches any of the active account emails. Null input or a
     * failed lookup gives null; the failure is logged.
     */
    public static AddressBookPersonEntry findCurrentUserEntry(EvgenieEventData eventData) {
        AddressBookPersonEntry u = null;

        if (eventData != null) {
            try {
                u = eventData.getInvitees().findAttendee(AccountFacade.getActiveEmails());
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        return u;
    }

    /**
     * Logged-out users see every event. Logged-in users are checked through canAccess with the
     * invitation found for this event.
     */
    public static boolean canView(EvgenieEventData eventData) {
        if (eventData == null) {
            return false;
        }
        if (AccountFacade.isLoggedIn()) {
            return canAccess(eventData, EventInvitations.findInvitation(eventData));
        } else {
            // All events are visible to anonymous users
            return true;
        }
    }

    /**
     * For a logged-in user without an invitation, access is refused only when they are not listed
     * in the event at all. Being listed is enough, whether or not the role is owner.
     */
    public static boolean canAccess(EvgenieEventData eventData, EventInvitation invitation) {
        if (eventData == null) {
            return false;
        }

        if (!AccountFacade.isLoggedIn()) {
            return true;
        } else if (invitation == null) {
            // Could be an OWNER
            AddressBookPersonEntry ownerEntry = findCurrentUserEntry(eventData);
            if(ownerEntry == null) {
                return false;
            }
            if (EventPermissions.isOwner(ownerEntry.getParticipantRole())) {
                // An OWNER
                return true;
            }
        } else {
            // Declining gives no access. "No but keep me posted" gives access only once the event
            // is posted; any other response gives access.
            if (EnumInvitationResponse.NO_PARTICIPATION.equals(invitation.getInvitationResponse()) ||
                    (EnumInvitationResponse.NO_BUT_KEEP_ME_POSTED.equals(invitation.getInvitationResponse()) &&
                            !eventData.isPosted())) {
                return false;
            } else {
                return true;
            }
        }
        // Listed in the event without an invitation
        return true;
    }



    /**
     * Removes the event and everything tied to it. The owner notice is sent first, while the event
     * still exists. A failure in the notice is logged and deletion goes on, but a failure in any
     * later step is logged and stops the steps after it.
     */
    public static void deleteEvent(EvEvent evEvent,boolean isOwner) {
        DataAccess dataAccess = null;
        try {
            // Only owners send the deleted notice, and only when the event is already invitable.
            if (isOwner) {
                EventController eventController = EventController.getInstance();
                try {
                    boolean alreadySentToVisitors = EventInvitations.isInvitable(evEvent);
                    if (alreadySentToVisitors) {
                        AdminNotification adminNotification = AdminNotification.create(evEvent.getEventData(),
                                AdminNotification.EnumAdminNotificationType.EVENT_DELETED);
                        AdminNotificationStore.save(adminNotification);
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(),e);
                }

            }

            dataAccess = DataAccess.getInstance();
            DataAccess.deleteEvent(evEvent);

            // Also delete all documents that have not been pushed yet for this event
            dataAccess = DataAccess.getInstance();
            DataAccess.deleteDocumentPushChange(evEvent.getId());

            // The user's own data is saved after the event is deleted.
            EventController2.saveUserData(evEvent.getUserData());

            EventController eventController = EventController.getInstance();
            dataAccess = DataAccess.getInstance();
            DataAccess.deleteEventMedia(evEvent);

            dataAccess = DataAccess.getInstance();
            DataAccess.deleteAdminNotifications(evEvent.getId());

            // Invitation documents are removed last, one by one, after media and admin notices.
            Map<String, EventInvitation> eventInvitations = EventInvitations.getInvitations(evEvent);
            for (EventInvitation eventInvitation : eventInvitations.values()) {
                dataAccess = DataAccess.getInstance();
                DataAccess.deleteInvitation(eventInvitation);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Starts the deletion handshake: it flags the event and stores the flag, then tells invitees
     * through an admin notice if the event is invitable. Invitees then confirm through
     * confirmDeletion, and isDeletionComplete reports when enough have confirmed.
     */
    public static void markDeletionInProgress(EvEvent evEvent) {
        EventStore eventStore = new EventStore();
        evEvent.setDeletionInProgress(true);
        eventStore.updateEvent(evEvent);

        EventController eventController = EventController.getInstance();
        try {
            // A failure in the notice is logged; the stored deletion flag stays set.
            boolean alreadySentToVisitors = EventInvitations.isInvitable(evEvent);
            if (alreadySentToVisitors) {
                AdminNotification adminNotification = AdminNotification.create(evEvent.getEventData(),
                        AdminNotification.EnumAdminNotificationType.EVENT_DELETION_IN_PROGRESS);
                AdminNotificationStore.save(adminNotification);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }

    }

    /**
     * Deletion is complete when the flag is set and no unconfirmed invitation has a PRESENT or
     * REMOTE response; it is never complete without the flag. Example: invitations that are
     * confirmed, unconfirmed with NO_PARTICIPATION, and unconfirmed with REMOTE give false because
     * of the last one.
     */
    public static boolean isDeletionComplete(EvEvent evEvent) {
        if (evEvent.isDeletionInProgress()) {
            Map<String, EventInvitation> eventInvitations = EventInvitations.getInvitations(evEvent);
            for (EventInvitation eventInvitation : eventInvitations.values()) {
                if (!eventInvitation.isEventDeletionConfirmed()) {
                    if (EnumInvitationResponse.PRESENT.equals(eventInvitation.getInvitationResponse()) ||
                            EnumInvitationResponse.REMOTE.equals(eventInvitation.getInvitationResponse())) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Lists every invitee whose invitation is not yet confirmed, whatever their response, so it
     * can include people isDeletionComplete does not wait for. It returns an empty list when
     * deletion is not in progress. Invitations whose email is not among the invitees are skipped.
     */
    public static List<AddressBookPersonEntry> getPendingDeletionInvitees(EvEvent evEvent) {
        List<AddressBookPersonEntry> abpes = new ArrayList<>();
        if (evEvent.isDeletionInProgress()) {
            Map<String, EventInvitation> eventInvitations = EventInvitations.getInvitations(evEvent);
            for (EventInvitation eventInvitation : eventInvitations.values()) {
                if (!eventInvitation.isEventDeletionConfirmed()) {
                    AddressBookPersonEntry kei = evEvent.getInvitees().findAttendee(eventInvitation.getEmail());
                    if (kei != null) {
                        abpes.add(kei);
                    }
                }
            }
        }
        return abpes;
    }

    /**
     * Marks the current user's invitation for this event as confirmed and stores it. It returns
     * false, storing nothing, when the user has no invitation.
     */
    public static boolean confirmDeletion(EvEvent evEvent) {
        EventInvitation eventInvitation = EventInvitations.getEventInvitation(evEvent);
        if (eventInvitation != null) {
            eventInvitation.setEventDeletionConfirmed(true);

            EventInvitationStore eventInvitationStore = new EventInvitationStore();
            eventInvitationStore.updateInvitation(eventInvitation);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies media attachments into ArchivedMediaCache and then, in one database transaction,
     * removes those attachments and marks every related document as archived. The task's run is
     * called directly, so this work happens on the calling thread before the method returns. When
     * archiveMediaToSdCard is false, nothing is copied or removed; documents are only marked
     * archived.
     */
    public final void archiveEvent(final String eventId, final boolean archiveMediaToSdCard) {

        (new BackgroundTask() {
            @Override
            public final void run() {
                // An unknown event id is logged and nothing is archived.
                if (EventController.getEventById(eventId) != null) {
                    EventStore eventStore = new EventStore();
                    final List<Document> relatedDocuments = eventStore.getRelatedDocuments(eventId);
                    if (relatedDocuments != null) {
                        for (Document doc : relatedDocuments) {
                            // Documents without a docType are not copied, but the transaction
                            // below still marks them archived.
                            String docType = (String) doc.getUserProperties().get("docType");
                            if (docType != null) {
                                if (isMediaType(docType)) {
                                    Iterator<String> iberAttachments = doc.getCurrentRevision().getAttachmentNames().iterator();
                                    while (iberAttachments.hasNext()) {
                                        String name = iberAttachments.next();
                                        Attachment attachment = doc.getCurrentRevision().getAttachment(name);
                                        if (attachment != null) {
                                            InputStream inputStream = null;
                                            try {
                                                inputStream = attachment.getContent();
                                                // Copying comes before the transaction because the
                                                // transaction removes the same attachments;
                                                // reversing the order would lose their content. A
                                                // read failure is logged and the loop goes on to the
                                                // next attachment.
                                                ArchivedMediaCache.getInstance().writeToCache(doc.getId(), name, inputStream);
                                            } catch (CouchbaseLiteException e) {
                                                logger.error(e.getMessage(),e);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Every related document gets the archived flag inside one transaction.
                        // The task returns true even when single updates fail, so failures are
                        // only logged.
                        DatabaseManager.getInstance().getDatabase().runInTransaction(new TransactionalTask() {
                            @Override
                            public final boolean run() {
                                for (Document relatedDocument : relatedDocuments) {
                                    String docType = (String) relatedDocument.getUserProperties().get("docType");
                                    final boolean mediaDoc = isMediaType(docType);
                                    try {
                                        relatedDocument.update(new Document.DocumentUpdater() {
                                            public final boolean update(UnsavedRevision newRevision) {
                                                if (mediaDoc) {
                                                    Iterator<String> iberAttachments = newRevision.getAttachmentNames().iterator();
                                                    while (iberAttachments.hasNext()) {
                                                        String name = iberAttachments.next();
                                                        if (newRevision.getAttachment(name) != null) {
                                                            newRevision.removeAttachment(name);
                                                        }
                                                    }
                                                }
                                                // The properties are read, changed and written back
                                                // because the archived flag has to be written into
                                                // the new revision.
                                                Map userMap = newRevision.getUserProperties();
                                                userMap.put("archived", Boolean.valueOf(true));
                                                newRevision.setUserProperties(userMap);
                                                return true;
                                            }
                                        });
                                    } catch (CouchbaseLiteException e) {
                                        logger.error(e.getMessage(),e);
                                    }
                                }
                                return true;
                            }
                        });
                    }
                } else {
                    logger.error("Trying to archive an event that doesn't exits. eventId:" + eventId);
                }
            }

            // True only for "Media" documents and only when archiving to the card was requested,
            // so this one check decides both copying and removing attachments.
            private boolean isMediaType(String docType) {
                return docType != null && archiveMediaToSdCard && "Media".equals(docType);
            }
        }).run();
    }

    /**
     * Builds an unsaved copy with its ids cleared, state 100, fresh admin data and a suffixed
     * title; for example, "Picnic" becomes "Picnic(2)". The caller must save it.
     */
    public static EvEvent duplicateEvent(EvEvent evEvent) {
        EvEvent newEvent = EvEventFactory.createFromVisit(evEvent);
        newEvent.clearEventIds();
        newEvent.setTitle(newEvent.getTitle() + "(2)");
        newEvent.setState(100);
        newEvent.setEventAdminData(EvgenieEventAdminData.createFor(newEvent.getEventData()));
        return newEvent;
    }

    /**
     * The template is built from the event's id, not from the object passed in.
     */
    public static void saveAsTemplate(EvEvent copy) {
        DataAccess dataAccess = DataAccess.getInstance();
        DataAccess.saveEventTemplate(EventTemplate.createFromVisit(copy.getId()));
    }

    /**
     * Changes the email on every matching invitee in every stored event. An error on one entry is
     * logged and the loop goes on, and only events with at least one change are written back.
     */
    public static void replaceAttendeeEmail(String oldEmail, String newEmail) {
        EventStore eventStore = new EventStore();
        for (EvEvent evEvent : eventStore.getAllEvents()) {
            boolean changed = false;
            for (AddressBookPersonEntry abpe : evEvent.getInvitees()) {
                try {
                    if (oldEmail.equals(abpe.getEmail())) {
                        abpe.setEmail(newEmail);
                        changed = true;
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (changed) {
                eventStore.updateEventData(evEvent.getEventData());
            }
        }
    }

    /**
     * Counts events created in the last seven days (604,800,000 ms) in which the current user is
     * listed with an owner role.
     */
    public static int countOwnedRecentEvents() {
        Date aWeekAgo = new Date(System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000);
        Date now = new Date();
        EventStore eventStore = new EventStore();
        int n = 0;
        for (EvEvent evEvent : eventStore.getEventsCreatedBetween(aWeekAgo, now)) {
            AddressBookPersonEntry user = findCurrentUserEntry(evEvent);
            // The null check covers events that do not list the current user.
            if ((user != null) && user.getParticipantRole().isOwner()) {
                n++;
            }
        }
        return n;
    }

}
