/*
 * Robolectric tests that change settings through the real preference screens and then check the
 * part of the app that reads each setting. GatewayMessageService applies the allowed sync
 * connectivity, and EvgenieApplication's lock timer uses the lock delay. Resetting OCR data
 * removes a language file and its loaded flag. Organizing start views changes the main screen's
 * tabs, and a working Saturday reaches WeekDaysManager and its list row. Helpers tap a preference
 * row by key and press the positive button of the latest dialog, idling the main looper after each
 * step so posted work runs. There are two press overloads because the screens show both framework
 * and support AlertDialogs.
 */
package com.alnomex.evgenie.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.WrappedPreferencesActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.WeekDaysManager;
import com.alnomex.evgenie.mainView.MainViewMaterialActivity;
import com.alnomex.evgenie.model.WorkingDay;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.gateway.client.events.Connectivity;
import com.alnomex.gateway.client.msgService.GatewayMessageService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PreferenceScreensTest {

    @After
    public void tearDown() throws Exception {
        // Runs after each test, failing ones included; there is no setUp, so each test builds only
        // what it needs.
        TestSupport.reset();
    }

    // P1
    @Test
    public void syncConnectivityChosenOnThePreferencesScreenDecidesWhenSyncMayRun() {
        WrappedPreferencesActivity activity = openPreferences();

        clickPreference(activity, "key_pref_allowed_connectivity_for_sync");
        // The connectivity setting shows a framework AlertDialog whose list view holds the
        // choices.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = dialog.getListView();
        // The index of CONNECTED_WIFI is looked up in the values array rather than hard-coded; a
        // list preference's entries and values share indices, so this is also the row to tap.
        int wifi = Arrays.asList(activity.getResources().getStringArray(R.array.pref_connectivity_states_values)).indexOf("CONNECTED_WIFI");
        choices.performItemClick(choices.getAdapter().getView(wifi, null, choices), wifi, wifi);
        press(dialog);

        // After the press, the stored choice allows only Wi-Fi: Wi-Fi passes and 4G does not.
        assertTrue(GatewayMessageService.isConnectivityOk(Connectivity.ConnectivityState.CONNECTED_WIFI));
        assertFalse(GatewayMessageService.isConnectivityOk(Connectivity.ConnectivityState.CONNECTED_FOURG));
    }

    // P1: the lock delay (minutes, kept as text) is what the confidentiality lock waits for
    @Test
    public void lockDelaySetOnThePreferencesScreenTimesTheLock() throws Exception {
        WrappedPreferencesActivity activity = openPreferences();

        EditTextPreference delay = (EditTextPreference) clickPreference(activity, "key_pref_confidentiality_lock_delay");
        // Zero minutes, entered as text because an EditTextPreference stores strings.
        delay.getEditText().setText("0");
        press(ShadowAlertDialog.getLatestAlertDialog());

        EvgenieApplication app = EvgenieApplication.getInstance();
        app.startLockTimer();
        // Waits up to about 1 s, 100 rounds of 10 ms, for isUnlocked to turn true; only real time
        // passes here and the looper is not advanced.
        for (int i = 0; i < 100 && !app.isUnlocked(); i++) {
            Thread.sleep(10);
        }
        assertTrue(app.isUnlocked());
    }

    // P5, K8: resetting the OCR data deletes the language files and marks them as not loaded
    @Test
    public void ocrDataResetOnThePreferencesScreenDeletesTheFilesAndTheirLoadedFlags() throws Exception {
        File file = new File(AppUtils.getTessDataDir(), "eng.traineddata");
        // createNewFile returns false if the file already exists, so this also checks that the
        // test starts without it.
        assertTrue(file.createNewFile());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The loaded flag's key is the prefix string followed by the file name, so each language
        // file has its own flag.
        String loaded = RuntimeEnvironment.getApplication().getString(R.string.key_pref_tessdata_file_loaded_prefix) + "eng.traineddata";
        // commit writes synchronously, so the flag is stored before the screen opens.
        preferences.edit().putBoolean(loaded, true).commit();
        WrappedPreferencesActivity activity = openPreferences();

        clickPreference(activity, "key_pref_reset_tessdata");
        // The reset asks for confirmation in a support AlertDialog.
        press(latestSupportDialog());

        assertFalse(file.exists());
        // Read with a default of true, so this passes only if the flag was removed or set to
        // false.
        assertFalse(preferences.getBoolean(loaded, true));
    }

    // P3
    @Test
    public void startViewsOrganizedAreTheMainScreenTabs() {
        OrganizeStartViewsActivity organize = Robolectric.buildActivity(OrganizeStartViewsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrganizeStartViewsActivity.class)).setup().get();
        // Each view's buttons appear only on its own tab, so showTab selects the tab before each
        // click: remove News, move Map left, then press Calendar's start-view button.
        showTab(organize, R.string.tab_news).findViewById(R.id.imageViewRemoveNews).performClick();
        showTab(organize, R.string.tab_map).findViewById(R.id.imageViewMapMoveLeft).performClick();
        showTab(organize, R.string.tab_calendar).findViewById(R.id.imageViewStartViewCalendar).performClick();
        // Saving asks for confirmation, and the screen finishes once it is confirmed.
        shadowOf(organize).clickMenuItem(R.id.menuItemSave);
        press(latestSupportDialog());
        assertTrue(organize.isFinishing());

        // A fresh main activity reads the saved layout, so its tabs show the effect of the save.
        MainViewMaterialActivity main = Robolectric.buildActivity(MainViewMaterialActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainViewMaterialActivity.class)).setup().get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList(main.getString(R.string.tab_list), main.getString(R.string.tab_map), main.getString(R.string.tab_calendar)), titles);
        // Index 2 is Calendar, the tab whose start-view button was pressed.
        assertEquals(2, tabs.getSelectedTabPosition());
    }

    // P4
    @Test
    public void saturdayMadeAWorkingDayIsStoredAndListed() {
        ActivityController<WorkingDaysPreferenceActivity> controller = Robolectric.buildActivity(WorkingDaysPreferenceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WorkingDaysPreferenceActivity.class)).setup();
        WorkingDaysPreferenceActivity days = controller.get();
        ListView list = (ListView) days.findViewById(android.R.id.list);
        // Row 5 is expected to open Saturday, as the extra asserted below shows.
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, list.getAdapter().getItemId(5));
        Intent open = shadowOf(days).getNextStartedActivity();
        // The default of -1 makes a missing extra fail the comparison.
        assertEquals(Calendar.SATURDAY, open.getIntExtra("com.alnomex.evgenie.EXTRA_WEEK_DAY", -1));

        WorkingHoursPreferenceActivity hours = Robolectric.buildActivity(WorkingHoursPreferenceActivity.class, open).setup().get();
        CheckBox working = (CheckBox) hours.findViewById(R.id.checkbox);
        // performClick toggles the box, so it is clicked only when unchecked; otherwise a working
        // Saturday would be turned off.
        if (!working.isChecked()) {
            working.performClick();
        }
        TimePicker start = (TimePicker) hours.findViewById(R.id.timePickerStart);
        start.setCurrentHour(9);
        start.setCurrentMinute(30);
        TimePicker end = (TimePicker) hours.findViewById(R.id.timePickerEnd);
        end.setCurrentHour(13);
        end.setCurrentMinute(0);
        // Saving stores the day and finishes the hours screen.
        shadowOf(hours).clickMenuItem(R.id.action_save);
        assertTrue(hours.isFinishing());

        // Read back from WeekDaysManager, independently of either screen.
        WorkingDay saturday = WeekDaysManager.getWorkingDay(Calendar.SATURDAY);
        assertTrue(saturday.isWorkingDay());
        assertEquals(9, saturday.getStartHour());
        assertEquals(30, saturday.getStartMinute());
        assertEquals(13, saturday.getEndHour());
        // Pausing and resuming the days screen mimics returning to it from the hours screen,
        // before the row is rebuilt for the check.
        controller.pause().resume();
        View row = list.getAdapter().getView(5, null, list);
        // Hours and minutes are zero-padded to two digits, so a 9:30 start shows as 09:30.
        assertEquals("09:30 - 13:00", ((TextView) row.findViewById(R.id.textViewHours)).getText().toString());
    }

    /** Selects the tab of a view on the organizing screen, which then shows that view's buttons. */
    private static OrganizeStartViewsActivity showTab(OrganizeStartViewsActivity organize, int title) {
        TabLayout tabs = (TabLayout) organize.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Matches the tab's text with the resource string; if no tab matches, the
            // AssertionError below fails the test.
            if (organize.getString(title).equals(tabs.getTabAt(i).getText().toString())) {
                tabs.getTabAt(i).select();
                return organize;
            }
        }
        throw new AssertionError("no tab " + organize.getString(title));
    }

    private static WrappedPreferencesActivity openPreferences() {
        WrappedPreferencesActivity activity = Robolectric.buildActivity(WrappedPreferencesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WrappedPreferencesActivity.class)).setup().get();
        // Idles so the preference list is filled before it is searched.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Taps the row of a setting on the preferences screen. */
    private static Preference clickPreference(WrappedPreferencesActivity activity, String key) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Unlike openList in the other test class, this stops at the first match and returns that
        // Preference, so callers can cast it, for example to EditTextPreference, to reach its
        // dialog.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                // Idles so the dialog the click opens exists before the caller fetches it.
                ShadowLooper.idleMainLooper();
                return (Preference) item;
            }
        }
        throw new AssertionError("no setting " + key);
    }

    private static void press(AlertDialog dialog) {
        // Idles after the click so the dialog's result is applied before the caller's checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void press(android.support.v7.app.AlertDialog dialog) {
        // Same as the overload above, for support-library dialogs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static android.support.v7.app.AlertDialog latestSupportDialog() {
        ShadowLooper.idleMainLooper();
        // The cast fails if the latest dialog is a framework AlertDialog rather than a support
        // one.
        return (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }
}
