/*
 * Acts as a static facade that routes the app's data reads and writes to two backends. Couchbase
 * store and repository classes handle events, templates, locations, message templates, holidays,
 * configuration, media contributions, devices, invitations and the user account, and
 * DatabaseFacade handles notifications, push change states, download captures, event-device rows
 * and documents. Most methods build a fresh store object per call and keep no state of their own.
 * A few combine calls: deleteEvent clears device rows and notifications after removing the event,
 * and saveEventSeries rewrites each occurrence of a recurrence. The lazily created singleton
 * exists only so getOrCreateEventDeviceData can synchronize on it.
 */
package com.alnomex.evgenie.data;

import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.config.ConfigItemList;
import com.alnomex.evgenie.couchbase.AdminNotificationStore;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.couchbase.ContributionActionStore;
import com.alnomex.evgenie.couchbase.DeviceStore;
import com.alnomex.evgenie.couchbase.EventInvitationStore;
import com.alnomex.evgenie.couchbase.EventStore;
import com.alnomex.evgenie.couchbase.EventTemplateStore;
import com.alnomex.evgenie.couchbase.HolidayStore;
import com.alnomex.evgenie.couchbase.LastUsedLocationStore;
import com.alnomex.evgenie.couchbase.ContributionStore;
import com.alnomex.evgenie.couchbase.MessageTemplateRepository;
import com.alnomex.evgenie.couchbase.UserLocationRepository;
import com.alnomex.evgenie.couchbase.UserAccountRepository;
import com.alnomex.evgenie.model.AdminNotification;
import com.alnomex.evgenie.model.ContributionAction;
import com.alnomex.evgenie.model.DocumentData;
import com.alnomex.evgenie.model.DocumentPullEvent;
import com.alnomex.evgenie.model.DocumentPushChangeState;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventNotification;
import com.alnomex.evgenie.model.EventDeviceData;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.model.EventTemplate;
import com.alnomex.evgenie.model.EvgenieDevice;
import com.alnomex.evgenie.model.EvgenieDownloadCapture;
import com.alnomex.evgenie.model.EvgenieEventUserData;
import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.model.Holiday;
import com.alnomex.evgenie.model.LastUsedLocation;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.model.UserAccount;
import com.alnomex.evgenie.msg.template.MessageTemplate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides global access to the Couchbase stores that are in place
 */
public class DataAccess {
	private final static Logger log = LoggerFactory.getLogger(DataAccess.class);
	/**
	 * Holds the single shared object returned by getInstance; it is the lock for
	 * getOrCreateEventDeviceData, which is the only instance method here.
	 */
	private static DataAccess instance;

	/**
	 * Builds the object on the first call and hands back the same one on every later call.
	 */
	public static DataAccess getInstance() {
		if(instance == null) {
			instance = new DataAccess();
		}
		return instance;
	}

    public static EvEvent getEvent(String id) {
		return EventStore.getEventById(id);
	}
	
	public static EventTemplate getEventTemplate(String id) {
		// The store object built on this line is discarded; the template lookup is a static call,
		// and several methods below follow the same pattern.
		new EventTemplateStore();
		return EventTemplateStore.getTemplate(id);
	}

	public static Set<EvEvent> getEvents() {
		new EventStore();
		return EventStore.getAllEvents();
	}
	
	public static List<EventTemplate> getEventTemplates() {
		new EventTemplateStore();
		return EventTemplateStore.getAllTemplates();
	}
	
	/**
	 * New events go to createEvent, whereas saveEventSeries and storeEvent write through
	 * updateEvent.
	 */
	public static void saveEvent(EvEvent event) {
		EventStore.createEvent(event);
	}
	
	/**
	 * Templates that already have an id are treated as existing and updated; a template with a
	 * null id is saved as new.
	 */
	public static void saveEventTemplate(EventTemplate template) {
		if (template.getId() != null) {
			new EventTemplateStore().updateTemplate(template);
			return;
		}
		EventTemplateStore.saveTemplate(template);
	}
	
	/**
	 * Stores an edited event, optionally across its whole series. With all set and a recurrence id
	 * present, each occurrence receives the edited event's content and its time of day while
	 * keeping its own date. includeAttendance decides whether the event data's start or null is
	 * passed as the cutoff to getRecurrences.
	 */
	public static void saveEventSeries(EvEvent event, boolean all, boolean includeAttendance) {
		
		if(all && event.getRecurrenceId() != null) {
			List<EvEvent> events = getRecurrences(event, includeAttendance);
	
			// so the times are correct
			Calendar sCal = Calendar.getInstance();
			// Hour and minute are captured before the loop because each pass overwrites the
			// event's start and end, so reading them later would return the previous occurrence's
			// times.
			sCal.setTime(event.getStart());
			Calendar eCal = Calendar.getInstance();
			eCal.setTime(event.getEnd());
			
			// The same event object is mutated and written once per occurrence, so after the call
			// it carries the ids and times of the last occurrence processed; an empty occurrence
			// list stores nothing.
			for(EvEvent evt : events) {
				// Copying the occurrence's data and user-data ids makes each write land on that
				// occurrence's documents instead of the edited event's.
				event.getEventData().setId(evt.getEventData().getId());
				event.getUserData().setId(evt.getUserData().getId());

				Calendar cal = Calendar.getInstance();
				cal.setTime(evt.getStart());
				// Keeps the occurrence's date but takes the edited hour and minute. For example,
				// an edited start of 14:30 and an occurrence starting on the tenth at 09:00 give
				// the tenth at 14:30; seconds and milliseconds stay as in the occurrence.
				cal.set(Calendar.HOUR_OF_DAY, sCal.get(Calendar.HOUR_OF_DAY));
				cal.set(Calendar.MINUTE, sCal.get(Calendar.MINUTE));
				event.setStart(cal.getTime());
	
				// The end time is rebuilt the same way from the occurrence's end date and the
				// edited end hour and minute.
				cal.setTime(evt.getEnd());
				cal.set(Calendar.HOUR_OF_DAY, eCal.get(Calendar.HOUR_OF_DAY));
				cal.set(Calendar.MINUTE, eCal.get(Calendar.MINUTE));
				event.setEnd(cal.getTime());
				
				DataAccess.storeEvent(event);
			}
		} else {
			DataAccess.storeEvent(event);
		}
	}
	
	/**
	 * With includeAttendance true, the event data's start is passed as the cutoff to
	 * getOccurrences, otherwise null. Unlike the Date overload, this always asks the store, even
	 * for a non-recurrent event.
	 */
	public static List<EvEvent> getRecurrences(EvEvent event, boolean includeAttendance) {
		EventStore events = new EventStore();		
		return events.getOccurrences(event, (includeAttendance ? event.getEventData().getStart() : null));
	}
	
	/**
	 * Both branches of saveEventSeries write through here, so every save of an event, single or
	 * series, is an updateEvent call.
	 */
	private static void storeEvent(EvEvent event) {
		EventStore events = new EventStore();
		events.updateEvent(event);
	}
	
	public static void setEventState(String eventId, int state) {
		EventStore events = new EventStore();
		events.setEventState(eventId, state);
	}

	/**
	 * Removes the event first, then its event-device rows and notifications by the same id; if the
	 * event delete throws, the local rows and notifications are left in place.
	 */
	public static void deleteEvent(EvEvent event) {
		new EventStore();
		EventStore.deleteEvent(event.getId());
		DatabaseFacade.clearDevicesForEvent(event.getId());
		DatabaseFacade.removeNotificationsByEvent(event.getId());
	}

	/**
	 * Writes only the event's user-data part; the overload taking EvgenieEventUserData does the
	 * same for a bare user-data object.
	 */
	public static void saveEventUserData(EvEvent event) {
		EventStore events = new EventStore();
		events.updateUserData(event.getUserData());
	}

	/**
	 * A non-recurrent event yields a one-element list holding the event itself, so callers can
	 * loop over the result in either case without asking the store.
	 */
	public static List<EvEvent> getRecurrences(EvEvent event, Date excludeBefore) {
		List<EvEvent> result;
		if(event.isRecurrent()) {
			EventStore events = new EventStore();		
			result = events.getOccurrences(event, excludeBefore);
		} else {
			result = new ArrayList<EvEvent>();
			result.add(event);
		}
		return result;
	}

    /**
     * Passes the event to updateTimes, unlike storeEvent, which goes through updateEvent.
     */
    public static void updateEvent(EvEvent event) {
        EventStore events = new EventStore();
        events.updateTimes(event);
    }
    
    public static void saveEventUserData(EvgenieEventUserData user) {
    	EventStore stores = new EventStore();
    	stores.updateUserData(user);
    }
    
    /**
     * Hands the template to the store's updateTemplate; no separate removal call is made here.
     */
    public static void deleteEventTemplate(EventTemplate template) {
    	EventTemplateStore stores = new EventTemplateStore();
    	stores.updateTemplate(template);   	
    }

	public static void deleteUserLocation(EvgenieUserLocation location) {
		UserLocationRepository repository = new UserLocationRepository();
		repository.deleteUserLocation(location);
	}

	public static void saveUserLocation(EvgenieUserLocation userLocation) {
		UserLocationRepository repository = new UserLocationRepository();
		repository.saveUserLocation(userLocation);
	}

	public static void updateUserLocation(EvgenieUserLocation userLocation) {
		UserLocationRepository repository = new UserLocationRepository();
		repository.updateUserLocation(userLocation);
	}

	public static void insertUserLocation(EvgenieUserLocation userLocation){
		UserLocationRepository repository = new UserLocationRepository();
		repository.incrementHit(userLocation);
	}

	public static List<EvgenieUserLocation> getUserLocations() {
		UserLocationRepository repository = new UserLocationRepository();
		return repository.getUserLocations(Integer.valueOf(-1));
	}

    public static List<MessageTemplate> getMessages() {
        MessageTemplateRepository repository = new MessageTemplateRepository();
        return repository.getAllMessageTemplates();
    }

    public static void saveMessage(MessageTemplate mt) {
        MessageTemplateRepository repository = new MessageTemplateRepository();
        repository.saveMessageTemplate(mt);
    }

    public static void deleteMessage(String msgId) {
        MessageTemplateRepository repository = new MessageTemplateRepository();
        repository.deleteMessageTemplate(msgId);
    }

    public static MessageTemplate getMessage(String id) {
        MessageTemplateRepository repository = new MessageTemplateRepository();
        return repository.getMessageTemplate(id);
    }

    public static void updateMessage(MessageTemplate message) {
        MessageTemplateRepository repository = new MessageTemplateRepository();
        repository.updateMessageTemplate(message);
    }

    public static List<EvEventNotification> getEventNotifications() {
		return DatabaseFacade.getNotifications();
    }

    /**
     * Filters notifications by a numeric category code; ordered is passed through to
     * DatabaseFacade.
     */
    public static List<EvEventNotification> getEventNotifications(int category, boolean ordered) {
		return DatabaseFacade.getNotificationsByCode(category, ordered);
    }

    /**
     * Loads the notifications whose ids are in the given array.
     */
    public static List<EvEventNotification> getEventNotifications(String[] ids, boolean ordered) {
		return DatabaseFacade.getNotificationsByIds(ids, ordered);
    }

    public static void saveEventNotification(EvEventNotification eventNotification) {
		DatabaseFacade.saveNotification(eventNotification);
    }

	/**
	 * Saves one notification at a time; an empty list does nothing, and an exception midway leaves
	 * the earlier ones saved.
	 */
	public static void saveEventNotifications(List<EvEventNotification> notifications) {
		for(EvEventNotification notification : notifications) {
			DatabaseFacade.saveNotification(notification);
		}
	}

    public static void deleteEventNotification(long id) {
		DatabaseFacade.removeNotification(id);
    }

	/**
	 * Removes each notification by its id in turn, with the same partial outcome as
	 * saveEventNotifications if one removal throws.
	 */
	public static void deleteEventNotifications(Collection<EvEventNotification> notifications) {
		for(EvEventNotification notification : notifications) {
			DatabaseFacade.removeNotification(notification.getId());
		}
	}

	/**
	 * Dismissing does not delete the notification; it is only marked as sent.
	 */
	public static void dismissEventNotification(long id) {
		DatabaseFacade.markNotificationSent(id);
	}

    public static int getEventNotificationCount() {
		return DatabaseFacade.countNotifications();
    }

    public static List<EvEventNotification> getEventNotificationsFor(String eventAndDeviceId) {
		return DatabaseFacade.getNotificationsForDevice(eventAndDeviceId);
    }

    public static List<Holiday> getHolidays() {
        HolidayStore hStore = new HolidayStore();
        return hStore.loadHolidays();
    }

    public static void saveHoliday(Holiday h) {
        HolidayStore hStore = new HolidayStore();
        hStore.saveHoliday(h);
    }

    public static void deleteHoliday(Holiday h) {
        HolidayStore hStore = new HolidayStore();
        hStore.deleteHoliday(h);
    }

    public static boolean isHoliday(int year, int month, int day) {
        HolidayStore hStore = new HolidayStore();
        return hStore.hasHoliday(year, month, day);
    }

    public static void saveConfigItem(ConfigItem config) {
        ConfigStore configs = new ConfigStore();
        configs.saveConfig(config);
    }

    /**
     * Returns config items of the given class; includeTombstoned is passed to the store to choose
     * whether tombstoned items are included.
     */
    public static Set<ConfigItem> getConfigItems(Class configType, boolean includeTombstoned) {
        ConfigStore configurationStore = new ConfigStore();
        return configurationStore.getConfigs(configType, includeTombstoned);
    }

    public static HashMap<String, EvEvent> findEventsByFilter(EventDraft eventDraft) {
        new EventStore();
        return EventStore.findEventsByFilter(eventDraft);
    }

    public static void deleteConfigItem(ConfigItem config) {
        ConfigStore configs = new ConfigStore();
        ConfigStore.deleteConfig(config);
    }

    public static void updateConfigItem(ConfigItem item) {
        ConfigStore configurationStore = new ConfigStore();
        configurationStore.updateConfig(item);
    }

    public static void saveConfigItems(ConfigItemList holder) {
        ConfigStore configurationStore = new ConfigStore();
        configurationStore.saveConfigs(holder);
    }

    public static Set<MediaContribution> getMediaContributions(String eventId) {
        ContributionStore contributionStore = new ContributionStore();
        return contributionStore.getContributionsForEvent(eventId);
    }

    /**
     * Passes null as the parent id, whereas getMediaContributionsFor passes the contribution's own
     * id, so the two differ only in the parent used for the child lookup.
     */
    public static Set<MediaContribution> getMediaContributionsBy(String eventId) {
        ContributionStore contributionStore = new ContributionStore();
        return contributionStore.getChildContributions(null, eventId);
    }

    public static MediaContribution getMediaContribution(String id) {
        return new ContributionStore().getContribution(id);
    }

    /**
     * The overload with forNewEvent goes to saveContribution; the single-argument overload below
     * goes to updateContribution instead.
     */
    public static void saveMediaContribution(MediaContribution model, boolean forNewEvent) {
        ContributionStore contributionStore = new ContributionStore();
        contributionStore.saveContribution(model, forNewEvent);
    }

    public static void saveMediaContribution(MediaContribution model) {
        ContributionStore contributionStore = new ContributionStore();
        contributionStore.updateContribution(model);
    }

    public static void deleteMediaContribution(MediaContribution model) {
        ContributionStore contributionStore = new ContributionStore();
        contributionStore.deleteContribution(model);
    }

    public static List<ContributionAction> getContributionActions(String contributionActionId) {
        ContributionActionStore contributionActionStore = new ContributionActionStore();
        // Copies the store's collection into a new ArrayList, so the caller may change the
        // returned list without affecting the store's collection; a null collection would make the
        // copy throw NullPointerException.
        return new ArrayList<ContributionAction>(contributionActionStore.getContributionActions(contributionActionId));
    }

    /**
     * Returns the result of findContributionAction for the event and user ids.
     */
    public static ContributionAction createContributionAction(String eventId, List<String> userIds) {
        return new ContributionActionStore().findContributionAction(eventId, userIds);
    }

    public static void saveContributionAction(ContributionAction doc) {
        new ContributionActionStore();
        ContributionActionStore.saveContributionAction(doc);
    }

    public static void deleteContributionAction(ContributionAction doc) {
        ContributionActionStore contributionActionStore = new ContributionActionStore();
        contributionActionStore.updateContributionAction(doc);
    }

    public static Set<MediaContribution> getMediaContributionsFor(MediaContribution contribution) {
        ContributionStore contributionStore = new ContributionStore();
        return contributionStore.getChildContributions(contribution.getId(), contribution.getEventId());
    }

    public static List<EvgenieDevice> getDevices() {
        new DeviceStore();
        return DeviceStore.getDevices();
    }

    /**
     * Looks the device up by its uuid; findDevice below looks it up by document id instead.
     */
    public static EvgenieDevice getDevice(String device) {
        new DeviceStore();
        return DeviceStore.getDeviceByUuid(device);
    }

    public static EvgenieDevice findDevice(String id) {
        new DeviceStore();
        return DeviceStore.getDeviceById(id);
    }

    public static void saveDevice(EvgenieDevice device) {
        DeviceStore deviceStore = new DeviceStore();
        DeviceStore.saveDevice(device);
    }

    /**
     * Passes the device to updateDevice; no separate removal call is made here.
     */
    public static void deleteDevice(EvgenieDevice device) {
        DeviceStore deviceStore = new DeviceStore();
        deviceStore.updateDevice(device);
    }

    public static UserAccount getUserAccount() {
        UserAccountRepository userAccountRepository = new UserAccountRepository();
        return userAccountRepository.getUserAccount();
    }

	public static Map<String, EventInvitation> getEventInvitations(String eventId) {
		return EventInvitationStore.getInvitationsForEvent(eventId);
	}

	public static void saveInvitation(EventInvitation eventInvitation, String targetUserId) {
		EventInvitationStore.saveInvitation(eventInvitation, targetUserId);
	}

	/**
	 * A null invitation is ignored without error; the three-argument overload below also writes
	 * the given invitation state.
	 */
	public static void updateInvitationResponse(EventInvitation invite, EnumInvitationResponse response) {
		if(invite != null) {
			EventInvitationStore eventInvitationStore = new EventInvitationStore();
			eventInvitationStore.updateInvitationResponse(invite, response);
		}
	}

	public static void updateInvitationResponse(EventInvitation invite, EnumInvitationResponse response, EventInvitation.EnumInvitationState state) {
		if(invite != null) {
			EventInvitationStore eventInvitationStore = new EventInvitationStore();
			eventInvitationStore.updateInvitationResponseAndState(invite, response, state);
		}
	}

	public static void saveInvitation(EventInvitation invite) {
		EventInvitationStore eventInvitationStore = new EventInvitationStore();
		eventInvitationStore.markInvitationViewed(invite);
	}

	/**
	 * The store object built here is unused; the pulled document is applied through the static
	 * storePulledEvent.
	 */
	public static void applyDocumentPull(EventDeviceData eventDeviceData, DocumentPullEvent documentPullEvent) {
		EventStore eventStore = new EventStore();
		EventStore.storePulledEvent(eventDeviceData, documentPullEvent);
	}

    public static void saveUserAccount(UserAccount user) {
        UserAccountRepository userAccountRepository = new UserAccountRepository();
        userAccountRepository.updateUserAccount(user);
    }

	public static void saveLastUsedLocation(double lat, double lon) {
		new LastUsedLocationStore().saveLastUsedLocation(lat, lon);
	}

	public static LastUsedLocation getLastUsedLocation() {
		return new LastUsedLocationStore().getLastUsedLocation();
	}

	/**
	 * A null event is ignored; otherwise every contribution stored for the event's id is removed.
	 */
	public static void deleteEventMedia(EvEvent event) {
		if(event != null) {
			ContributionStore contributionStore = new ContributionStore();
			contributionStore.deleteContributionsForEvent(event.getId());
		}
	}

	public static void saveDocumentPushChange(DocumentPushChangeState state) {
		DatabaseFacade.saveDocumentPushChange(state);
	}

	public static void clearDocumentPushChanges() {
		DatabaseFacade.clearNotifications();
	}

	public static List<DocumentPushChangeState> getDocumentPushChanges(String documentId) {
		return DatabaseFacade.getDocumentPushChanges(documentId);
	}

	public static List<DocumentPushChangeState> getDocumentPushChanges(List<DocumentPushChangeState.ENUM_CHANGE_STATE> states) {
		return DatabaseFacade.getDocumentPushChangesByState(states);
	}

	public static void deleteDocumentPushChange(String changeId) {
		DatabaseFacade.removeDocumentPushChanges(changeId);
	}

	public static void saveDownloadCapture(EvgenieDownloadCapture capture) {
		DatabaseFacade.saveDownloadCapture(capture);
	}

	public static EvgenieDownloadCapture getDownloadCapture(long downloadId) {
		return DatabaseFacade.getDownloadCapture(downloadId);
	}

	public static void deleteDownloadCapture(long downloadId) {
		DatabaseFacade.deleteDownloadCapture(downloadId);
	}

	public static EventDeviceData getEventDeviceData(String id) {
		return DatabaseFacade.getEventDevice(id);
	}

	public static void saveEventDeviceData(EventDeviceData eventDeviceState) {
		DatabaseFacade.saveEventDevice(eventDeviceState);
	}

	/**
	 * Synchronizes on the shared instance, so two callers going through getInstance cannot both
	 * find no row and both create one for the same event.
	 */
	public final synchronized EventDeviceData getOrCreateEventDeviceData(String eventId, String deviceId) {
		// The lookup is keyed by the event id alone; deviceId is only used when a new row has to
		// be created.
		EventDeviceData eventDeviceData = getEventDeviceData(eventId);
		if(eventDeviceData == null) {
			eventDeviceData = EventDeviceData.create(eventId, deviceId);
			// Saving right away makes the new row visible to the next lookup, which keeps later
			// calls from creating another.
			DataAccess.saveEventDeviceData(eventDeviceData);
		}
		return eventDeviceData;
	}

	/**
	 * Clears every event-device row for the event, while removeEventDeviceData below deletes one
	 * given row.
	 */
	public static void deleteEventDeviceData(String eventId) {
		DatabaseFacade.clearDevicesForEvent(eventId);
	}

	public static void updateEventDeviceData(EventDeviceData eventDeviceData) {
		DatabaseFacade.updateEventDevice(eventDeviceData);
	}

	public static void removeEventDeviceData(EventDeviceData eventDeviceData) {
		DatabaseFacade.deleteEventDevice(eventDeviceData);
	}

    public static DocumentData getDocumentData(String id) {
        return DatabaseFacade.getDocument(id);
    }

    public static void deleteDocumentData(String id) {
        DatabaseFacade.deleteDocument(id);
    }

	public static void saveDocumentData(DocumentData data) {
		DatabaseFacade.saveDocument(data);
	}

	public static void updateDocumentData(DocumentData data) {
		DatabaseFacade.updateDocument(data);
	}

	public static void purgeEventNotifications(int code) {
		DatabaseFacade.clearByCode(code);
	}

	public static boolean hasEventNotification(int code) {
		return DatabaseFacade.hasNotificationCode(code);
	}

	public static List<EvEventNotification> getPendingEventNotifications(String eventId) {
		return DatabaseFacade.getNotificationsForEvent(eventId);
	}

	public static List<EvEventNotification> getScheduledEventNotifications() {
		return DatabaseFacade.getPendingNotifications();
	}

	public static List<EvEventNotification> getEventNotificationsSince(String eventId) {
		return DatabaseFacade.getNotificationsForCategory(eventId);
	}

	public static List<EvEventNotification> getActiveEventNotifications() {
		return DatabaseFacade.getUnreadNotifications();
	}

	public static void deleteEventNotificationsFor(String eventId) {
		DatabaseFacade.removeNotificationsByEvent(eventId);
	}

	public static void purgeLocalData(String deviceId) {
		if(deviceId != null) {
			try {
				DatabaseFacade.countNotificationsForEvent(deviceId);
			} catch(Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Null is ignored, and any failure during the delete is logged and swallowed, so callers are
	 * not told whether the invitation was removed.
	 */
	public static void deleteInvitation(EventInvitation invitation) {
		if(invitation != null) {
			try {
				log.warn("########deleteing invitation :" + invitation.getId());
				EventInvitationStore eventInvitationStore = new EventInvitationStore();
				EventInvitationStore.deleteInvitation(invitation);
			} catch(Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Finds the admin notifications for the event and deletes each one; the store object built
	 * here is unused because both calls are static.
	 */
	public static void deleteAdminNotifications(String eventId) {
		AdminNotificationStore adminNotificationStore = new AdminNotificationStore();

		for(AdminNotification adminNotification : AdminNotificationStore.findNotifications(eventId)) {
			AdminNotificationStore.delete(adminNotification);
		}

	}
}
