/*
 * Builds administrative notification documents about an event, recording its id, title,
 * notification type, creator and recipient e-mails. The two-argument create gathers recipients
 * itself, the owner first and then each loaded invitation, and hands them to the three-argument
 * create. getType repairs stored values so a read may rewrite the "notifType" entry.
 */
package com.alnomex.evgenie.model;

import com.alnomex.evgenie.invitation.EventInvitations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines an AdminNotification.
 */
public class AdminNotification extends CouchbaseDocument {

	public static final String DOC_TYPE = "AdminNotification";
	
	private static final Logger logger = LoggerFactory.getLogger(AdminNotification.class);
	
	public static enum EnumAdminNotificationType {
		EVENT_RESCHEDULED,
		EVENT_LOCATION_CHANGED,
		EVENT_SUSPENDED,
		EVENT_RESUMED,
		EVENT_RESCHEDULED_AND_LOCATION_CHANGED,
		EVENT_DELETED,
		EVENT_DELETION_IN_PROGRESS,
		INVITATION_REMINDER,
		TAKEN_EMAIL_ADDRESS,
		OWNER_SECONDARY_EMAIL,
		EVENT_ARCHIVED,
		CUSTOM
	}


	/**
	 * The constructor is private, so new notifications come only through create, with docType
	 * already set.
	 */
	private AdminNotification() {
		super();
		setDocType(DOC_TYPE);
	}
	
	public AdminNotification(Map<String, Object> data) {
		super(data);
		// docType is forced after copying, overriding any value in data.
		setDocType(DOC_TYPE);
	}
	
	public static AdminNotification create(EvgenieEventData event, EnumAdminNotificationType type) {
		
		List<String> recipients = new ArrayList<String>();
		// Loading the invitations happens before the owner is added, so a failure there leaves the
		// list empty and create returns null. Any exception is only logged, and duplicate
		// addresses are kept.
		try {
			Map<String, EventInvitation> emailMap = EventInvitations.loadInvitations(event.getId());
			
			recipients.add(event.getInvitees().getOwner().getEmail());
			
			for(EventInvitation invitation : emailMap.values()) {
				recipients.add(invitation.getEmail());
			}
			
		} catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		
		return recipients.size() == 0 ? null : create(event, type, recipients);
	}
	
	public static AdminNotification create(EvgenieEventData event, EnumAdminNotificationType type, List<String> notifRecipients) {
		AdminNotification notif = new AdminNotification();
		notif.setEventId(event.getId());
		notif.setCreatorData();
		notif.setType(type);
		notif.setReceivers(notifRecipients);
		notif.setEventTitle(event.getTitle());
		return notif;
	}
	
	public String getEventId() {
		return (String)get("eventId");
	}

	public void setEventId(String eventId) {
		put("eventId", eventId);
	}
	
	public String getEventTitle() {
		return (String)get("eventTitle");
	}

	public void setEventTitle(String eventTitle) {
		put("eventTitle", eventTitle);
	}
	
	public String getCustomMessage() {
		return (String)get("customMessage");
	}

	public void setCustomMessage(String customMessage) {
		put("customMessage", customMessage);
	}

	public EnumAdminNotificationType getType() {
		// Missing values and values of any other type become CUSTOM. A String must match an enum
		// name exactly; an unknown one becomes CUSTOM, and the result is stored back either way,
		// replacing the raw string.
		EnumAdminNotificationType type = null;
		try {
			Object data = get("notifType");
			if(data != null) {
				if(data instanceof EnumAdminNotificationType) {
					type = (EnumAdminNotificationType) data;
				} else if(data instanceof String) {
					try {
						type = EnumAdminNotificationType.valueOf((String)data);
					} catch(Exception e) {
						logger.error(e.getMessage(), e);
						type = EnumAdminNotificationType.CUSTOM;
					}					
					setType(type);
				} else {
					type = EnumAdminNotificationType.CUSTOM;
				}
			} else {
				type = EnumAdminNotificationType.CUSTOM;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			type = EnumAdminNotificationType.CUSTOM;
		}
		
		return type;
	}

	public void setType(EnumAdminNotificationType type) {
		put("notifType", type);
	}
	
	
	public List<String> getReceivers() {
		// Unchecked cast; returns null when no receivers were set.
		return (List<String>)get("receivers");
	}
	
	public void setReceivers(List<String> notificationReceivers) {
		put("receivers", notificationReceivers);
	}
	
	public boolean isArchivedOnMyTiCloud() {
		// A missing or non-Boolean value reads as false, and false is stored back.
		boolean isArchivedOnMyTiCloud = false;
		
		Object data = get("isArchivedOnMyTiCloud");
		if(data == null) {
			setArchivedOnMyTiCloud(false);
		} else if(data instanceof Boolean) {
			isArchivedOnMyTiCloud = ((Boolean)data);
		} else {
			setArchivedOnMyTiCloud(false);
		}
		
		return isArchivedOnMyTiCloud;
	}
	
	public void setArchivedOnMyTiCloud(boolean isArchivedOnMyTiCloud) {
		put("isArchivedOnMyTiCloud", isArchivedOnMyTiCloud);
	}
}
