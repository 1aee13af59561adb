/*
 * Robolectric tests that drive MapNavigationActivity against a local GoogleServicesStub, whose
 * base URL is stored in the default preferences under "key_pref_google_services_url". Each test
 * saves events through DataAccess on days counted from the shared calendar and opens the activity.
 * It then idles the main looper until the fragment's optimalRouteTask finishes and checks the day
 * cards, clustered markers, drawn polylines, the leg list and the optimal-route panel. setUp must
 * run before the activity reads preferences or the event configuration, and tearDown resets the
 * support state and stops the stub. The tests read fragment fields such as timeBetweenVisits
 * directly and read the map's polylines by reflection.
 */
package com.alnomex.evgenie.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventLifeCache;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.stubs.GoogleServicesStub;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapNavigationTest {
    /**
     * A new stub per test: started in setUp and stopped in tearDown.
     */
    private GoogleServicesStub google;
    /**
     * activity and fragment stay null until openMap, so every helper that reads them must be
     * called after it.
     */
    private MapNavigationActivity activity;
    private MapNavigationViewFragment fragment;

    @Before
    public void setUp() throws Exception {
        // The stub is started before its base URL is read into the preference on the next line.
        google = new GoogleServicesStub();
        google.start();
        // commit() writes synchronously, so the URL is in place before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_pref_google_services_url", google.getBaseUrl()).commit();
        // Fixes "today" for the whole test, so day() counts offsets from this moment.
        SharedCalendar.getInstance().setTime(new Date());
        firstRun();
    }

    /** The app's state after its first run, as StartActivity leaves it. */
    static void firstRun() throws Exception {
        // without the initial event configuration events are hidden
        new ConfigStore().insertInitialConfig();
        // EventLifeCache keeps the lives it first read for the whole test process: let it read them again
        Field lives = EventLifeCache.class.getDeclaredField("config");
        lives.setAccessible(true);
        // The field is static, so the receiver passed to set is null.
        lives.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        google.stop();
    }

    /**
     * Takes the shared calendar's time, moves it by offset days and sets only the hour; minutes,
     * seconds and milliseconds stay as they were. For example, at 15:42 today, day(1, 9) is 09:42
     * tomorrow. Two calls with the same arguments give equal dates while the shared calendar is
     * unchanged, which the reschedule assertions rely on.
     */
    private static Date day(int offset, int hour) {
        Calendar c = Calendar.getInstance();
        c.setTime(SharedCalendar.getInstance().getDate());
        c.add(Calendar.DAY_OF_YEAR, offset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        return c.getTime();
    }

    /**
     * Creates a simple-nature event whose place carries the title as its name, and saves it so
     * that the next openMap or reloadContent finds it.
     */
    private static EvEvent event(String title, Date start, double lat, double lng) {
        EvEvent e = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, start);
        e.setTitle(title);
        EvgenieUserLocation place = EvgenieUserLocation.create();
        place.setName(title);
        place.setLatitude(lat);
        place.setLongitude(lng);
        e.setLocation(place);
        DataAccess.saveEvent(e);
        return e;
    }

    /**
     * Polls up to 250 times, idling the main looper and then sleeping 20 ms, about five seconds in
     * all, because AsyncTasks and stub responses need real time. The last idle and check count a
     * result that arrived during the final sleep; a timeout fails with "timed out".
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * setup() takes the activity through create, start and resume; the fragment is found by its
     * tag "mapFragment".
     */
    private void openMap() throws InterruptedException {
        activity = Robolectric.buildActivity(MapNavigationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MapNavigationActivity.class)).setup().get();
        fragment = (MapNavigationViewFragment) activity.getSupportFragmentManager().findFragmentByTag("mapFragment");
        // The null check covers the time before the fragment has started its first route task;
        // waiting for it to finish means the tests see the state after the initial load.
        waitFor(() -> fragment.optimalRouteTask != null && fragment.optimalRouteTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    private void waitForLegs(int legs) throws InterruptedException {
        // Legs are counted as entries in timeBetweenVisits, so n stops give n - 1 legs.
        waitFor(() -> fragment.timeBetweenVisits.size() == legs
                && fragment.optimalRouteTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    /**
     * Each row is built by the adapter itself rather than read from the ListView's children, so
     * rows exist even if the list was never laid out. Row 0 is the header "From > To | Distance |
     * Duration", so leg i is row i + 1.
     */
    private List<String> legRows() {
        ListView legs = activity.findViewById(R.id.listViewRouteLegs);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < legs.getAdapter().getCount(); i++) {
            View row = legs.getAdapter().getView(i, null, legs);
            rows.add(((TextView) row.findViewById(R.id.textViewVisit1)).getText() + " > " + ((TextView) row.findViewById(R.id.textViewVisit2)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.textViewDistance)).getText() + " | " + ((TextView) row.findViewById(R.id.textViewDuration)).getText());
        }
        return rows;
    }

    private int polylines() throws Exception {
        // Reads the private "polylines" list of the map object; M1 expects one line per leg.
        java.lang.reflect.Field lines = fragment.map.getClass().getDeclaredField("polylines");
        lines.setAccessible(true);
        return ((List<?>) lines.get(fragment.map)).size();
    }

    private com.google.android.gms.maps.model.Marker markerAt(double latitude) {
        for (com.google.android.gms.maps.model.Marker marker : fragment.clusterManager.getMarkerCollection().getMarkers()) {
            // Matches on latitude alone within 1e-6 and returns null while the marker is not yet
            // rendered on its own, so callers wait for it.
            if (Math.abs(marker.getPosition().latitude - latitude) < 1e-6) {
                return marker;
            }
        }
        return null;
    }

    // M1
    @Test
    public void mapShowsNextDaysEventsWithRouteLegs() throws Exception {
        String tomorrow = DateFormats.formatMediumDate(day(1, 0));
        event("Louvre", day(1, 9), 48.8606, 2.3376);
        EvEvent tower = event("Tower", day(1, 11), 48.8584, 2.2945);
        event("Opera", day(1, 14), 48.8719, 2.3316);
        openMap();
        // The map opens on today, which has no events here, so there are no cards yet.
        assertEquals(0, fragment.visitsLayout.getChildCount());

        // buttonNext moves to tomorrow; three stops give two legs.
        activity.findViewById(R.id.buttonNext).performClick();
        waitForLegs(2);
        assertEquals(tomorrow, ((TextView) activity.findViewById(R.id.textViewDate)).getText().toString());
        assertEquals(3, fragment.visitsLayout.getChildCount());
        List<String> titles = new ArrayList<>();
        for (MapNavigationViewFragment.ClusterMarker m : fragment.clusterManager.getAlgorithm().getItems()) {
            titles.add(m.getTitle());
        }
        titles.sort(null);
        assertEquals(List.of("Louvre", "Opera", "Tower"), titles);
        // Cluster rendering is asynchronous, so the test waits until some marker or cluster is
        // shown.
        waitFor(() -> fragment.clusterManager.getClusterMarkerCollection().getMarkers().size()
                + fragment.clusterManager.getMarkerCollection().getMarkers().size() > 0);
        assertEquals(2, polylines());
        // a marker's tap flips its event's card
        fragment.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(48.8584, 2.2945), 18));
        // At zoom 18 on the Tower the test waits until it appears as its own marker, which
        // markerAt needs.
        waitFor(() -> markerAt(48.8584) != null);
        assertTrue(fragment.clusterManager.onMarkerClick(markerAt(48.8584)));
        for (int i = 0; i < fragment.visitsLayout.getChildCount(); i++) {
            ViewFlipper card = (ViewFlipper) fragment.visitsLayout.getChildAt(i).findViewById(R.id.flipperVisitDetails);
            // Only the card tagged with the tower's id should show its second child (index 1); all
            // others stay on 0.
            assertEquals(tower.getId().equals(card.getTag(R.string.key_marker_id)) ? 1 : 0, card.getDisplayedChild());
        }

        ((SlidingDrawer) activity.findViewById(R.id.slidingOptimalRoute)).open();
        // The totals are filled after the drawer opens, so the test waits for the distance text.
        waitFor(() -> ((TextView) activity.findViewById(R.id.textViewTotalDistance)).getText().length() > 0);
        assertEquals(List.of("From > To | Distance | Duration", "Louvre > Tower | 3.162 km | 3 min.",
                "Tower > Opera | 3.101 km | 3 min."), legRows());
        // 3.162 km + 3.101 km = 6.263 km.
        assertEquals("6.263 km", ((TextView) activity.findViewById(R.id.textViewTotalDistance)).getText().toString());
        assertEquals("7 min.", ((TextView) activity.findViewById(R.id.textViewTotalDuration)).getText().toString());
    }

    // M1: an event saved without a place made the route build throw, so no leg of the day was drawn
    @Test
    public void eventWithoutAPlaceLeavesTheOtherLegDrawn() throws Exception {
        // Built by hand because event() always gives a place.
        EvEvent nowhere = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, day(0, 9));
        nowhere.setTitle("Nowhere");
        nowhere.setLocation(null);
        DataAccess.saveEvent(nowhere);
        event("Tower", day(0, 11), 48.8584, 2.2945);
        event("Opera", day(0, 14), 48.8719, 2.3316);
        openMap();
        // Only the Tower > Opera leg can be drawn, hence one polyline.
        assertEquals(1, polylines());
    }

    // M2
    @Test
    public void optimalRouteReschedulesTheEvents() throws Exception {
        // All four stops share a latitude; in saved order the longitudes zigzag 2.30, 2.40, 2.32,
        // 2.42, while A, C, B, D runs steadily east.
        EvEvent a = event("A", day(0, 9), 48.85, 2.30);
        EvEvent b = event("B", day(0, 11), 48.85, 2.40);
        EvEvent c = event("C", day(0, 14), 48.85, 2.32);
        EvEvent d = event("D", day(0, 16), 48.85, 2.42);
        openMap();
        waitForLegs(3);

        ((SlidingDrawer) activity.findViewById(R.id.slidingOptimalRoute)).open();
        // The button is looked up and checked inside the loop, since it only becomes usable once
        // the proposal has been computed.
        waitFor(() -> {
            Button optimize = activity.findViewById(R.id.buttonOptimizeRoute);
            return optimize != null && optimize.isEnabled();
        });
        ViewGroup proposal = activity.findViewById(R.id.layoutOptimalRouteContainer);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < proposal.getChildCount(); i++) {
            lines.add(((TextView) proposal.getChildAt(i)).getText().toString());
        }
        // A heading, then each stop tab-indented and numbered in the proposed order.
        assertEquals(List.of(activity.getString(R.string.map__txt_optimal_schedule), "\t1. A", "\t2. C", "\t3. B", "\t4. D"), lines);
        activity.findViewById(R.id.buttonOptimizeRoute).performClick();
        // Optimizing swaps start slots: C takes B's 11:00 and B takes C's 14:00, while A at 9:00
        // and D at 16:00 keep theirs.
        waitFor(() -> EventController2.findEvent(c.getId()).getStart().equals(day(0, 11)));
        assertEquals(day(0, 14), EventController2.findEvent(b.getId()).getStart());
        assertEquals(day(0, 9), EventController2.findEvent(a.getId()).getStart());
        assertEquals(day(0, 16), EventController2.findEvent(d.getId()).getStart());
    }

    /**
     * A click opens the tooltip, idling shows its list, then the item at position is clicked.
     */
    private void chooseInTooltip(View button, int position) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = activity.findViewById(R.id.tooltip_choice_list);
        shadowOf(choices).performItemClick(position);
    }

    private int durationColour(int leg) {
        ListView legs = activity.findViewById(R.id.listViewRouteLegs);
        // leg + 1 skips the header row; the duration background must be a ColorDrawable for the
        // cast to hold.
        View row = legs.getAdapter().getView(leg + 1, null, legs);
        return ((android.graphics.drawable.ColorDrawable) row.findViewById(R.id.textViewDuration).getBackground()).getColor();
    }

    @Test
    public void walkingLegsTakeLongerAndTurnRedWhenLongerThanTheEvent() throws Exception {
        // The stops are 0.09 degrees of latitude apart, and Office starts one hour after Home.
        event("Home", day(0, 9), 48.80, 2.30);
        event("Office", day(0, 10), 48.89, 2.30);
        openMap();
        waitForLegs(1);
        int driving = fragment.timeBetweenVisits.values().iterator().next();
        int distance = fragment.distanceBetweenVisits.values().iterator().next();
        // Driving fits in the hour between the events, so the duration is blue.
        assertEquals(activity.getResources().getColor(R.color.colorDurationBlue), durationColour(0));

        // Position 1 in the mobility tooltip selects walking, as the tag check below confirms.
        chooseInTooltip(activity.findViewById(R.id.viewMobility), 1);
        // Waits for a value different from the driving time, because the old leg stays in the map
        // until the route is recomputed.
        waitFor(() -> fragment.timeBetweenVisits.size() == 1 && fragment.timeBetweenVisits.values().iterator().next() != driving
                && fragment.optimalRouteTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        int walking = fragment.timeBetweenVisits.values().iterator().next();
        assertEquals("walking", activity.findViewById(R.id.viewMobility).getTag());
        // Only the time changes with the mode; the distance stays the same.
        assertEquals(distance, (int) fragment.distanceBetweenVisits.values().iterator().next());
        assertEquals(10.0, walking / (double) driving, 0.05);
        // Walking takes more than 3600 s, longer than the hour between Home and Office, so the leg
        // turns red.
        assertTrue(walking > 3600);
        assertEquals(activity.getResources().getColor(R.color.colorDurationRed), durationColour(0));
    }

    @Test
    public void phoneOrWebinarEventGetsACardButNoStop() throws Exception {
        event("Louvre", day(0, 9), 48.8606, 2.3376);
        // A "Tel/webinar" event with no place.
        EvEvent call = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, day(0, 10));
        call.setTitle("Call");
        call.setType("Tel/webinar");
        DataAccess.saveEvent(call);
        event("Opera", day(0, 14), 48.8719, 2.3316);
        openMap();
        waitForLegs(1);

        // The call still gets a card, making three, but only the two placed events become map
        // items.
        assertEquals(3, fragment.visitsLayout.getChildCount());
        assertEquals(2, fragment.clusterManager.getAlgorithm().getItems().size());
        assertEquals(List.of("From > To | Distance | Duration"), legRows().subList(0, 1));
        // The call is skipped, so the single leg goes straight from Louvre to Opera.
        assertTrue(legRows().get(1).startsWith("Louvre > Opera | "));
    }

    @Test
    public void routeStartsFromMyPositionOnceGpsIsOnOrFromAChosenPlace() throws Exception {
        event("Louvre", day(0, 9), 48.8606, 2.3376);
        event("Opera", day(0, 14), 48.8719, 2.3316);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager gps = (android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        // With GPS off, choosing "my position" first goes through a dialog.
        shadowOf(gps).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        openMap();
        waitForLegs(1);

        // Position 1 in the start tooltip selects the device position.
        chooseInTooltip(activity.findViewById(R.id.buttonStart), 1);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ((android.support.v7.app.AlertDialog) ask).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button opens the system location settings.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(gps).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        chooseInTooltip(activity.findViewById(R.id.buttonStart), 1);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8530);
        here.setLongitude(2.3499);
        here.setTime(System.currentTimeMillis());
        // Once GPS is on and a fix arrives, a "Start" stop is added in front, giving two legs.
        shadowOf(gps).simulateLocation(here);
        waitForLegs(2);
        assertEquals(activity.getString(R.string.location), ((TextView) activity.findViewById(R.id.startTv)).getText().toString());
        assertTrue(legRows().get(1), legRows().get(1).startsWith("Start > Louvre | "));
        assertTrue(legRows().get(2).startsWith("Louvre > Opera | "));
        String fromHere = legRows().get(1);

        // Position 2 asks for a place through SelectLocationActivity, whose result carries the
        // place in the EXTRA_ADDRESS extra.
        chooseInTooltip(activity.findViewById(R.id.buttonStart), 2);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(com.alnomex.evgenie.edition.SelectLocationActivity.class.getName(), pick.intent.getComponent().getClassName());
        EvgenieUserLocation station = EvgenieUserLocation.create();
        station.setName("Gare du Nord");
        station.setLatitude(48.8809);
        station.setLongitude(2.3553);
        shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("com.alnomex.evgenie.EXTRA_ADDRESS", station));
        // Waits for the first leg to change from the GPS start, since the old rows remain until
        // the new route arrives.
        waitFor(() -> !fragment.timeBetweenVisits.isEmpty() && !legRows().get(1).equals(fromHere)
                && fragment.optimalRouteTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(activity.getString(R.string.custom), ((TextView) activity.findViewById(R.id.startTv)).getText().toString());
        // Gare du Nord to the Louvre is 2.602 km.
        assertTrue(legRows().get(1), legRows().get(1).startsWith("Start > Louvre | 2.602 km"));
    }

    /**
     * Returns null when the panel's first child is not a TextView, so waitFor keeps polling until
     * the message appears.
     */
    private String routeMessage() {
        ViewGroup panel = activity.findViewById(R.id.layoutOptimalRoute);
        return panel.getChildAt(0) instanceof TextView ? ((TextView) panel.getChildAt(0)).getText().toString() : null;
    }

    @Test
    public void optimalRouteNeedsThreeStopsAndReportsAnAlreadyOptimalDay() throws Exception {
        event("A", day(0, 9), 48.85, 2.30);
        event("B", day(0, 11), 48.85, 2.32);
        openMap();
        waitForLegs(1);
        SlidingDrawer drawer = activity.findViewById(R.id.slidingOptimalRoute);
        drawer.open();
        shadowOf(Looper.getMainLooper()).idle();
        // With two stops the panel shows only the "optimal route for" message, as a route needs at
        // least three stops to optimize.
        assertEquals(activity.getString(R.string.map__msg_optimal_route_for), routeMessage());
        drawer.close();

        event("C", day(0, 14), 48.85, 2.34);
        event("D", day(0, 16), 48.85, 2.36);
        // reloadContent makes the fragment read C and D, which were saved after the map opened.
        fragment.reloadContent();
        waitForLegs(3);
        drawer.open();
        // A to D now runs steadily east along one latitude, so the saved order is already optimal
        // and the message names the first and last stops.
        String optimal = activity.getString(R.string.map__msg_is_optimal_route_between_events, "A", "D");
        waitFor(() -> optimal.equals(routeMessage()));
    }
}
