package com.alnomex.evgenie.model;

import com.alnomex.evgenie.controller.EventController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade class representing an evgenie event<br>
 * Managed event records are retrieved as an aggregated {@link EvEvent}
 * instance<br>
 * Every instance stores a general {@link EvgenieEventData} part representing
 * the actual visit definition<br>
 * The {@link EvgenieEventUserData} represent the user customization of the
 * visit<br>
 * The {@link EvgenieEventAdminData} represents... the collaboration data!<br>
 *
 */
public class EvEvent implements Serializable, Cloneable
{
	/**
	 * String Public visibility property value<br>
	 */
	public static final String CONFIDENTIALITY_PUBLIC = "Public";
	/** String Restricted visibility property value */
	public static final String CONFIDENTIALITY_RESTRICTED = "Restricted";
	/** String Secure visibility property value */
	public static final String CONFIDENTIALITY_SECURE = "Secure";
	/** String Confidential visibility property value */
	public static final String CONFIDENTIALITY_CONFIDENTIAL = "Confidential";
	/** String Classified visibility property value */
	public static final String CONFIDENTIALITY_CLASSIFIED = "Classified";

	/** String visit type event property value */
	public static final String VISIT_TYPE_EVENT = "Event";
	/** String visit type none property value */
	public static final String VISIT_TYPE_NONE = "None";
	/** String visit type meeting/seminar property value */
	public static final String VISIT_TYPE_MEETING_SEMINAR = "Meeting/seminar";
	/** String visit type travel property value */
	public static final String TYPE_TRAVEL = "Travel";
	/** String visit type lunch property value */
	public static final String VISIT_TYPE_LUNCH = "Lunch";
	/** String visit type tel/webinar property value */
	public static final String VISIT_TYPE_TEL_WEBINAR = "Tel/webinar";
	/** String visit type task property value */
	public static final String VISIT_TYPE_TASK = "Task";

	/** String planned nature property value */
	public static final String VISIT_NATURE_PLANNED_LABEL = "Planned";

	/** As an alternate of property setter */
	public static final String NATURE_INSTANT_STRING = "Instant";
	/** As an alternate of property setter */
	public static final String NATURE_PLANNED_STRING = "Planned";
	/** As an alternate of property setter */
	public static final String NATURE_SIMPLE_STRING = "Simple";
	/** DB constant value for nature Instant */
	public static final int NATURE_INSTANT = 0;
	/** DB constant value for nature Planned */
	public static final int NATURE_PLANNED = 1;
	/** DB constant value for nature Simple */
	public static final int NATURE_SIMPLE = 2;
	
	

	/** State value for pending event */
	public static final int STATE_PENDING = 100;
	/** State value for inviting event */
	public static final int STATE_INVITING = 200;
	/** State value for event in preparation */
	public static final int STATE_PREPARE = 300;
	/** State value for active event */
	public static final int STATE_ACTIVE = 400;
	/** State value for suspended event */
	public static final int STATE_SUSPENDED = 500;
	/** State value for closed event */
	public static final int STATE_CLOSED = 600;
	/** State value for terminated event */
	public static final int STATE_TERMINATED = 700;
	/** State value for deleted event */
	public static final int STATE_DELETED = 800;

	/** Value when no life cycle defined */
	public static final String LIFE_NONE = "None";

	@SuppressWarnings("synthetic-access")
	private static final Logger logger = LoggerFactory
			.getLogger(EvEvent.class);

	/**
	 * internal unique id on db storage to discriminate cloned events<br>
	 * reset by {@link #clearEventIds()}
	 */
	protected Long dbRowId = null;
	
	/**
	 * Database record storing general event information shared btw. every
	 * device
	 */
	protected EvgenieEventData eventData;
	/**
	 * Database record storing user customization and device preferences for
	 * this event
	 */
	protected EvgenieEventUserData userData;
	/**
	 * Database record storing the collaboration information related to this
	 * event
	 */
	private EvgenieEventAdminData adminData;

	/**
	 * Init construction for an empty event with new event, user and admin
	 * data
	 */
	protected EvEvent()
	{
		// The admin data is built from the new event data, so eventData must be created first.
		eventData=EvgenieEventData.create();
		userData = Builder.createEvgenieEventUserData();
		adminData = EvgenieEventAdminData.createFor(eventData);
	}

	/**
	 * Init constructor for an event holding the given eventData and user
	 * Data
	 */
	public EvEvent(final EvgenieEventData eventData,
			final EvgenieEventUserData userData)
	{
		// Admin data stays null here and is loaded lazily by getEventAdminData when an id exists.
		this.eventData = eventData;
		this.userData = userData;
	}
	/**
	 * Creates a new empty visit
	 */
	protected static EvEvent createNewVisit()
	{
		return new EvEvent();
	}

	
	/**
	 * Valid id getter<br>
	 * 
	 * @return the eventData id if eventData was set, null otherwise
	 */
	public String getId()
	{
		// The id always comes from eventData; setId below does nothing, so ids change only through
		// eventData.
		return eventData!=null?eventData.getId():null;
	}
	/**
	 * Resets id and rev info for saving as a new element with same values stored
	 * as before
	 */
	public void clearEventIds()
	{
		// Ids and "_rev" are cleared so the next save creates new records instead of updating the
		// originals.
		eventData.setId(null);
		eventData.remove("_rev");
		
		// getUserData may create user data here, so after this call it is never null.
		getUserData().setId(null);
		getUserData().setEventId(null);
		getUserData().remove("_rev");

		if (adminData != null)
		{
			adminData.setId(null);
			adminData.remove("_rev");
		}

		// Clearing the row id lets a clone be told apart from its source in local storage.
		dbRowId=null;
	}

	/**
	 * 
	 * @return the state stored inside of the {@link EvgenieEventData}
	 */
	public Integer getState()
	{
		return eventData.getState();
	}

	public void setId(final String pId) 
	{
	}

	@Override
	public boolean equals(final Object o)
	{
		// Events are equal when their ids match, including both ids null, or when they are the
		// same object.
		return (o != null) && (o instanceof EvEvent)
				&& Objects.equals(getId(), ((EvEvent) o).getId()) || super.equals(o);
	}

	@Override
	public int hashCode()
	{
		// A null eventData or id hashes to 0, consistent with equals which accepts those cases.
		return Objects.hashCode(getId());
	}

	/**
	 * @return the location
	 */
	public EvgenieUserLocation getLocation()
	{
		return eventData.getLocation();
	}

	/**
	 * @param location
	 *            the location to set
	 */
	public void setLocation(final EvgenieUserLocation location)
	{
		this.eventData.setLocation(location);
	}

	/**
	 * @return the destination
	 */
	public EvgenieUserLocation getDestination()
	{
		return eventData.getDestination();
	}

	/**
	 * @param destination
	 *            the destination to set
	 */
	public void setDestination(EvgenieUserLocation destination)
	{
		this.eventData.setDestination(destination);
	}

	/**
	 * parentEventId getter
	 */
	public String getParentEventId()
	{
		return getUserData().getParentEventId();
	}
	/**
	 * parentEventId setter
	 */
	public void setParentEventId(String parentEventId)
	{
		getUserData().setParentEventId(parentEventId);
	}
	/**
	 * Provides a clone of the current event
	 */
	@Override
	public EvEvent clone()
	{
		EvEvent returnedObject = null;
		try
		{
			// Shallow copy first; without the two clones below, the copy would share and modify
			// the source's records.
			returnedObject = (EvEvent) super.clone();
			/* clone eventData and userData otherwise they will always point to the same parent field values */
		    returnedObject.setEventData((EvgenieEventData) eventData.clone());
            // adminData is cloned when loaded, so the copy never shares the source's admin record.
            if (adminData != null)
                returnedObject.setEventAdminData((EvgenieEventAdminData) adminData.clone());
            returnedObject.setUserData((EvgenieEventUserData) this.getUserData().clone());
		} catch (final Exception e)
		{
			logger.error(e.getMessage(), e);
			returnedObject = null;
		}
		return returnedObject;
	}

	/**
	 * @return the event duration in minutes
	 */
	public int getDurationInMinutes()
	{
		return eventData.getDurationInMinutes();
	}

	/** @return if this~ is an {@link EvEvent#VISIT_TYPE_EVENT} */
	public boolean isEvent()
	{
		return VISIT_TYPE_EVENT.equals(eventData.getType());
	}

	/**
	 * Sets start and keeps the event duration
	 */
	public void setStartAndKeepDuration(final Date printStart)
	{
		// The duration is read before the new start is set, since it is derived from the current
		// start and end.
		final int durationInMinutes = getDurationInMinutes();

		eventData.setStart(printStart);

		Calendar printEndCal = Calendar.getInstance();
		printEndCal.setTime(printStart);
		// Example: a 90 minute event moved to start 10:00 ends at 11:30.
		printEndCal.add(Calendar.MINUTE, durationInMinutes);

		eventData.setEnd(printEndCal.getTime());

	}

	/**
	 * @return the recurrenceId
	 */
	public String getRecurrenceId()
	{
		return this.getUserData().getRecurrenceId();
	}

	/**
	 * @param pRecurrenceId
	 *            the recurrenceId to set
	 */
	public void setRecurrenceId(final String pRecurrenceId)
	{
		getUserData().setRecurrenceId(pRecurrenceId);
		// An empty recurrence id is stored as null so that isRecurrent treats it as absent.
		if ("".equals(getUserData().getRecurrenceId()))
		{
			getUserData().setRecurrenceId(null);
		}
	}

	/** @return if the event is recurrent */
	public boolean isRecurrent()
	{
		// True also when the recurrence rule itself is null; only an empty rule string returns
		// false.
		return getUserData().getRecurrenceId() != null
				&& !"".equals(getUserData().getRecurrence());
	}

	/**
	 * @return the organizer email
	 */
	public String getOrganizerEmail()
	{
		return (getInvitees() != null && getInvitees().getOrganizer() != null) ? getInvitees()
				.getOrganizer().getEmail() : null;
	}

	/**
	 * @return the creator email
	 */
	public String getCreatorEmail()
	{
		return getInvitees() != null && getInvitees().getCreator() != null ? getInvitees()
				.getCreator().getEmail() : null;
	}

	public EvgenieEventData getEventData()
	{
		return eventData;
	}

	public void setEventData(final EvgenieEventData pEventData)
	{
		eventData = pEventData;
	}

	public EvgenieEventUserData getUserData()
	{
		// User data is created lazily and tied to the current event id; this throws if eventData
		// is null.
		if (userData == null)
		{
			userData = Builder.createEvgenieEventUserData();
			userData.setEventId(getEventData().getId());
		}
		return userData;
	}

	public void setUserData(EvgenieEventUserData userData2)
	{
		this.userData = userData2;
	}

	/** 
	 * @return the admin data, loaded through the {@link EventController} when missing
	 */
	public EvgenieEventAdminData getEventAdminData()
	{
		// The admin data is loaded only for events with an id; for an unsaved event built with the
		// two argument constructor this returns null.
		if (getId() != null && adminData == null)
		{
			adminData = EventController.getInstance().getEventAdminData(
					getId());
		}
		return adminData;
	}

	public void setEventAdminData(EvgenieEventAdminData eventAdminData)
	{
		adminData = eventAdminData;
	}

	/**
	 * Returns the custom title if one is defined, the event eventData's title
	 * otherwise
	 * 
	 * @return the title
	 */
	public String getTitle()
	{
		String returnedObject = null;
		// The field is read directly so a read never creates user data; an empty custom title
		// falls back to the shared title.
		if (this.userData != null)
			returnedObject = userData.getCustomTitle();
		return returnedObject == null || "".equals(returnedObject) ? eventData
				.getTitle() : returnedObject;
	}

	/**
	 * @param pTitle
	 *            the title to set (if not authorized, only the custom title
	 *            in the user data is modified)
	 */
	public void setTitle(final String pTitle)
	{

		// Users who are not authorized change only their own custom title, unless the shared title
		// is still null, in which case it is set.
		if (!EventController.canManage(this)
				&& eventData.getTitle() != null)
			getUserData().setCustomTitle(pTitle);
		else
			eventData.setTitle(pTitle);
	}

	/**
	 * @return the confidentiality
	 */
	public String getConfidentiality()
	{
		return this.getUserData().getConfidentiality();
	}

	/**
	 * @param conf
	 *            the confidentiality to set
	 */
	public void setConfidentiality(final String conf)
	{
		getUserData().setConfidentiality(conf);
	}

	/**
	 * @return the type
	 */
	public String getType()
	{
		final String type = eventData.getType();
		// A missing type reads as "None".
		return type != null ? type : VISIT_TYPE_NONE;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(final String type)
	{
		eventData.setType(type);
	}

	/**
	 * @return the nature
	 */
	public String getNature()
	{
		final String nature = eventData.getNature();
		// A missing nature reads as "Planned".
		return nature != null ? nature : VISIT_NATURE_PLANNED_LABEL;
	}

	/**
	 * @param pNatureString
	 *            the nature to set
	 */
	public void setNature(final String pNatureString)
	{
		eventData.setNature(pNatureString);
	}

	/**
	 * @return the start
	 */
	public Date getStart()
	{
		return eventData.getStart();
	}

	/**
	 * @param pStart
	 *            the start to set
	 */
	public void setStart(Date pStart)
	{
		eventData.setStart(pStart);
	}

	/**
	 * @return the end
	 */
	public Date getEnd()
	{
		return eventData.getEnd();
	}

	/**
	 * @param pEnd
	 *            the end to set
	 */
	public void setEnd(Date pEnd)
	{
		eventData.setEnd(pEnd);
	}

	/**
	 * @return the creationDate
	 */
	public Date getCreationDate()
	{
		return eventData.getCreationDate();
	}

	/**
	 * @param pCreationDate
	 *            the creationDate to set
	 */
	public void setCreationDate(Date pCreationDate)
	{
		eventData.setCreationDate(pCreationDate);
	}

	public EventReminderList getAlarms()
	{
		// Unlike most getters, this returns null instead of creating user data.
		return userData!=null?userData.getAlarms():null;
	}

	/**
	 * @return the invitees
	 */
	public InviteeList getInvitees()
	{
		return eventData.getInvitees();
	}

	/**
	 * @return the life
	 */
	public String getLife()
	{
		return getUserData().getLife();
	}

	/**
	 * @param pLife
	 *            the life to set
	 */
	public void setLife(String pLife)
	{
		getUserData().setLife(pLife);
	}

	/**
	 * @param pState
	 *            the pState to set
	 */
	public void setState(Integer pState)
	{
		eventData.setState(pState);
	}

	/**
	 * @return the personalNote
	 */
	public String getPersonalNote()
	{
		return getUserData().getPersonalNote();
	}

	/**
	 * @param personalNote
	 *            the personalNote to set
	 */
	public void setPersonalNote(String personalNote)
	{
		getUserData().setPersonalNote(personalNote);
	}

	/**
	 * @return the note
	 */
	public String getNote()
	{
		return eventData.getNote();
	}

	/**
	 * @param note
	 *            the note to set
	 */
	public void setNote(String note)
	{
		eventData.setNote(note);
	}

	/**
	 * @return the availability of initiator
	 */
	public EnumAvailability getAvailability()
	{
		return getUserData().getAvailability();
	}

	/**
	 * @param availability
	 *            the availability of initiator to set
	 */
	public void setAvailability(EnumAvailability availability)
	{
		getUserData().setAvailability(availability);
	}

	/**
	 * @return the contact by which the initiator is available
	 */
	public String getAvailableBy()
	{

		return getUserData().getAvailableBy();
	}

	/**
	 * @param phone
	 *            the contact by which the initiator is available
	 */
	public void setAvailableBy(String phone)
	{
		getUserData().setAvailableBy(phone);
	}

	/**
	 * @return the recurrence
	 */
	public String getRecurrence()
	{
		return getUserData().getRecurrence();
	}

	/**
	 * @param pRecurrence
	 *            the recurrence to set
	 */
	public void setRecurrence(String pRecurrence)
	{
		getUserData().setRecurrence(pRecurrence);
	}

	public boolean isPasswordLocked()
	{
		// Any confidentiality other than "Public", including null, counts as password locked.
		return !CONFIDENTIALITY_PUBLIC.equals(getUserData()
				.getConfidentiality());
	}

	/**
	 * @return the alarms as a new {@link List}
	 */
	public List<EvEventReminder> getAlarmsAsList()
	{
		// Returns an empty list when there are no alarms, because getAlarms can return null.
		final EventReminderList alarms = getAlarms();
		return alarms != null ? new ArrayList<>(alarms) : new ArrayList<>();
	}

	public void setDeletionInProgress(boolean up)
	{
		this.eventData.setDeletionInProgress(up);
	}
	public boolean isDeletionInProgress()
	{
		return this.eventData.isDeletionInProgress();
	}
	
	/**
	 * drops the cached admin data once it has been stored.
	 */
	public void clearCache()
	{
		// Only stored admin data, which has an id, is dropped; unsaved data is kept so it is not
		// lost before saving.
		if (adminData != null && adminData.getId() != null)
		{
			adminData = null;
		}
	}
	public boolean isArchived()
	{
		return eventData.isArchived();
	}
}
