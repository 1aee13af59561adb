/*
 * Storage operations behind DatabaseFacade for notifications, document push changes, download
 * captures, event devices and documents. The facade finds its implementation by reflection at
 * class load and forwards each static call to it; if none was loaded, the facade's methods return
 * empty lists, null, 0 or false instead of calling here.
 */
package com.alnomex.evgenie.data;

import com.alnomex.evgenie.model.DocumentData;
import com.alnomex.evgenie.model.DocumentPushChangeState;
import com.alnomex.evgenie.model.EvEventNotification;
import com.alnomex.evgenie.model.EventDeviceData;
import com.alnomex.evgenie.model.EvgenieDownloadCapture;

import java.util.List;

public interface EvgenieDatabase {

	List<EvEventNotification> getNotifications();
	/**
	 * DatabaseFacade passes its clientList flag as toServer.
	 */
	List<EvEventNotification> getNotificationsByCode(int distCode, boolean toServer);
	List<DocumentPushChangeState> getDocumentPushChangesByState(List<DocumentPushChangeState.ENUM_CHANGE_STATE> states);
	/**
	 * DatabaseFacade passes beaconIds as categories and its clientNotification flag as toServer.
	 */
	List<EvEventNotification> getNotificationsByIds(String[] categories, boolean toServer);
	void clearByCode(int code);
	void removeNotification(long id);
	void saveDocument(DocumentData document);
	void saveDocumentPushChange(DocumentPushChangeState docPush);
	void saveNotification(EvEventNotification notification);
	void saveEventDevice(EventDeviceData device);
	void saveDownloadCapture(EvgenieDownloadCapture capture);
	void removeNotificationsByEvent(String eventId);
	int countNotifications();
	void markNotificationSent(long notificationId);
	void updateDocument(DocumentData document);
	void updateEventDevice(EventDeviceData device);
	List<EvEventNotification> getNotificationsForEvent(String eventId);
	boolean hasNotificationCode(int code);
	List<EvEventNotification> getPendingNotifications();
	/**
	 * DatabaseFacade returns null in place of this call when no implementation is loaded.
	 */
	EvgenieDownloadCapture getDownloadCapture(long captureId);
	List<EvEventNotification> getNotificationsForCategory(String categoryKey);
	void deleteEventDevice(EventDeviceData device);
	/**
	 * DatabaseFacade returns 0 in place of this call when no implementation is loaded.
	 */
	int countNotificationsForEvent(String eventId);
	void deleteDownloadCapture(long downloadId);
	List<EvEventNotification> getUnreadNotifications();
	List<EvEventNotification> getNotificationsForDevice(String deviceId);
	void clearNotifications();
	List<DocumentPushChangeState> getDocumentPushChanges(String eventId);
	void removeDocumentPushChanges(String eventId);
	EventDeviceData getEventDevice(String deviceId);
	/**
	 * Removes every device assigned to the event with eventId.
	 */
	void clearDevicesForEvent(String eventId);
	DocumentData getDocument(String documentId);
	void deleteDocument(String documentId);
}
