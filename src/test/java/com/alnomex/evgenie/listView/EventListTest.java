/*
 * Robolectric tests of the event list screen (EventsMaterialFragment inside EventListActivity) and
 * its search panel. Events are stored with a location through EventNativeController, and the list
 * is opened the way the app launches it. Searches by address with a radius, by date range, by
 * nature and by participant then narrow the results. Address suggestions come from a local stub
 * server whose base URL is written to the default preferences before each test. The stub must
 * therefore be started in setUp before any screen opens, and it is stopped in tearDown. Each
 * search is checked through the "N results found (i/N)" text and the rows: filtered-out events
 * keep their rows but show an empty title.
 */
package com.alnomex.evgenie.listView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.edition.SelectParticipantsActivity;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.stubs.GoogleServicesStub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EventListTest {

    /**
     * JUnit creates a new instance for each test, so each test gets a fresh stub.
     */
    private final GoogleServicesStub google = new GoogleServicesStub();

    @Before
    public void setUp() throws Exception {
        // what StartActivity does on the first run: without the configuration events are hidden
        new ConfigStore().insertInitialConfig();
        google.start();
        // commit() writes synchronously, so the URL is stored before the list screen reads its
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_pref_google_services_url", google.getBaseUrl()).commit();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        // Stopped after the reset, so the server is released even though the next test starts
        // another one.
        google.stop();
    }

    // C6
    @Test
    public void eventsListedByDayAndSearchedByAddressWithinTheRadius() throws Exception {
        // Arguments are longitude, then latitude. Dentist is today at 09:00, Lunch is about 4 km
        // away tomorrow at 12:00, and Congress is far away tomorrow at 15:00.
        store("Dentist", dayAt(0, 9), 2.3522, 48.8566);
        store("Lunch", dayAt(1, 12), 2.2950, 48.8584);
        store("Congress", dayAt(1, 15), 4.8357, 45.7640);
        EventsMaterialFragment list = openList();

        // One header row per day, followed by that day's events in time order.
        assertEquals(List.of("day", "Dentist", "day", "Lunch", "Congress"), rows(list));

        View root = list.getView();
        root.findViewById(R.id.events_fragment_button_search).performClick();
        AutoCompleteTextView address = root.findViewById(R.id.events_fragment_search_content_location_data);
        // The query puts latitude first, matching Dentist's coordinates.
        address.setText("48.8566, 2.3522");
        // Suggestions arrive asynchronously from the stub; the test waits until at least one is in
        // the adapter.
        waitFor(() -> address.getAdapter().getCount() > 0);
        // Calls the listener directly, as a tap on the first suggestion would.
        address.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The radius field appears only once an address has been chosen.
        assertEquals(View.VISIBLE, root.findViewById(R.id.events_fragment_search_content_location_radius).getVisibility());
        root.findViewById(R.id.events_fragment_search_go).performClick();
        idle();

        TextView resultText = root.findViewById(R.id.events_fragment_results_text);
        // With the default radius, Dentist and Lunch match and Congress does not.
        assertEquals("2 results found (1/2)", resultText.getText().toString());
        // The Congress row stays in place but shows no title.
        assertEquals(List.of("day", "Dentist", "day", "Lunch", ""), rows(list));
        // Next and previous step through the matches, and the counter follows: 1/2, then 2/2, then
        // 1/2.
        root.findViewById(R.id.events_fragment_results_next).performClick();
        assertEquals("2 results found (2/2)", resultText.getText().toString());
        root.findViewById(R.id.events_fragment_results_previous).performClick();
        assertEquals("2 results found (1/2)", resultText.getText().toString());
    }

    // a smaller radius leaves out the event 4 km away
    @Test
    public void theChosenRadiusBoundsTheAddressSearch() throws Exception {
        store("Dentist", dayAt(0, 9), 2.3522, 48.8566);
        store("Lunch", dayAt(1, 12), 2.2950, 48.8584);
        View root = openList().getView();

        root.findViewById(R.id.events_fragment_button_search).performClick();
        AutoCompleteTextView address = root.findViewById(R.id.events_fragment_search_content_location_data);
        address.setText("48.8566, 2.3522");
        waitFor(() -> address.getAdapter().getCount() > 0);
        address.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Opening the radius field shows the list of choices; the first is 1 km.
        root.findViewById(R.id.events_fragment_search_content_location_radius_data).performClick();
        ListView radii = root.findViewById(R.id.tooltip_choice_list);
        radii.performItemClick(radii.getChildAt(0), 0, 0);
        assertEquals("1 km", ((TextView) root.findViewById(R.id.events_fragment_search_content_location_radius_data)).getText().toString());
        root.findViewById(R.id.events_fragment_search_go).performClick();

        // At 1 km only Dentist, at the searched point, still matches.
        assertEquals("1 result found (1/1)", ((TextView) root.findViewById(R.id.events_fragment_results_text)).getText().toString());
    }

    // the date range keeps the events of its last day; a nature left unticked and a participant each narrow the results
    @Test
    public void datesNaturesAndParticipantsEachNarrowTheSearch() throws Exception {
        EvEvent dentist = store("Dentist", dayAt(1, 9), 2.3522, 48.8566);
        // The meeting is a planned event with one invitee, so the participant search can find it.
        EvEvent meeting = EvEventFactory.createNewEvent(EvEvent.NATURE_PLANNED, dayAt(2, 18));
        meeting.setTitle("Meeting");
        AddressBookPersonEntry ann = new AddressBookPersonEntry();
        ann.setEmail("ann@mail.example");
        ann.setParticipantRole(EvEventRole.createInviteeRole());
        meeting.getInvitees().add(ann);
        // Stored the same way store does, through the controller with a null second argument.
        EventNativeController.getInstance().createOrUpdateEvent(RuntimeEnvironment.getApplication(), null, meeting);
        // Congress, on day 3, lies outside the date range searched below.
        store("Congress", dayAt(3, 8), 4.8357, 45.7640);
        EventsMaterialFragment list = openList();
        View root = list.getView();
        TextView resultText = root.findViewById(R.id.events_fragment_results_text);

        root.findViewById(R.id.events_fragment_button_search).performClick();
        // From day 1 at 00:00 to day 2 at 00:00: the Meeting at 18:00 on day 2 still counts and
        // Congress on day 3 does not, which gives 2 results.
        pickDate(root, R.id.events_fragment_search_content_date_data_from, dayAt(1, 0));
        pickDate(root, R.id.events_fragment_search_content_date_data_to, dayAt(2, 0));
        root.findViewById(R.id.events_fragment_search_go).performClick();
        assertEquals("2 results found (1/2)", resultText.getText().toString());

        root.findViewById(R.id.events_fragment_button_search).performClick();
        root.findViewById(R.id.events_fragment_search_content_nature).performClick();
        ListView natures = root.findViewById(R.id.events_fragment_search_nature_list);
        // Taps each entry equal to the meeting's nature, which unticks it, so only Dentist is
        // left.
        for (int i = 0; i < natures.getCount(); i++) {
            if (natures.getItemAtPosition(i).equals(meeting.getNature())) {
                natures.performItemClick(natures.getChildAt(i), i, i);
            }
        }
        root.findViewById(R.id.events_fragment_search_nature_ok).performClick();
        root.findViewById(R.id.events_fragment_search_go).performClick();
        assertEquals("1 result found (1/1)", resultText.getText().toString());
        // There are three day headers, one for each stored day; only Dentist keeps its title.
        assertEquals(List.of("day", "Dentist", "day", "", "day", ""), rows(list));

        // Cancel drops the earlier filters: in the participant search the Meeting, hidden by
        // nature before, is shown again.
        root.findViewById(R.id.events_fragment_search_cancel).performClick();
        root.findViewById(R.id.events_fragment_button_search).performClick();
        root.findViewById(R.id.events_fragment_search_content_participant_data).performClick();
        // The participant field starts SelectParticipantsActivity for a result.
        Intent pick = shadowOf(list.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(SelectParticipantsActivity.class.getName(), pick.getComponent().getClassName());
        ArrayList<AddressBookPersonEntry> chosen = new ArrayList<>(List.of(ann));
        // Delivers the result as if the invitee had been picked; the list is an ArrayList so that
        // it can travel as a Serializable extra.
        shadowOf(list.getActivity()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("com.alnomex.evgenie.EXTRA_PARTICIPANT_LIST", chosen));
        root.findViewById(R.id.events_fragment_search_go).performClick();
        assertEquals(List.of("day", "", "day", "Meeting", "day", ""), rows(list));
    }

    /**
     * Opens the given date field's DatePickerDialog, sets the day (months from 0 in both APIs) and
     * confirms it.
     */
    private static void pickDate(View root, int field, Date day) {
        root.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static EvEvent store(String title, Date start, double longitude, double latitude) {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, start);
        event.setTitle(title);
        // The place is named after the event title and is given as longitude, then latitude, like
        // store's parameters.
        event.setLocation(EvgenieUserLocation.create(title + " place", longitude, latitude));
        EventNativeController.getInstance().createOrUpdateEvent(RuntimeEnvironment.getApplication(), null, event);
        return event;
    }

    /** EventListActivity as the app opens it. */
    private static EventsMaterialFragment openList() throws Exception {
        // A host activity is started only so that EventListActivity.start can produce the intent
        // the app really uses.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EventListActivity.start(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        EventListActivity activity = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
        EventsMaterialFragment fragment = null;
        // Keeps the last EventsMaterialFragment among the activity's fragments, or null if there
        // is none.
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof EventsMaterialFragment) {
                fragment = (EventsMaterialFragment) f;
            }
        }
        assertNotNull(fragment);
        // The lambda needs an effectively final variable, and fragment is reassigned in the loop.
        EventsMaterialFragment shown = fragment;
        // The day rows load asynchronously; the list is returned only once it has rows.
        waitFor(() -> shown.dayAdapter.getCount() > 0);
        return fragment;
    }

    /** What each row shows: "day" for a day header, else the event title (empty when filtered out). */
    private static List<String> rows(EventsMaterialFragment list) {
        ListView view = list.dayListView;
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            View row = view.getAdapter().getView(i, null, view);
            // View type 1 marks a day header row.
            shown.add(view.getAdapter().getItemViewType(i) == 1 ? "day"
                    : ((TextView) row.findViewById(R.id.event_title)).getText().toString());
        }
        return shown;
    }

    /**
     * Today in local time, moved by the given number of days, at the given hour exactly: dayAt(1,
     * 12) is tomorrow at 12:00:00.000.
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

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Up to 100 rounds of a 50 ms sleep, so background threads such as the stub's replies can
     * progress, followed by 10 ms of looper time so their posted results run. That is about 5 s in
     * all before the assert fails.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertEquals(true, condition.getAsBoolean());
    }
}
