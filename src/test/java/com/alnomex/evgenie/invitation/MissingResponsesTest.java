/*
 * Checks the Missing responses list. Events whose invitation to the account's own entry is
 * answered NO_RESPONSE or MAYBE must appear, while PRESENT, NO_PARTICIPATION and uninvited events
 * must not. The second test reaches the same list through EventListActivity's button, which opens
 * WrappedFragmentsActivity, and then opens an event from a row. store() saves events through
 * EventNativeController, invited() adds an invitation for the account's entry, and waitForList()
 * polls until the adapter appears.
 */
package com.alnomex.evgenie.invitation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.WrappedFragmentsActivity;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.listView.EventListActivity;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MissingResponsesTest {

    @Before
    public void setUp() {
        // what StartActivity does on the first run: without the configuration events are hidden
        new ConfigStore().insertInitialConfig();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    // C7
    @Test
    public void missingResponsesListsTheInvitationsNotYetAnsweredOrAnsweredMaybe() throws Exception {
        // Five events on consecutive days, each with one response. Only the first two qualify, and
        // Own event has no invitation at all.
        invited("Board meeting", 1, EnumInvitationResponse.NO_RESPONSE);
        invited("Barbecue", 2, EnumInvitationResponse.MAYBE);
        invited("Concert", 3, EnumInvitationResponse.PRESENT);
        invited("Match", 4, EnumInvitationResponse.NO_PARTICIPATION);
        store("Own event", 5);

        // the drawer's Missing responses item
        MissingResponsesActivity activity = Robolectric.buildActivity(MissingResponsesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MissingResponsesActivity.class)).setup().get();
        ListView list = waitForList(activity);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convert view makes the adapter build a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.event_title)).getText().toString());
        }
        // Natural order puts Barbecue before Board meeting, since "a" sorts before "o" at the
        // second letter.
        titles.sort(null);
        assertEquals(List.of("Barbecue", "Board meeting"), titles);
    }

    // the event list's Missing responses button opens the same list, and a row opens its event
    @Test
    public void listButtonOpensThePendingListWhoseRowOpensTheEvent() throws Exception {
        invited("Board meeting", 1, EnumInvitationResponse.NO_RESPONSE);
        // EventListActivity.start needs a host activity, and the intent it records then builds the
        // real list screen.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EventListActivity.start(host);
        EventListActivity events = Robolectric.buildActivity(EventListActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        events.findViewById(R.id.events_fragment_button_missing_responses).performClick();
        // The button's intent opens WrappedFragmentsActivity, where the list is found under the
        // same visitListView id.
        WrappedFragmentsActivity activity = Robolectric.buildActivity(WrappedFragmentsActivity.class,
                shadowOf(events).getNextStartedActivity()).setup().get();

        ListView list = waitForList(activity);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the row must start the event's detail screen.
        list.getAdapter().getView(0, null, list).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(EventDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Polls up to 100 times, sleeping 50 ms and idling the looper for 10 ms each round. It returns
     * the list whether or not the adapter was set.
     */
    private static ListView waitForList(android.app.Activity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.visitListView);
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        return list;
    }

    /**
     * Offsets the start by the given number of days from now, so each stored event falls on its
     * own day.
     */
    private static EvEvent store(String title, int days) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, days);
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, start.getTime());
        event.setTitle(title);
        EventNativeController.getInstance().createOrUpdateEvent(RuntimeEnvironment.getApplication(), null, event);
        return event;
    }

    /**
     * The account's own address book entry, made an invitee, receives the invitation with the
     * given response.
     */
    private static void invited(String title, int days, EnumInvitationResponse response) {
        AddressBookPersonEntry me = AccountFacade.createAddressBookEntry();
        me.setParticipantRole(EvEventRole.createInviteeRole());
        EventInvitations.addInvitation(store(title, days), me, response);
    }
}
