package com.alnomex.evgenie.data;

import com.alnomex.evgenie.model.DocumentData;
import com.alnomex.evgenie.model.DocumentPushChangeState;
import com.alnomex.evgenie.model.EvEventNotification;
import com.alnomex.evgenie.model.EventDeviceData;
import com.alnomex.evgenie.model.EvgenieDownloadCapture;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseFacade {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseFacade.class);
    
    private static EvgenieDatabase delegate = null;
    
    static {
        if(delegate == null) {
            try {
                /* The implementation is looked up by name. */
                Class<?> clazz = Class.forName("com.alnomex.evgenie.data.EvgenieDictionaryOpenHelper");
                Method m = clazz.getDeclaredMethod("getInstance");
                // getInstance must be static, since it is invoked with a null target.
                delegate = (EvgenieDatabase)m.invoke(null);
            }
            catch(Exception ex) {
                // Any lookup or invocation failure is only logged, and every method then falls
                // back to its default.
                logger.error(ex.getMessage(), ex);
            }
        }
    }
    
    /**
     * All methods are static, so no instance is needed.
     */
    private DatabaseFacade() {
        /* Purposely left blank */
    }
    
    /**
     * Remove all devices assigned to the event with eventId.
     * 
     * @param eventId
     */
    public static void clearDevicesForEvent(String eventId) {
        // With no delegate every write is silently skipped.
        if(delegate != null) {
            delegate.clearDevicesForEvent(eventId);
        }
    }

    /**
     * Get all notifications.
     * 
     * @return List of EvEventNotification's
     */
    public static List<EvEventNotification> getNotifications() {
        // Without a delegate list queries return a new empty list rather than null.
        return delegate == null ? 
            new ArrayList<EvEventNotification>() :
            delegate.getNotifications();
    }

    /**
     * Get notifications with the distribution list code.
     * 
     * @param code
     * @param clientList
     */
    public static List<EvEventNotification> getNotificationsByCode(int code, boolean clientList) {
        return delegate == null ? 
            new ArrayList<EvEventNotification>() :
            delegate.getNotificationsByCode(code, clientList)
        ;
    }

    /**
     * Retrieve the notifications matching the given ids.
     * 
     * @param beaconIds
     * @param clientNotification
     */
    public static List<EvEventNotification> getNotificationsByIds(String[] beaconIds, boolean clientNotification) {
        return delegate == null ? 
            new ArrayList<EvEventNotification>() :
            delegate.getNotificationsByIds(beaconIds, clientNotification);
    }

    /**
     * Stores a notification.
     * 
     * @param notification 
     */
    public static void saveNotification(EvEventNotification notification) {
        if(delegate != null) {
            delegate.saveNotification(notification);
        }
    }
    
    /**
     * Removes a notification identified by id.
     * 
     * @param id 
     */
    public static void removeNotification(long id) {
        if(delegate != null) {
            delegate.removeNotification(id);
        }
    }

    /**
     * Set notification as sent.
     * 
     * @param id 
     */
    public static void markNotificationSent(long id) {
        if(delegate != null) {
            delegate.markNotificationSent(id);
        }
    }
    
    /**
     * Count the number of stored notifications.
     */
    public static int countNotifications() {
        // Without a delegate the count is zero.
        return delegate == null ?
            0 :
            delegate.countNotifications();
    }

    /**
     * Get a list of event notifications targeted for a specific
     * device ID.
     * 
     * @param deviceId
     */
	public static List<EvEventNotification> getNotificationsForDevice(String deviceId) {
        return delegate == null ? 
            new ArrayList<EvEventNotification>() :
            delegate.getNotificationsForDevice(deviceId)
        ;
	}

    /**
     * Stores a document push change.
     * 
     * @param docPush
     */
    public static void saveDocumentPushChange(DocumentPushChangeState docPush) {
        if(delegate != null) {
            delegate.saveDocumentPushChange(docPush);
        }
    }
    
    /**
     * Clears all stored notifications.
     */
    public static void clearNotifications() {
        if(delegate != null) {
            delegate.clearNotifications();
        }
    }

    /**
     * Get a list of document push changes related to a particular
     * event.
     * 
     * @param eventId
     */
    public static List<DocumentPushChangeState> getDocumentPushChanges(String eventId) {
        return delegate == null ? 
            new ArrayList<DocumentPushChangeState>() :
            delegate.getDocumentPushChanges(eventId)
        ;
    }

    /**
     * Get a list of all document push changes matching the given states.
     * 
     * @param states
     */
    public static List<DocumentPushChangeState> getDocumentPushChangesByState(
        List<DocumentPushChangeState.ENUM_CHANGE_STATE> states)
    {
        return delegate == null ? 
            new ArrayList<DocumentPushChangeState>() :
            delegate.getDocumentPushChangesByState(states)
        ;
    }
    
    /**
     * Delete all document push changes related to a particular event.
     * 
     * @param eventId
     */
    public static void removeDocumentPushChanges(String eventId) {
        if(delegate != null) {
            delegate.removeDocumentPushChanges(eventId);
        }
    }
    
    /**
     * Stores a download capture.
     * 
     * @param capture
     */
    public static void saveDownloadCapture(EvgenieDownloadCapture capture) {
        if(delegate != null) {
            delegate.saveDownloadCapture(capture);
        }
    }

    /**
     * Retrieves a single download capture given its ID.
     * 
     * @param id
     */
    public static EvgenieDownloadCapture getDownloadCapture(long id) {
        // Unlike the list queries, single lookups return null without a delegate.
        return delegate == null ? 
            null :
            delegate.getDownloadCapture(id);
    }
    
    /**
     * Deletes a single download capture given its ID.
     * 
     * @param id
     */
    public static void deleteDownloadCapture(long id) {
        if(delegate != null) {
            delegate.deleteDownloadCapture(id);
        }
    }
    
	public static EventDeviceData getEventDevice(String deviceId) {
        return delegate == null ? 
            null :
            delegate.getEventDevice(deviceId);
	}

	public static void saveEventDevice(EventDeviceData data) {
        if(delegate != null) {
            delegate.saveEventDevice(data);
        }
	}

	public static void updateEventDevice(EventDeviceData data) {
        if(delegate != null) {
            delegate.updateEventDevice(data);
        }
	}

	public static void deleteEventDevice(EventDeviceData data) {
        if(delegate != null) {
            delegate.deleteEventDevice(data);
        }
	}

	public static DocumentData getDocument(String documentId) {
        return delegate == null ? 
            null :
            delegate.getDocument(documentId);
	}

	public static void deleteDocument(String documentId) {
        if(delegate != null) {
            delegate.deleteDocument(documentId);
        }
	}

	public static void saveDocument(DocumentData document) {
        if(delegate != null) {
            delegate.saveDocument(document);
        }
	}

	public static void updateDocument(DocumentData document) {
        if(delegate != null) {
            delegate.updateDocument(document);
        }
	}

    /**
     * Remove all notifications that have a particular code.
     * 
     * @param code 
     */
    public static void clearByCode(int code) {
        if(delegate != null) {
            delegate.clearByCode(code);
        }
    }

    /**
     * Find out if any notifications match a particular code.
     * 
     * @param code
     */
	public static boolean hasNotificationCode(int code) {
        // Without a delegate no notification code is reported as present.
        return delegate == null ? 
            false :
            delegate.hasNotificationCode(code);
	}

    /**
     * Get all notifications for a specific event.
     * 
     * @param eventId
     */
	public static List<EvEventNotification> getNotificationsForEvent(String eventId) {
        return delegate == null ? 
            new ArrayList<EvEventNotification>() :
            delegate.getNotificationsForEvent(eventId)
        ;
	}

    /**
     * Get all pending notifications.
     */
    public static List<EvEventNotification> getPendingNotifications() {
        return delegate == null ? 
            new ArrayList<EvEventNotification>() :
            delegate.getPendingNotifications()
        ;
    }

	public static List<EvEventNotification> getNotificationsForCategory(String categoryKey) {
        return delegate == null ? 
            new ArrayList<EvEventNotification>() :
            delegate.getNotificationsForCategory(categoryKey)
        ;
	}

    /**
     * Retrieve all unread notifications.
     */
	public static List<EvEventNotification> getUnreadNotifications() {
        return delegate == null ? 
            new ArrayList<EvEventNotification>() :
            delegate.getUnreadNotifications()
        ;
	}

	public static int countNotificationsForEvent(String eventId) {
        return delegate == null ? 
            0 :
            delegate.countNotificationsForEvent(eventId)
        ;
	}

    /**
     * Remove all notifications associated with an event identified by eventId.
     * 
     * @param eventId 
     */
	public static void removeNotificationsByEvent(String eventId) {
        if(delegate != null) {
            delegate.removeNotificationsByEvent(eventId);
        }
	}
}
