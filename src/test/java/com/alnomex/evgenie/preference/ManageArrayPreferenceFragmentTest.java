/*
 * Robolectric tests for the configuration-list editor reached from the preferences screen.
 * openList finds a preferences entry by key, taps it and starts ManageArrayPreferenceActivity from
 * the intent that tap records. The tests then act on drawn rows and compare the result with the
 * ConfigItem records read back through DataAccess. They cover recolouring, drag-reordering and
 * deleting event types, and the disabled delete button of the first type. They also cover a chosen
 * default confidentiality reaching new events, and the add action leaving no AddItemFragment. The
 * helpers row, stored and openList are package-private static rather than private.
 */
package com.alnomex.evgenie.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.WrappedPreferencesActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventConfidentiality;
import com.alnomex.evgenie.config.ConfigEventType;
import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.larswerkman.lobsterpicker.LobsterPicker;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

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
public class ManageArrayPreferenceFragmentTest {

    @Before
    public void setUp() {
        // Seeds the configuration these tests start from: the seven event types in the order
        // asserted below, and the Public and Restricted confidentialities.
        new ConfigStore().insertInitialConfig();
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test fails, as JUnit always calls @After methods.
        TestSupport.reset();
    }

    // P2
    @Test
    public void eventTypesAreRecolouredReorderedAndDeleted() {
        ManageArrayPreferenceActivity activity = openList("key_pref_open_types");
        DragSortListView list = (DragSortListView) activity.findViewById(android.R.id.list);
        // stored sorts by position, so this checks the stored order and not just the set of types.
        assertEquals(Arrays.asList("None", "Event", "Meeting/seminar", "Travel", "Lunch", "Tel/webinar", "Task"), stored(ConfigEventType.class));

        // Row 1 is Event; its colour swatch opens a picker dialog.
        row(list, 1).findViewById(R.id.viewColor).performClick();
        AlertDialog colours = latestDialog();
        LobsterPicker picker = (LobsterPicker) colours.findViewById(R.id.picker);
        // Any preset slot works here; the test reads back whatever colour slot 3 maps to instead
        // of hard-coding a colour value.
        picker.setColorPosition(3);
        int chosen = picker.getColor();
        press(colours);
        // The colour reaches the stored Event item only after the dialog's positive button is
        // pressed.
        assertEquals(chosen, find(ConfigEventType.class, "Event").getOpaqueColor());

        // Drags the last row, Task, to position 1: Event through Tel/webinar each shift down one
        // and None stays at 0, and the new positions are persisted, as stored reads them back by
        // position.
        list.moveItem(6, 1);
        assertEquals(Arrays.asList("None", "Task", "Event", "Meeting/seminar", "Travel", "Lunch", "Tel/webinar"), stored(ConfigEventType.class));
        // The redrawn row is checked too, not only the store.
        assertEquals("Task", label(row(list, 1)));

        // After the move, row 5 is Lunch (None, Task, Event, Meeting/seminar, Travel, Lunch), so
        // Lunch is the item deleted.
        row(list, 5).findViewById(R.id.buttonDelete).performClick();
        assertEquals(Arrays.asList("None", "Task", "Event", "Meeting/seminar", "Travel", "Tel/webinar"), stored(ConfigEventType.class));
        // The adapter follows the store: seven rows minus the deleted one leaves six.
        assertEquals(6, list.getAdapter().getCount());
    }

    // P2: built-in items (not removable) keep their delete button disabled
    @Test
    public void builtInTypeCannotBeDeleted() {
        ManageArrayPreferenceActivity activity = openList("key_pref_open_types");
        DragSortListView list = (DragSortListView) activity.findViewById(android.R.id.list);

        // Row 0 is None, the first seeded type.
        View delete = row(list, 0).findViewById(R.id.buttonDelete);
        assertFalse(delete.isEnabled());
        // performClick calls the click listener even on a disabled view, so this also checks that
        // the handler itself refuses to delete; the count stays at seven.
        delete.performClick();
        assertEquals(7, stored(ConfigEventType.class).size());
    }

    // P2: the default confidentiality chosen is the one new events get
    @Test
    public void defaultConfidentialityChosenIsGivenToNewEvents() {
        ManageArrayPreferenceActivity activity = openList("key_pref_open_confidentialities");
        ListView list = (ListView) activity.findViewById(android.R.id.list);

        ((CompoundButton) row(list, 1).findViewById(R.id.checkBoxDefault)).setChecked(true);

        // Row 1 is Restricted; checking its box moves the default from Public to Restricted in the
        // store.
        assertTrue(find(ConfigEventConfidentiality.class, "Restricted").isDefault());
        assertFalse(find(ConfigEventConfidentiality.class, "Public").isDefault());
        // The factory builds a fresh, unsaved event and gives it the current default
        // confidentiality.
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date());
        assertEquals("Restricted", event.getUserData().getConfidentiality());
    }

    // P2: on the free tier a type cannot be added: the upgrade message shows instead of the form
    @Test
    public void freeTierCannotAddAType() {
        ManageArrayPreferenceActivity activity = openList("key_pref_open_types");

        // The stored count is checked as well, so the test fails if the add action stores a type
        // some other way.
        shadowOf(activity).clickMenuItem(R.id.action_add);

        // Every attached fragment is checked; if none are attached, the loop passes trivially.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof AddItemFragment);
        }
        assertEquals(7, stored(ConfigEventType.class).size());
    }

    /** Opens a list editor as the preferences screen does, from the entry's intent. */
    static ManageArrayPreferenceActivity openList(String key) {
        // Builds the real preferences screen and idles so its entry list is filled before it is
        // searched.
        WrappedPreferencesActivity preferences = Robolectric.buildActivity(WrappedPreferencesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WrappedPreferencesActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        ListView entries = (ListView) preferences.findViewById(android.R.id.list);
        // Every entry whose key matches is clicked, and the loop runs to the end rather than
        // stopping at the first match.
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            Object item = entries.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // getView builds a fresh row to pass as the clicked view; the preference item at
                // that index decides what the click does.
                entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, entries.getAdapter().getItemId(i));
            }
        }
        // Under Robolectric the tap does not start the editor; the shadow records the Intent, and
        // it is launched by hand below with its extras intact.
        Intent intent = shadowOf(preferences).getNextStartedActivity();
        ManageArrayPreferenceActivity activity = Robolectric.buildActivity(ManageArrayPreferenceActivity.class, intent).setup().get();
        // Lets the editor's posted setup work run before the tests touch its rows.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** A row of the list as drawn (its pager shows the item, then its delete and colour actions). */
    static View row(ListView list, int position) {
        // Runs pending work, then measures and lays out at 480 x 2000 so rows are attached as
        // children of the list.
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // getChildAt counts only visible children, so the first visible position is subtracted:
        // position 5 with the first visible row at 0 gives child 5.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.textViewLabel)).getText().toString();
    }

    /** The stored values of one kind of configuration item, in their stored order. */
    static List<String> stored(Class<?> type) {
        // Copies into a new list before sorting, so the list DataAccess returned is never
        // reordered in place.
        List<ConfigItem> items = new ArrayList<>(DataAccess.getConfigItems(type, false));
        Collections.sort(items, new Comparator<ConfigItem>() {
            @Override
            public int compare(ConfigItem a, ConfigItem b) {
                // Ascending by position; Integer.compare cannot overflow the way subtracting two
                // positions could.
                return Integer.compare(a.getPosition(), b.getPosition());
            }
        });
        List<String> values = new ArrayList<>();
        for (ConfigItem item : items) {
            values.add(item.getValue());
        }
        return values;
    }

    private static ConfigItem find(Class<?> type, String value) {
        // Returns the first item with a matching value; an unknown value throws AssertionError, so
        // it fails the test at once instead of leading to a null later.
        for (ConfigItem item : DataAccess.getConfigItems(type, false)) {
            if (value.equals(item.getValue())) {
                return item;
            }
        }
        throw new AssertionError("no item " + value);
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles after the click so the dialog's result is applied before the caller checks the
        // store.
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog latestDialog() {
        // Idles first so a dialog shown by posted work already exists; the cast fails if the
        // latest dialog is not a support AlertDialog.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
