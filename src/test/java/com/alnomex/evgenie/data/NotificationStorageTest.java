/*
 * Checks that event notifications round-trip through the local database via DataAccess. It also
 * checks how dismissing, deleting by event and the unread filter change what is read back. The
 * notification helper fills every field and saves at once, so each test varies only type, event
 * id, date and subject. NOW is a fixed epoch-millisecond value, so dates compare exactly.
 */
package com.alnomex.evgenie.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.model.EvEventNotification;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationStorageTest {

    private static final long NOW = 1900000000000L;

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private static EvEventNotification notification(int type, String eventId, long date, String subject) {
        EvEventNotification notification = new EvEventNotification(date);
        notification.setType(type);
        notification.setEventId(eventId);
        notification.setDate(date);
        // The event start is always one hour (3600000 ms) after the notification date, which the
        // first test reads back as NOW + 3600000.
        notification.setEventStartDate(date + 3600000L);
        notification.setSubject(subject);
        notification.setContent(subject + " content");
        notification.setExtraData("{\"k\":1}");
        DataAccess.saveEventNotification(notification);
        return notification;
    }

    // N3
    @Test
    public void notificationsAreWrittenToAndReadFromTheLocalDatabase() {
        // The second row is a minute newer and comes back first, so the list is ordered newest
        // first.
        notification(1, "EventData@@a", NOW - 60000, "Reminder");
        notification(5, "EventData@@a", NOW, "Update");

        List<EvEventNotification> all = DataAccess.getEventNotifications();
        assertEquals(2, all.size());
        EvEventNotification newest = all.get(0);
        assertEquals(5, newest.getType());
        assertEquals("EventData@@a", newest.getEventId());
        assertEquals(NOW, newest.getDate());
        assertEquals(NOW + 3600000L, newest.getEventStartDate());
        assertEquals("Update", newest.getSubject());
        assertEquals("Update content", newest.getContent());
        assertEquals("{\"k\":1}", newest.getExtraData());
        assertFalse(newest.isHandled());
        assertEquals(2, DataAccess.getEventNotificationCount());

        // Dismissing marks the row handled instead of deleting it. The count drops to 1, the type
        // 5 query with true leaves the handled row out, and with false it still returns it, now
        // flagged handled.
        DataAccess.dismissEventNotification(newest.getId());
        assertEquals(1, DataAccess.getEventNotificationCount());
        assertTrue(DataAccess.getEventNotifications(5, true).isEmpty());
        assertTrue(DataAccess.getEventNotifications(5, false).get(0).isHandled());

        // Deleting by event id removes both rows, handled or not.
        DataAccess.deleteEventNotificationsFor("EventData@@a");
        assertTrue(DataAccess.getEventNotifications().isEmpty());
    }

    // N3: the unread list leaves out alarms, lifecycle reminders and notices without an event
    @Test
    public void unreadListKeepsOnlyUnhandledEventNotificationsOfListedTypes() {
        // Of these five, only the type 9 invitation reaches the unread list. Types 1 and 10 are
        // left out, the type 11 row has an empty event id, and the type 3 conflict is dismissed
        // just below.
        notification(1, "EventData@@a", NOW, "Reminder");
        notification(10, "EventData@@a", NOW, "Milestone");
        notification(11, "", NOW, "Admin notice");
        notification(9, "EventData@@b", NOW - 1, "Invitation");
        notification(3, "EventData@@a", NOW - 2, "Conflict");
        DataAccess.dismissEventNotification(DataAccess.getEventNotifications(3, false).get(0).getId());

        List<EvEventNotification> unread = DataAccess.getActiveEventNotifications();
        assertEquals(1, unread.size());
        assertEquals("Invitation", unread.get(0).getSubject());
    }
}
