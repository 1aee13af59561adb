/*
 * Exercises the location picker under Robolectric against a local Google services stub. Before
 * each test, the stub's base URL is written into the default preferences under the services URL
 * key. The tests cover three cases: picking a place by tapping the map from the event edit screen,
 * picking one from typed suggestions, and a locked picker that only shows a place. Replies arrive
 * asynchronously, so waitFor polls a condition while idling the main looper, and openPicker
 * returns only once the fragment's map is set. Each save goes through a tag dialog, and the
 * results are checked in the stored favourites, the returned intent and the event.
 */
package com.alnomex.evgenie.edition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.stubs.GoogleServicesStub;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SelectLocationTest {
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own stub.
     */
    private GoogleServicesStub google;

    @Before
    public void setUp() throws Exception {
        google = new GoogleServicesStub();
        google.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_pref_google_services_url", google.getBaseUrl()).commit();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        google.stop();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 seconds. Each round idles so that main-thread
        // callbacks can run. A final idle and check fail with "timed out" if the condition is
        // still false.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private static SelectLocationFragment openPicker(Intent intent) throws InterruptedException {
        // The chooser is the picker's first fragment. Tests read its googleMap and
        // selectedLocation fields directly.
        SelectLocationActivity picker = Robolectric.buildActivity(SelectLocationActivity.class, intent).setup().get();
        SelectLocationFragment chooser = (SelectLocationFragment) picker.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> chooser.googleMap != null);
        return chooser;
    }

    private static void tagDialog(String tag, int button) {
        // Fills the tag field of the latest dialog and presses the given button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextTag)).setText(tag);
        dialog.getButton(button).performClick();
        idle();
    }

    // E7
    @Test
    public void placeTappedOnTheMapIsSavedAsTaggedFavouriteAndToTheEvent() throws Exception {
        // The permissions and a simulated GPS fix at 48.8584, 2.2945 set the position that the tap
        // assertions below measure from.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setTime(System.currentTimeMillis());
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(gps).simulateLocation(fix);
        EvEvent meeting = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date());
        meeting.setTitle("Meeting");
        DataAccess.saveEvent(meeting);
        // Opens the event detail screen in editing mode for the saved meeting.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class)
                .putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", meeting.getId())
                .putExtra("com.alnomex.evgenie.VisitActionToDo", "com.alnomex.evgenie.VisitActionEditing");
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, edit).setup().get();
        idle();
        detail.findViewById(R.id.place_clickableLayout).performClick();
        idle();
        // The place row opens a dialog, and its first item starts the picker for a result.
        shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(SelectLocationActivity.class.getName(), pick.intent.getComponent().getClassName());

        SelectLocationFragment chooser = openPicker(pick.intent);
        View map = chooser.getChildFragmentManager().findFragmentById(R.id.map).getView();
        long now = SystemClock.uptimeMillis();
        // Taps 40 px right of the map centre. The expected point has the fix's latitude within
        // 0.001 and a longitude slightly east, between 2.2945 and 2.30.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 2f + 40, map.getHeight() / 2f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, map.getWidth() / 2f + 40, map.getHeight() / 2f, 0));
        // The tap is resolved asynchronously, filling selectedLocation and the address field.
        waitFor(() -> chooser.selectedLocation != null);
        String address = ((EditText) chooser.getActivity().findViewById(R.id.editTextPlace)).getText().toString();
        assertFalse(address.isEmpty());
        assertEquals(48.8584, chooser.selectedLocation.getLatitude(), 0.001);
        assertTrue(chooser.selectedLocation.getLongitude() > 2.2945 && chooser.selectedLocation.getLongitude() < 2.30);
        // Saving asks for a tag. Confirming with Office finishes the picker.
        shadowOf(chooser.getActivity()).clickMenuItem(R.id.action_save);
        idle();
        tagDialog("Office", AlertDialog.BUTTON_POSITIVE);
        assertTrue(chooser.getActivity().isFinishing());
        // The favourite is stored asynchronously, so the wait is for exactly one entry.
        waitFor(() -> DataAccess.getUserLocations().size() == 1);
        EvgenieUserLocation favourite = DataAccess.getUserLocations().get(0);
        assertEquals("Office", favourite.getTag());
        assertEquals(address, favourite.getName());

        // Hands the picker's result intent back to the detail activity as the reply to its
        // request.
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(chooser.getActivity()).getResultIntent());
        idle();
        // The place row shows the tag, then " : ", then the address.
        assertEquals("Office : " + address, ((TextView) detail.findViewById(R.id.edit_visit_detail__place_layout__content_textView)).getText().toString());
        detail.findViewById(R.id.actionTv).performClick();
        idle();
        // After the second click on the action view, the event gets the picked location, whose
        // name the wait below polls for.
        detail.findViewById(R.id.actionTv).performClick();
        waitFor(() -> EventController2.findEvent(meeting.getId()).getLocation().getName() != null);
        EvgenieUserLocation saved = EventController2.findEvent(meeting.getId()).getLocation();
        assertEquals(address, saved.getName());
        // Coordinates are compared exactly, so they must reach the event unchanged.
        assertEquals(chooser.selectedLocation.getLatitude(), saved.getLatitude());
        assertEquals(chooser.selectedLocation.getLongitude(), saved.getLongitude());
    }

    @Test
    public void typedAddressSuggestsPlacesAndTheChosenOneIsSavedWithoutTag() throws Exception {
        // as the event screen opens it for an event without a place yet
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), SelectLocationActivity.class)
                .putExtra(SelectLocationFragment.EXTRA_ADDRESS, EvEventFactory.createNewEvent().getLocation());
        SelectLocationFragment chooser = openPicker(pick);
        AutoCompleteTextView place = chooser.getActivity().findViewById(R.id.editTextPlace);
        place.requestFocus();
        shadowOf(chooser.getActivity()).setCurrentFocus(place); // Robolectric's activity does not track focus itself
        place.setText("10 Downing Street, London");
        // Typing triggers a lookup at the stub. The wait ends once the suggestion adapter holds
        // one entry.
        waitFor(() -> place.getAdapter().getCount() == 1);
        assertEquals("10 Downing Street, London", place.getAdapter().getItem(0));
        // The item listener is called directly for position 0, making that suggestion the
        // selectedLocation.
        place.getOnItemClickListener().onItemClick(null, place, 0, 0);
        assertEquals("10 Downing Street, London", chooser.selectedLocation.getName());

        shadowOf(chooser.getActivity()).clickMenuItem(R.id.action_save);
        idle();
        // An empty tag with the negative button still returns RESULT_OK and stores the favourite,
        // with a null tag.
        tagDialog("", AlertDialog.BUTTON_NEGATIVE);
        Intent result = shadowOf(chooser.getActivity()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser.getActivity()).getResultCode());
        EvgenieUserLocation chosen = (EvgenieUserLocation) result.getSerializableExtra(SelectLocationFragment.EXTRA_ADDRESS);
        List<EvgenieUserLocation> favourites = DataAccess.getUserLocations();
        assertEquals(1, favourites.size());
        assertNull(favourites.get(0).getTag());
        assertEquals(chosen.getLatitude(), favourites.get(0).getLatitude());
    }

    @Test
    public void lockedPickerOnlyShowsThePlace() throws Exception {
        // The camera check on 48.85 shows that create takes longitude before latitude.
        EvgenieUserLocation office = EvgenieUserLocation.create("Office", "Station Road", 2.35, 48.85);
        Intent show = new Intent(RuntimeEnvironment.getApplication(), SelectLocationActivity.class)
                .putExtra(SelectLocationFragment.EXTRA_ADDRESS, office).putExtra(SelectLocationFragment.EXTRA_LOCKED, true);
        SelectLocationFragment chooser = openPicker(show);
        assertEquals(48.85, chooser.googleMap.getCameraPosition().target.latitude, 1e-9);
        // In locked mode the address field is disabled and the save action is hidden.
        assertFalse(chooser.getActivity().findViewById(R.id.editTextPlace).isEnabled());
        assertFalse(shadowOf(chooser.getActivity()).getOptionsMenu().findItem(R.id.action_save).isVisible());
    }
}
