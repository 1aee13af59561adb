/*
 * Robolectric tests of the application's start. They check that the instance registers itself,
 * that the database opens under its name and stores documents, that a handed-mode preference
 * change is applied and moves the capture head, and that crash reporting is set up. tearDown
 * resets shared state through TestSupport.reset after each test.
 */
package com.alnomex.evgenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.couchbase.lite.Database;

import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EvgenieApplicationTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    // S1
    @Test
    public void startOpensTheDatabaseAndAppliesTheSettings() throws Exception {
        EvgenieApplication app = (EvgenieApplication) RuntimeEnvironment.getApplication();
        assertSame(app, EvgenieApplication.getInstance());

        Database db = DatabaseManager.getInstance().getDatabase();
        assertEquals("evgenie_db", db.getName());
        Map<String, Object> props = new HashMap<>();
        props.put("docType", "WeekDays");
        // A document is written and read back to show the opened database is usable, not just
        // named.
        db.getDocument("WeekDays@@1").putProperties(props);
        assertEquals("WeekDays", db.getExistingDocument("WeekDays@@1").getProperty("docType"));

        // The handed mode is 1 before any preference is written.
        assertEquals(1, app.getHandedMode());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_pref_right_left_handed_mode), "3").commit();
        // The change is applied asynchronously, so the test polls up to 100 times at 20 ms
        // intervals (about 2 s) rather than asserting at once.
        for (int i = 0; i < 100 && app.getHandedMode() != 3; i++) {
            Thread.sleep(20);
        }
        assertEquals(3, app.getHandedMode());
        // and the capture head is put back (shown or hidden) on that side
        Intent head = null;
        for (int i = 0; i < 100 && head == null; i++) {
            Thread.sleep(20);
            // Each round drains the main looper so posted work can start or stop the capture head
            // service. A started service is taken first, else a stopped one, and either counts.
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(app).getNextStartedService();
            head = started != null ? started : shadowOf(app).getNextStoppedService();
        }
        // A prefix match accepts any class whose name begins with CaptureHead.
        assertTrue(head.getComponent().getClassName().startsWith("com.alnomex.evgenie.capture.CaptureHead"));
    }

    // S6
    @Test
    public void crashReportingIsSetUpInDialogMode() {
        assertNotNull(ACRA.getConfig());
        assertEquals(ReportingInteractionMode.DIALOG, ACRA.getConfig().mode());
        // ACRA puts its ErrorReporter in place as the default uncaught-exception handler, which
        // this checks.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
    }
}
