/*
 * Tests the news dashboard, shown as a tab of `MainViewMaterialActivity` and as the page
 * `NewsActivity.start` opens. `setUp` writes the first-run configuration and marks the coach marks
 * as seen, so the main screen opens straight onto its content. The tests store events through
 * `EventNativeController` and notifications through `DataAccess`. The tile layout order and start
 * view are set in shared preferences before the screen is built. The dashboard loads in the
 * background, so `waitFor` sleeps and idles the main looper until an expected tile text appears.
 * Only then does the test read tiles, click them and check the intents and calendar state they
 * produce.
 */
package com.alnomex.evgenie.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.mainView.MainViewMaterialActivity;
import com.alnomex.evgenie.WrappedFragmentsActivity;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventNotification;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvEventNotificationFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NewsDashboardTest {

    /**
     * These are the app's default preferences. `setUp` and the first test write to them before any
     * activity is built, so the screens read those values.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        // what StartActivity does on the first run: without the configuration events are hidden
        new ConfigStore().insertInitialConfig();
        // the one-time coach marks were seen
        prefs.edit().putBoolean("key_pref_permissions_showcase_showed", true)
                .putBoolean("key_pref_main_showcase_showed", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Resets the stored data after each test, so events and notifications do not carry over.
        TestSupport.reset();
    }

    // N1
    @Test
    public void newsTabShowsTodayTomorrowAndTheTilesInTheSavedOrder() throws Exception {
        // Two events today, at 9:00 and 12:00, and one tomorrow at 15:00. They feed the "today"
        // count, the event list and the "tomorrow" tile.
        EvEvent dentist = store("Dentist", dayAt(0, 9));
        EvEvent lunch = store("Lunch", dayAt(0, 12));
        store("Congress", dayAt(1, 15));
        // Three notifications: an alarm and a lifecycle reminder give the reminder tile its count
        // of 2, and the conflict gives the warnings tile its count of 1.
        DataAccess.saveEventNotification(EvEventNotificationFactory.getVisitAlarmNotification(dentist));
        DataAccess.saveEventNotification(EvEventNotificationFactory.getLifecycleReminderNotification(lunch));
        DataAccess.saveEventNotification(EvEventNotificationFactory.getConflictNotification(lunch.getId()));
        // the user had dragged the reminders to the first tile and the warnings to the last
        prefs.edit().putString("com.alnomex.evgenie.PREF_GRID_ORDER_KEY", "[{\"position\":\"1\",\"name\":\"REMINDER\"},"
                + "{\"position\":\"2\",\"name\":\"CONTRIBUTION\"},{\"position\":\"3\",\"name\":\"INVITATIONS\"},"
                + "{\"position\":\"4\",\"name\":\"UPDATES\"},{\"position\":\"5\",\"name\":\"WARNINGS\"}]")
                .putString("key_pref_start_views", "NEWS=FIRST%LIST%CALENDAR").commit();

        // Nothing is shown until the background load ends. Waiting for the reminder count makes
        // sure the other tiles are filled too.
        MainViewMaterialActivity activity = Robolectric.buildActivity(MainViewMaterialActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainViewMaterialActivity.class)).setup().get();
        View news = newsView(activity);
        waitFor(() -> "2".equals(text(news, R.id.layoutBottomLeft, R.id.countTv)));

        assertEquals("2 events today", text(news, R.id.layoutTopLeft, R.id.subTitleTv));
        assertEquals(2, ((android.view.ViewGroup) news.findViewById(R.id.eventsRecyclerView)).getChildCount());
        assertEquals("One event tomorrow", text(news, R.id.layoutBottomRight, R.id.descriptionTv));
        // The bottom-left tile holds position 1 of the saved order (`REMINDER`), and the
        // right-bottom tile holds position 5 (`WARNINGS`). The saved order is what places them
        // there.
        assertEquals("REMINDERS", text(news, R.id.layoutBottomLeft, R.id.titleTv));
        assertEquals("WARNINGS", text(news, R.id.layoutRightBottom, R.id.titleTv));
        assertEquals("1", text(news, R.id.layoutRightBottom, R.id.countTv));
        assertEquals("0", text(news, R.id.layoutRightMiddle, R.id.countTv));

        // A tile click opens the notification list for that tile's group, passed as the group
        // extra.
        news.findViewById(R.id.layoutBottomLeft).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationDetailListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("REMINDER", list.getStringExtra("com.alnomex.evgenie.EXTRA_NOTIFICATION_GROUP"));

        // The add action on the today tile opens the event editor.
        news.findViewById(R.id.layoutTopLeft).findViewById(R.id.addTv).performClick();
        assertEquals(EventDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Tapping the tomorrow text moves the shared calendar to midnight tomorrow and switches
        // the pager to page 2. Idling lets the switch happen before the check.
        news.findViewById(R.id.layoutBottomRight).findViewById(R.id.descriptionTv).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(dayAt(1, 0), SharedCalendar.getInstance().getDate());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.mainViewPager)).getCurrentItem());
    }

    // the invitations tile counts the invitations still unanswered (or answered maybe); an answered one's notice is dismissed
    @Test
    public void invitationsTileCountsTheInvitationsAwaitingAnAnswer() throws Exception {
        // No answer and maybe both count as awaiting, and present does not. So of these three, the
        // tile shows 2.
        invited("Board meeting", EnumInvitationResponse.NO_RESPONSE);
        invited("Barbecue", EnumInvitationResponse.MAYBE);
        EvEvent concert = invited("Concert", EnumInvitationResponse.PRESENT);
        // Only the concert, which is already answered, gets a received-invitation notification
        // here. The final check expects it to be gone.
        DataAccess.saveEventNotification(EvEventNotificationFactory.getVisitInvitationReceivedNotification(
                EventInvitations.getEventInvitation(concert)));

        // A plain host activity records the intent `NewsActivity.start` sends, and the wrapper
        // activity is then built from that intent.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NewsActivity.start(host);
        WrappedFragmentsActivity activity = Robolectric.buildActivity(WrappedFragmentsActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The root view lets the tiles be searched across the whole hierarchy.
        View news = activity.findViewById(R.id.layoutRightTop).getRootView();
        waitFor(() -> "INVITATIONS".equals(text(news, R.id.layoutRightTop, R.id.titleTv))
                && "2".equals(text(news, R.id.layoutRightTop, R.id.countTv)));

        List<String> unhandled = new ArrayList<>();
        // The notifications left belong to the two unanswered events, and the concert's notice is
        // not among them.
        for (EvEventNotification notification : DataAccess.getEventNotifications(9, true)) {
            unhandled.add(EventController2.findEvent(notification.getEventId()).getTitle());
        }
        unhandled.sort(null);
        assertEquals(List.of("Barbecue", "Board meeting"), unhandled);
    }

    private static EvEvent invited(String title, EnumInvitationResponse response) {
        EvEvent event = store(title, dayAt(3, 10));
        // The current account's entry, given the invitee role, is added to the event with the
        // chosen response.
        AddressBookPersonEntry me = AccountFacade.createAddressBookEntry();
        me.setParticipantRole(EvEventRole.createInviteeRole());
        EventInvitations.addInvitation(event, me, response);
        return event;
    }

    /**
     * The news tab is the view of the `NotificationMaterialFragment` among the activity's
     * fragments. If none is attached, the test fails.
     */
    private static View newsView(MainViewMaterialActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NotificationMaterialFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no news tab");
    }

    private static String text(View root, int tile, int id) {
        return ((TextView) root.findViewById(tile).findViewById(id)).getText().toString();
    }

    private static EvEvent store(String title, Date start) {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, start);
        event.setTitle(title);
        // Events go through `EventNativeController`, not straight into the store, so they are
        // saved the way the app itself creates them.
        EventNativeController.getInstance().createOrUpdateEvent(RuntimeEnvironment.getApplication(), null, event);
        return event;
    }

    /**
     * Today shifted by `days`, at `hour`:00:00.000. For example, `dayAt(1, 0)` is midnight at the
     * start of tomorrow. Zeroing the smaller fields lets that date equal the calendar's date
     * exactly.
     */
    private static Date dayAt(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Up to 200 rounds of a 20 ms sleep, which lets background work move on, plus a 10 ms idle of
     * the main looper, which delivers its results. The final assert fails the test if the
     * condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }
}
