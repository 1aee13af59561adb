/*
 * Answers sync questions from local data. It asks DataAccess for documents whose push state is
 * CHANGED, either to tell whether changes are waiting to be pushed or to find which events they
 * belong to. It checks NotificationRepository for stored notifications. It publishes event device
 * data by writing it and then notifying DatabaseManager with a pull event. All work is static, and
 * the lazily created instance holds no state.
 */
package com.alnomex.evgenie.sync;

import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.DocumentPullEvent;
import com.alnomex.evgenie.model.DocumentPushChangeState;
import com.alnomex.evgenie.model.DocumentPushChangeState.ENUM_CHANGE_STATE;
import com.alnomex.evgenie.model.EvEventNotification;
import com.alnomex.evgenie.model.EventDeviceData;
import com.alnomex.evgenie.notification.NotificationRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeTracker {
    private static final Logger log = LoggerFactory.getLogger(ChangeTracker.class);
    private static ChangeTracker instance;

    private ChangeTracker() {

    }

    /**
     * Get or lazy instantiate instance.
     *
     * @return The ChangeTracker instance.
     */
    public static ChangeTracker getInstance() {
        if (null == instance) {
            instance = new ChangeTracker();
            return instance;
        }
        return instance;
    }

    public static boolean hasPendingChanges() {
        List<ENUM_CHANGE_STATE> changeStates = new ArrayList<ENUM_CHANGE_STATE>();
        changeStates.add(ENUM_CHANGE_STATE.CHANGED);
        // Only CHANGED is requested, so documents in any other push state do not count as pending.
        List<DocumentPushChangeState> states = queryChangedStates(changeStates);
        return states.size() > 0;
    }

    private static List<DocumentPushChangeState> queryChangedStates(final List<ENUM_CHANGE_STATE> changeStates) {
        List<DocumentPushChangeState> states;
        DataAccess da = DataAccess.getInstance();
        states = da.getDocumentPushChanges(changeStates);
        return states;
    }

    public static Map<String, String> getChangedEventIds() {
        List<ENUM_CHANGE_STATE> changeStates = new ArrayList<ENUM_CHANGE_STATE>();
        changeStates.add(ENUM_CHANGE_STATE.CHANGED);
        List<DocumentPushChangeState> eventIds = queryChangedStates(changeStates);
        // Key and value are both the event id, so several changed documents of one event collapse
        // to one entry: three documents of event A give {A=A}.
        Map<String, String> returnMap = new HashMap<String, String>();
        for (DocumentPushChangeState eventId : eventIds) {
            // Documents with a null or empty event id are skipped.
            if (!(null == eventId.getEventId()) && !"".equals(eventId.getEventId())) {
                returnMap.put(eventId.getEventId(), eventId.getEventId());
            }
        }
        return returnMap;
    }

    public static boolean hasPendingNotifications() {
        List<EvEventNotification> notifications = NotificationRepository.getStoredNotifications();
        // A null list counts as no pending notifications.
        return null != notifications && notifications.size() != 0;
    }

    public static void publishEventData(EventDeviceData event) {
        DataAccess.getInstance()
                .updateEventDeviceData(event);
        // The event id fills both id arguments of the pull event, with "EventData" as its type;
        // the data is updated before this notification is sent.
        DocumentPullEvent pullEvent = new DocumentPullEvent(event.getEventId(), event.getEventId(), "EventData");
        DatabaseManager.getInstance().notifyChanged(pullEvent);
    }
}
