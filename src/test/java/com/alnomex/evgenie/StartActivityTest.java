/*
 * Launches StartActivity from the manifest's launcher intent and advances the main looper in 100
 * ms steps. It checks the splash on a first run and on later runs, and the redirect for a device
 * flagged as lost or stored as suspended. Assertions read the default shared preferences,
 * EventConfigHolder's lives and the shadow's started-activity queue. The timing checks depend on
 * runFor's step size: on a first run the main screen has not started after 2.9 s but has after 3.1
 * s, and on later runs it has started after 1.5 s.
 */
package com.alnomex.evgenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnomex.evgenie.account.ActivateDeviceActivity;
import com.alnomex.evgenie.account.DeviceFoundActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.mainView.MainViewMaterialActivity;
import com.alnomex.evgenie.model.EvgenieDevice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Created per test, and the same default preferences the app reads, so the tests can both seed
     * and check them.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /** StartActivity as the launcher starts it. */
    private static Activity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs create, start and resume, so anything StartActivity does at once is already
        // visible afterwards.
        return Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
    }

    /** Lets the background queue and the splash's delayed posts run, ms of clock time at most. */
    private static void runFor(long ms) throws InterruptedException {
        // Each step sleeps 5 ms of real time so background threads can progress, then advances the
        // main looper by 100 ms. ms is rounded up to whole steps: runFor(150) runs two steps, or
        // 200 ms.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    // S1
    @Test
    public void firstRunWritesSyncDefaultsImportsTheConfigurationThenOpensTheMainScreen() throws Exception {
        Activity start = launch();

        ImageView splash = start.findViewById(R.id.imageViewEvgenie);
        // Right after setup the splash animation runs and the release label is filled.
        assertTrue(((AnimationDrawable) splash.getBackground()).isRunning());
        assertTrue(((TextView) start.findViewById(R.id.textRelease)).getText().toString().startsWith("Release "));
        // The first run writes the default sync power set of four sources and a connectivity set
        // with CONNECTED_WIFI, and clears the first-execution flag, all before any looper time
        // passes.
        assertEquals(new HashSet<>(Arrays.asList("AC", "USB", "WIRELESS", "BATTERY")),
                prefs.getStringSet("key_pref_allowed_power_for_sync", null));
        assertTrue(prefs.getStringSet("key_pref_allowed_connectivity_for_sync", null).contains("CONNECTED_WIFI"));
        assertFalse(prefs.getBoolean("key_pref_first_execution", true));

        // By 2.9 s the configuration is imported, three lives are loaded and no screen has been
        // started yet.
        runFor(2900);
        assertTrue(prefs.getBoolean("key_initial_config_saved", false));
        assertEquals(3, EventConfigHolder.getInstance().getLives().size());
        assertNull(shadowOf(start).getNextStartedActivity());

        // 0.2 s later the main screen is started and the splash is finishing.
        runFor(200);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainViewMaterialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    // S1: later runs keep the user's sync settings, import nothing again and open the main screen after 1.5 s
    @Test
    public void laterRunKeepsTheSettingsAndOpensTheMainScreenSooner() throws Exception {
        // Seeding both flags means this run neither rewrites the sync defaults nor imports the
        // configuration, so the AC-only power set survives and no lives are loaded.
        prefs.edit().putBoolean("key_pref_first_execution", false).putBoolean("key_initial_config_saved", true)
                .putStringSet("key_pref_allowed_power_for_sync", new HashSet<>(Arrays.asList("AC"))).commit();

        Activity start = launch();
        runFor(1500);

        assertEquals(MainViewMaterialActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertEquals(new HashSet<>(Arrays.asList("AC")), prefs.getStringSet("key_pref_allowed_power_for_sync", null));
        assertEquals(0, EventConfigHolder.getInstance().getLives().size());
    }

    // S1: a device reported lost goes to DeviceFoundActivity, without the configuration import or the main screen
    @Test
    public void lostDeviceGoesToDeviceFound() throws Exception {
        // With the lost flag set, setup itself redirects. After 3.5 s more, nothing else has
        // started and the configuration has not been saved.
        prefs.edit().putBoolean("key_device_lost_state", true).commit();

        Activity start = launch();

        assertEquals(DeviceFoundActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
        runFor(3500);
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(prefs.getBoolean("key_initial_config_saved", false));
    }

    // S1: a suspended device goes to ActivateDeviceActivity
    @Test
    public void suspendedDeviceGoesToActivateDevice() throws Exception {
        // The stored device UUID matches the device saved next with state SUSPENDED, so setup
        // redirects to ActivateDeviceActivity.
        prefs.edit().putString("key_current_device_uuid", "device-1").commit();
        EvgenieDevice device = EvgenieDevice.create();
        device.setUuid("device-1");
        device.setState(EvgenieDevice.EnumDeviceState.SUSPENDED);
        DeviceManager.saveDevice(device);

        Activity start = launch();

        assertEquals(ActivateDeviceActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
        runFor(3500);
        // (storing the suspended device also opens ActivateDeviceActivity, from the device state listener)
        for (Intent next; (next = shadowOf(start).getNextStartedActivity()) != null; ) {
            assertEquals(ActivateDeviceActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
