/*
 * Exercises two settings screens that the free tier refuses, raising the tier to PREMIUM or
 * ADVANCED inside each test. One test adds an event type and checks it is offered on the event
 * screen; the other lists, renames, adds and deletes favourite places. Screens are opened by
 * clicking the matching entry on the preferences screen and then building the activity it starts.
 * Place lookups go to a local Google services stub whose address is written into the default
 * shared preferences, and the stub is stopped in a finally block. tearDown restores FREE and
 * resets shared state.
 */
package com.alnomex.evgenie.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.WrappedPreferencesActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventType;
import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.edition.SelectLocationActivity;
import com.alnomex.evgenie.licence.model.LicenceTier;
import com.alnomex.evgenie.licence.view.UpgradeActivity;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.preference.ManageArrayPreferenceActivity;
import com.alnomex.evgenie.preference.ManageUserLocationsActivity;
import com.alnomex.evgenie.stubs.GoogleServicesStub;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Settings that the free tier refuses: run on a paid tier, which only test code may set. */
@RunWith(RobolectricTestRunner.class)
public class LicensedSettingsTest {

    @After
    public void tearDown() throws Exception {
        LicenceLevelProvider.level = LicenceTier.FREE;
        TestSupport.reset();
    }

    // P2
    @Test
    public void typeAddedOnAPaidTierIsOfferedOnTheEventScreen() throws Exception {
        LicenceLevelProvider.level = LicenceTier.PREMIUM;
        // Seeds the initial configuration before the type list is opened.
        new ConfigStore().insertInitialConfig();
        ManageArrayPreferenceActivity types = openFromPreferences(ManageArrayPreferenceActivity.class, "key_pref_open_types");

        // The add menu item opens an entry field for the new value, and the back button stores it.
        shadowOf(types).clickMenuItem(R.id.action_add);
        ShadowLooper.idleMainLooper();
        ((com.rey.material.widget.EditText) types.findViewById(R.id.editTextValue)).setText("Workshop");
        types.findViewById(R.id.buttonBack).performClick();
        ShadowLooper.idleMainLooper();
        // The new value reaches the configuration store, and the list then shows eight entries.
        assertTrue(storedTypes().contains("Workshop"));
        assertEquals(8, ((ListView) types.findViewById(android.R.id.list)).getAdapter().getCount());

        // The event is created one day (86,400,000 ms) after now, so it lies in the future.
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date(System.currentTimeMillis() + 86400000L));
        event.setTitle("Team lunch");
        DataAccess.saveEvent(event);
        // The extras name the event and ask the screen to open in editing mode.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class)
                .putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId())
                .putExtra("com.alnomex.evgenie.VisitActionToDo", "com.alnomex.evgenie.VisitActionEditing");
        Activity screen = Robolectric.buildActivity(EventDetailActivity.class, edit).setup().get();
        // Opening the type choice fills the tooltip list with the offered names.
        screen.findViewById(R.id.edit_visit_detail__info_layout__content_type).performClick();
        ListView choices = (ListView) screen.findViewById(R.id.tooltip_choice_list);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            offered.add(((com.alnomex.evgenie.licence.model.LicenceFeature) choices.getAdapter().getItem(i)).getName());
        }
        // If Workshop is missing, the failure message lists every offered name.
        assertTrue(offered.toString(), offered.contains("Workshop"));
    }

    // P5
    @Test
    public void favouritePlacesAreListedRenamedAddedAndDeleted() throws Exception {
        LicenceLevelProvider.level = LicenceTier.ADVANCED;
        // Location permission is granted up front, so the place screens do not stop to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GoogleServicesStub google = new GoogleServicesStub();
        google.start();
        try {
            // Points the app's Google services calls at the stub. commit() writes synchronously,
            // before any screen reads the value.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("key_pref_google_services_url", google.getBaseUrl()).commit();
            EvgenieUserLocation home = EvgenieUserLocation.create("12 Rue Lepic, Paris", 2.33, 48.88);
            home.setTag("Home");
            DataAccess.saveUserLocation(home);
            EvgenieUserLocation gym = EvgenieUserLocation.create("3 Quai Branly, Paris", 2.29, 48.86);
            gym.setTag("Gym");
            DataAccess.saveUserLocation(gym);
            ManageUserLocationsActivity places = openFromPreferences(ManageUserLocationsActivity.class, "key_pref_open_user_locations");
            // The two stored places appear as two rows.
            assertEquals(2, rows(places).size());

            // Clicking a row's data area opens the tag dialog, and accepting the dialog renames
            // the place in the store.
            row(places, "Home").findViewById(R.id.dataLayout).performClick();
            AlertDialog rename = latestDialog();
            ((EditText) rename.findViewById(R.id.editTextTag)).setText("Flat");
            press(rename);
            assertEquals("Flat", find("12 Rue Lepic, Paris").getTag());

            shadowOf(places).clickMenuItem(R.id.action_add);
            // The add item starts the location picker, and its recorded intent is replayed to
            // build the picker.
            Intent add = shadowOf(places).getNextStartedActivity();
            SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class, add).setup().get();
            // A tap at the map's centre picks a place whose address is filled in asynchronously,
            // so the test waits for the text.
            tap(select.findViewById(R.id.map));
            final TextView place = (TextView) select.findViewById(R.id.editTextPlace);
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return place.getText().length() > 0;
                }
            });
            // Saving asks for a tag. Once the tag is accepted, the picker stores the place and
            // sets its result.
            shadowOf(select).clickMenuItem(R.id.action_save);
            AlertDialog tag = latestDialog();
            ((EditText) tag.findViewById(R.id.editTextTag)).setText("Office");
            press(tag);
            final SelectLocationActivity picker = select;
            // Waits for both the third stored place and the picker's result intent.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return DataAccess.getUserLocations().size() == 3 && shadowOf(picker).getResultIntent() != null;
                }
            });
            // Hands the picker's result back to the places screen as an activity result. The new
            // tag then appears in its list.
            shadowOf(places).receiveResult(add, Activity.RESULT_OK, shadowOf(select).getResultIntent());
            assertTrue(tags(places).contains("Office"));

            ((android.widget.CheckBox) row(places, "Gym").findViewById(R.id.checkBox)).performClick();
            // Ticking the row's box, then deleting and confirming, removes only that place.
            shadowOf(places).clickMenuItem(R.id.action_delete);
            press(latestDialog());
            assertEquals(2, DataAccess.getUserLocations().size());
            assertFalse(tags(places).contains("Gym"));
        } finally {
            // Stops the stub even when an assertion fails.
            google.stop();
        }
    }

    /** Opens a screen as the preferences screen does, from its entry's intent. */
    private static <T extends Activity> T openFromPreferences(Class<T> screen, String key) {
        // Builds the preferences screen from its own intent, as the app starts it.
        WrappedPreferencesActivity preferences = Robolectric.buildActivity(WrappedPreferencesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WrappedPreferencesActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        ListView entries = (ListView) preferences.findViewById(android.R.id.list);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            Object item = entries.getAdapter().getItem(i);
            // Clicks the entry with the given key, and the screen that entry starts is built
            // below.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, entries.getAdapter().getItemId(i));
            }
        }
        // Builds the started screen from the recorded intent and idles so its first posted work
        // runs.
        T activity = Robolectric.buildActivity(screen, shadowOf(preferences).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static List<String> storedTypes() {
        List<String> values = new ArrayList<>();
        // Reads the stored event type values from the configuration store.
        for (ConfigItem item : DataAccess.getConfigItems(ConfigEventType.class, false)) {
            values.add(item.getValue());
        }
        return values;
    }

    private static EvgenieUserLocation find(String name) {
        for (EvgenieUserLocation location : DataAccess.getUserLocations()) {
            if (name.equals(location.getName())) {
                return location;
            }
        }
        // A missing place fails the test with the place's name in the message.
        throw new AssertionError("no place " + name);
    }

    private static List<View> rows(Activity places) {
        ListView list = (ListView) places.findViewById(R.id.locationTag_listView);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so it reflects the
            // adapter's current data.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static List<String> tags(Activity places) {
        List<String> tags = new ArrayList<>();
        for (View row : rows(places)) {
            // Tags are read from each row's nickname text.
            tags.add(((TextView) row.findViewById(R.id.nickName_textView)).getText().toString());
        }
        return tags;
    }

    private static View row(Activity places, String tag) {
        for (View row : rows(places)) {
            if (tag.equals(((TextView) row.findViewById(R.id.nickName_textView)).getText().toString())) {
                return row;
            }
        }
        // A missing tag fails the test with that tag in the message.
        throw new AssertionError("no place tagged " + tag);
    }

    /** A tap in the middle of the map. */
    private static void tap(View map) {
        // The centre of the map in the map's own coordinates.
        float x = map.getWidth() / 2f;
        float y = map.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point, 50 ms apart, form a tap at that point.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void press(AlertDialog dialog) {
        // Presses the positive button, then idles so the work posted by its handler completes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        // Idles first, so a dialog opened by the last action exists. It is cast to the support
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times, 10 ms apart, for about five seconds, idling between checks so
        // main-thread results land.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Checks the condition once more, so a condition still false after the last try fails the
        // test.
        assertTrue(condition.call());
    }
}
