/*
 * Robolectric tests of the main screen. Tabs are built from the stored start-views preference,
 * Back walks the tab history, and leaving needs a second Back. Drawer items open their screens and
 * are blocked while the device is suspended. The toolbar covers the life filter, missing
 * permissions, the sync dialogs (also after the screen is recreated), restarting sync and
 * suspending. Tests set preferences, an account and a stored device before open() builds the
 * activity, and read the screens it starts from the shadow activity's queue of started intents.
 * Some statics in EventLifeCache, GatewayBroadcastReceiver and SyncServiceObserver outlive a test
 * in the same process, so tearDown resets them by reflection after TestSupport.reset.
 */
package com.alnomex.evgenie.mainView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.WrappedFragmentsActivity;
import com.alnomex.evgenie.WrappedPreferencesActivity;
import com.alnomex.evgenie.account.AccountNativeActivity;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.backend.GatewayBroadcastReceiver;
import com.alnomex.evgenie.calendar_v2.CalendarActivity;
import com.alnomex.evgenie.config.ConfigEventLife;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.contribution.view.ContributionFeedActivity2;
import com.alnomex.evgenie.controller.EventLifeCache;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.couchbase.SyncServiceObserver;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.device.ManageDeviceMaterialActivity;
import com.alnomex.evgenie.invitation.MissingResponsesActivity;
import com.alnomex.evgenie.listView.EventListActivity;
import com.alnomex.evgenie.map.MapNavigationActivity;
import com.alnomex.evgenie.model.EvgenieDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainViewMaterialActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's default preferences; each test commits its settings here before opening the
     * screen.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // the one-time coach marks were seen
        prefs.edit().putBoolean("key_pref_permissions_showcase_showed", true).putBoolean("key_pref_main_showcase_showed", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        // kept in statics that outlive the test: the life filter, the gateway states, the sync service state
        setStatic(EventLifeCache.class, "config", null);
        setStatic(EventLifeCache.class, "removedLives", null);
        setStatic(GatewayBroadcastReceiver.class, "connectivityState", null);
        setStatic(GatewayBroadcastReceiver.class, "powerState", null);
        // Set back to true because the sync services test turns it off.
        setStatic(SyncServiceObserver.class, "syncEnabled", true);
    }

    /**
     * Writes a private static field; the target is null because the field is static.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The main screen as StartActivity opens it. */
    private MainViewMaterialActivity open() {
        MainViewMaterialActivity activity = Robolectric.buildActivity(MainViewMaterialActivity.class,
                new Intent(app, MainViewMaterialActivity.class)).setup().get();
        // Advancing the clock one second runs startup work posted with a delay, as well as
        // immediate tasks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    private static List<String> tabTitles(MainViewMaterialActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        return titles;
    }

    private static void clickTab(MainViewMaterialActivity activity, int index) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(index).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static int currentTab(MainViewMaterialActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.mainViewPager)).getCurrentItem();
    }

    private static Menu toolbarMenu(MainViewMaterialActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static void clickToolbar(MainViewMaterialActivity activity, int itemId) {
        // With flags 0 this runs the item as a tap would.
        toolbarMenu(activity).performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    private static void clickDrawer(MainViewMaterialActivity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String startedClass(MainViewMaterialActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Takes the next intent out of the queue, or returns null if no activity was started.
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of a 10 ms sleep plus idling, about 3 s, before the assert fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Signed in with an Android account of the app, this device stored in the given state. */
    private void signIn(EvgenieDevice.EnumDeviceState state) {
        // The account type is the app's own, so the app sees a signed-in user.
        AccountManager.get(app).addAccountExplicitly(new Account("ann@mail.example", "com.alnomex.evgenie.app"), "secret", null);
        EvgenieDevice device = EvgenieDevice.create();
        // The device is saved under the token's uuid; the suspend test reads it back by the same
        // key.
        device.setUuid(AccountFacade.getAccessToken());
        device.setState(state);
        DeviceManager.saveDevice(device);
    }

    // S2
    @Test
    public void tabsFollowTheUsersOrderAndBackWalksTheTabHistory() throws Exception {
        // Views are separated by "%", and "=FIRST" marks the tab shown at start.
        prefs.edit().putString("key_pref_start_views", "MAP%NEWS=FIRST%CONTRIBUTION%LIST%CALENDAR").commit();
        MainViewMaterialActivity activity = open();

        assertEquals(Arrays.asList("Map", "News", "Contributions", "List", "Calendar"), tabTitles(activity));
        // News, tagged FIRST, is at index 1.
        assertEquals(1, currentTab(activity));

        // History: start on 1, tap 4, tap 0. Each Back then goes back one step, 0 to 4 and then 4
        // to 1.
        clickTab(activity, 4);
        clickTab(activity, 0);
        activity.onBackPressed();
        assertEquals(4, currentTab(activity));
        activity.onBackPressed();
        assertEquals(1, currentTab(activity));

        // With the history used up, the first Back only shows a toast and the second finishes the
        // activity.
        activity.onBackPressed();
        assertEquals("Tap again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // S2: an unknown stored view is skipped, List opens when no start tab is tagged, and the exit needs two Backs within 2 s
    @Test
    public void unknownViewsAreSkippedListIsTheDefaultStartAndTheExitTapExpires() throws Exception {
        prefs.edit().putString("key_pref_start_views", "CALENDAR%AGENDA%LIST%NEWS").commit();
        MainViewMaterialActivity activity = open();

        // AGENDA is not a known view and is dropped; List, at index 1, is the start tab.
        assertEquals(Arrays.asList("Calendar", "List", "News"), tabTitles(activity));
        assertEquals(1, currentTab(activity));

        activity.onBackPressed();
        // 2.1 s passes the 2 s window, so the next Back counts as a first Back again.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    // S3
    @Test
    public void drawerOpensEachScreenAndOffersTheViewsThatAreNotTabs() throws Exception {
        prefs.edit().putString("key_pref_start_views", "NEWS%LIST=FIRST%CALENDAR").commit();
        MainViewMaterialActivity activity = open();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        // Views already shown as tabs are hidden from the drawer; the others stay visible.
        assertFalse(drawer.findItem(R.id.menuItemNews).isVisible());
        assertFalse(drawer.findItem(R.id.menuItemList).isVisible());
        assertFalse(drawer.findItem(R.id.menuItemCalendar).isVisible());
        assertTrue(drawer.findItem(R.id.menuItemMap).isVisible());
        assertTrue(drawer.findItem(R.id.menuItemContribution).isVisible());

        clickDrawer(activity, R.id.menuItemAccount);
        ShadowActivity.IntentForResult account = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AccountNativeActivity.class.getName(), account.intent.getComponent().getClassName());
        // Account is started for a result with request code 1002.
        assertEquals(1002, account.requestCode);
        // The same start is also queued among the plain started activities; taking it here lets
        // startedClass in the loop below read each item's own screen.
        shadowOf(activity).getNextStartedActivity();

        // The two arrays are paired by index: each drawer item and the screen it must start.
        int[] items = {R.id.menuItemDevices, R.id.menuItemMissingResponses, R.id.menuItemPreferences, R.id.menuItemMap,
                R.id.menuItemContribution, R.id.menuItemList, R.id.menuItemCalendar};
        Class<?>[] screens = {ManageDeviceMaterialActivity.class, MissingResponsesActivity.class, WrappedPreferencesActivity.class,
                MapNavigationActivity.class, ContributionFeedActivity2.class, EventListActivity.class, CalendarActivity.class};
        for (int i = 0; i < items.length; i++) {
            clickDrawer(activity, items[i]);
            assertEquals(screens[i].getName(), startedClass(activity));
        }
        // These items open WrappedFragmentsActivity, with an extra naming the fragment to show.
        int[] wrapped = {R.id.menuItemImport, R.id.menuItemMsgTemplates, R.id.menuItemNews};
        String[] fragments = {"Import", "Msg_templates", "Notifications"};
        for (int i = 0; i < wrapped.length; i++) {
            clickDrawer(activity, wrapped[i]);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(WrappedFragmentsActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(fragments[i], next.getStringExtra("com.alnomex.evgenie.ActivityToOpen"));
        }

        clickDrawer(activity, R.id.menuItemAbout);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("Evgenie plans your events and shares them with the people you invite.", ((TextView) about.findViewById(R.id.textViewMessage)).getText().toString());

        // Models needs the Advanced tier: the free tier gets the upgrade message instead
        clickDrawer(activity, R.id.menuItemModels);
        // Gives the snackbar time to show before the assertions.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // No screen is started for Models on the free tier.
        assertNull(startedClass(activity));
        TextView snackbar = activity.findViewById(R.id.snackbar_text);
        assertEquals("Available from the ADVANCED licence", snackbar.getText().toString());
    }

    // S3: while this device is suspended the drawer opens nothing
    @Test
    public void drawerIsBlockedWhileTheDeviceIsSuspended() throws Exception {
        // The device is stored as suspended before the screen opens, so the screen starts in that
        // state.
        signIn(EvgenieDevice.EnumDeviceState.SUSPENDED);
        MainViewMaterialActivity activity = open();
        // Drains every intent queued while the screen started, so the checks below see only starts
        // caused by drawer taps.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // (the suspension itself opens ActivateDeviceActivity)
        }

        for (int item : new int[]{R.id.menuItemAccount, R.id.menuItemPreferences, R.id.menuItemImport, R.id.menuItemMap}) {
            // Cleared for each item, so the asserted toast comes from this tap and not from an
            // earlier one.
            ShadowToast.reset();
            clickDrawer(activity, item);
            assertNull(startedClass(activity));
            assertEquals("This device is suspended", ShadowToast.getTextOfLatestToast());
        }
    }

    // S4
    @Test
    public void lifeFilterAsksThePasswordThenHidesTheUncheckedLives() throws Exception {
        // The lives listed by the filter come from the initial configuration.
        new ConfigStore().insertInitialConfig();
        MainViewMaterialActivity activity = open();

        clickToolbar(activity, R.id.action_filter);
        com.rey.material.widget.EditText password = ShadowDialog.getLatestDialog().findViewById(R.id.textPassword);
        // The password field is prefilled with AccountFacade.DEFAULT_PIN, so confirming opens the
        // filter.
        assertEquals(AccountFacade.DEFAULT_PIN, password.getText().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        Dialog filter = ShadowDialog.getLatestDialog();
        ListView lives = filter.findViewById(R.id.checkboxlist_content__lv);
        // Three lives are offered, and all start ticked.
        assertEquals(3, lives.getCount());
        int personal = -1;
        for (int i = 0; i < lives.getCount(); i++) {
            assertTrue(lives.isItemChecked(i));
            if ("Personal".equals(((ConfigEventLife) EventConfigHolder.getInstance().getLives().getItem(i)).getValue())) {
                personal = i;
            }
        }
        // Unticks Personal; a null view is passed because only the position matters here.
        lives.performItemClick(null, personal, personal);
        filter.findViewById(R.id.buttonOk).performClick();

        // OK closes the dialog and applies the filter: the cache no longer returns Personal, while
        // Professional remains.
        assertFalse(filter.isShowing());
        assertNull(EventLifeCache.getConfig().getLife("Personal", true));
        assertNotNull(EventLifeCache.getConfig().getLife("Professional", true));
    }

    // S4: the missing location permissions are listed, requested, and the granted ones counted
    @Test
    public void missingPermissionsAreListedRequestedAndCounted() throws Exception {
        MainViewMaterialActivity activity = open();
        // The item is visible because no location permission is granted when the test starts.
        assertTrue(toolbarMenu(activity).findItem(R.id.menuItemMissingPermissions).isVisible());

        clickToolbar(activity, R.id.menuItemMissingPermissions);
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Precise location (GPS)") && message.contains("Approximate location (network)"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 6000 and asks for fine location, then coarse location, in that
        // order.
        assertEquals(6000, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                request.requestedPermissions);

        // Granting fine location in the shadow app makes later permission checks see it as
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(6000, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Of the two results, only the granted one is counted.
        assertEquals("One new permission was granted", ShadowToast.getTextOfLatestToast());
        // The dialog is shown again and lists only the permission still missing.
        message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertFalse(message, message.contains("Precise location (GPS)"));
        assertTrue(message, message.contains("Approximate location (network)"));
    }

    // S4: the sync services status names what blocks sync; once it is allowed, retry restarts it
    @Test
    public void syncServicesStatusShowsWhatBlocksSyncAndRetries() throws Exception {
        signIn(EvgenieDevice.EnumDeviceState.ACTIVE);
        // A sticky battery broadcast with AC plugged in, so the power source is read as AC.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        app.sendStickyBroadcast(battery);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // no connectivity or power allowed for sync: the observer finds sync refused
        ServiceController<SyncServiceObserver> observer = Robolectric.buildService(SyncServiceObserver.class).create().startCommand(0, 1);
        try {
            // The observer decides asynchronously; the wait ends once it reports sync as off.
            waitFor(() -> !SyncServiceObserver.isSyncEnabled());
            MainViewMaterialActivity activity = open();
            assertTrue(toolbarMenu(activity).findItem(R.id.menuItemSyncServicesState).isVisible());

            clickToolbar(activity, R.id.menuItemSyncServicesState);
            // getRootView gives the dialog's whole window, so the other status views can be found
            // from it.
            View status = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SYNC_SERVICES_STATE_DIALOG"))
                    .getDialog().findViewById(R.id.textViewRunning).getRootView();
            assertEquals("Sync is not running", ((TextView) status.findViewById(R.id.textViewRunning)).getText().toString());
            assertEquals("Power source not allowed for sync", ((TextView) status.findViewById(R.id.textViewPowerState)).getText().toString());
            assertEquals("No network allowed for sync", ((TextView) status.findViewById(R.id.textViewConnectivityState)).getText().toString());
            status.findViewById(R.id.imageViewPowerInfo).performClick();
            assertEquals("AC", ((TextView) status.findViewById(R.id.textViewPower)).getText().toString());
            // No power source is allowed for sync yet.
            assertEquals("None", ((TextView) status.findViewById(R.id.textViewAllowedPowers)).getText().toString());
            assertEquals(View.GONE, status.findViewById(R.id.layoutUnknownError).getVisibility());

            // the user allows every connectivity and power: the open status follows the next state broadcast
            prefs.edit().putStringSet("key_pref_allowed_power_for_sync", new HashSet<>(Arrays.asList("AC", "BATTERY")))
                    .putStringSet("key_pref_allowed_connectivity_for_sync", new HashSet<>(Arrays.asList(
                            "CONNECTED_ETHERNET", "CONNECTED_WIFI", "CONNECTED_THREEG", "CONNECTED_FOURG", "DISCONNECTED"))).commit();
            // The connectivity broadcast makes the status dialog, which is still open, refresh
            // itself.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
            assertEquals("Power OK", ((TextView) status.findViewById(R.id.textViewPowerState)).getText().toString());
            assertEquals("Network OK", ((TextView) status.findViewById(R.id.textViewConnectivityState)).getText().toString());
            View retry = status.findViewById(R.id.imageViewTryToStart);
            assertEquals(View.VISIBLE, retry.getVisibility());
            retry.performClick();
            // Retry starts an animation on its own view.
            assertNotNull(retry.getAnimation());
        } finally {
            // Stopped in finally, so the service does not outlive a failed test.
            observer.get().stopService(new Intent(app, SyncServiceObserver.class));
        }
    }

    // S4: both sync dialogs are shown again on the screen the system recreates from its saved state (a rotation)
    @Test
    public void syncDialogsComeBackWhenTheScreenIsRecreated() throws Exception {
        // The controller is kept so the test can drive the save-and-destroy steps that recreation
        // needs.
        ActivityController<MainViewMaterialActivity> screen = Robolectric.buildActivity(MainViewMaterialActivity.class,
                new Intent(app, MainViewMaterialActivity.class)).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        clickToolbar(screen.get(), R.id.menuItemSyncState);
        clickToolbar(screen.get(), R.id.menuItemSyncServicesState);
        // The text is read before recreation, so the restored dialog can be compared with it.
        String running = ((TextView) ((DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("SYNC_SERVICES_STATE_DIALOG"))
                .getDialog().findViewById(R.id.textViewRunning)).getText().toString();
        Bundle state = new Bundle();
        // The same order the system uses on a rotation: save the state, then pause, stop and
        // destroy.
        screen.saveInstanceState(state).pause().stop().destroy();
        MainViewMaterialActivity turned = Robolectric.buildActivity(MainViewMaterialActivity.class,
                new Intent(app, MainViewMaterialActivity.class)).setup(state).get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Both dialogs are found again by their tags in the new activity.
        DialogFragment docs = (DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("DOCS_SYNC_STATE_DIALOG");
        assertEquals("In this version, sync of documents is off",
                ((TextView) docs.getDialog().findViewById(android.R.id.message)).getText().toString());
        DialogFragment services = (DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("SYNC_SERVICES_STATE_DIALOG");
        assertEquals(running, ((TextView) services.getDialog().findViewById(R.id.textViewRunning)).getText().toString());
    }

    // S4: signed out, the sync state says sync is off (one dialog however often tapped) and restart is not offered
    @Test
    public void syncStateAndRestartFollowTheSignIn() throws Exception {
        MainViewMaterialActivity activity = open();
        Menu menu = toolbarMenu(activity);
        // getCreatedFromResId tells which drawable resource the icon was built from.
        assertEquals(R.drawable.ic_sync_disabled_amber_500_24dp, shadowOf(menu.findItem(R.id.menuItemSyncState).getIcon()).getCreatedFromResId());
        assertFalse(menu.findItem(R.id.menuItemRestartSync).isVisible());

        // Two taps leave one dialog fragment.
        clickToolbar(activity, R.id.menuItemSyncState);
        clickToolbar(activity, R.id.menuItemSyncState);
        int dialogs = 0;
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DocsSyncStateDialogFragment) {
                dialogs++;
                assertEquals("In this version, sync of documents is off",
                        ((TextView) ((DialogFragment) fragment).getDialog().findViewById(android.R.id.message)).getText().toString());
            }
        }
        assertEquals(1, dialogs);

        signIn(EvgenieDevice.EnumDeviceState.ACTIVE);
        // A new screen is opened after signing in, so it is built with the signed-in state.
        activity = open();
        menu = toolbarMenu(activity);
        // Signed in, the icon shows synced and Restart sync is offered.
        assertEquals(R.drawable.ic_sync_synced_24dp, shadowOf(menu.findItem(R.id.menuItemSyncState).getIcon()).getCreatedFromResId());
        assertTrue(menu.findItem(R.id.menuItemRestartSync).isVisible());
        clickToolbar(activity, R.id.menuItemRestartSync);
        assertEquals("Sync restarted", ShadowToast.getTextOfLatestToast());
    }

    // S4: suspending asks for a password first; with one, the device is stored as suspended
    @Test
    public void suspendNeedsAPasswordThenSuspendsThisDevice() throws Exception {
        MainViewMaterialActivity activity = open();
        clickToolbar(activity, R.id.menuItemSuspend);
        // Signed out, confirming leads to AccountNativeActivity rather than suspending.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountNativeActivity.class.getName(), next.getComponent().getClassName());

        signIn(EvgenieDevice.EnumDeviceState.ACTIVE);
        activity = open();
        clickToolbar(activity, R.id.menuItemSuspend);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Signed in, confirming stores this device as SUSPENDED, read back under the same uuid.
        assertEquals(EvgenieDevice.EnumDeviceState.SUSPENDED, DeviceManager.getDeviceByUuid(AccountFacade.getAccessToken()).getState());
    }
}
