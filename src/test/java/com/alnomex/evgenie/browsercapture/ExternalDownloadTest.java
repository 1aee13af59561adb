/*
 * Robolectric tests of EvgenieExternalDownloadActivity, which receives a video link opened from
 * another app. With stored events a dialog lists them; choosing one and confirming must record an
 * EvgenieDownloadCapture for that event, enqueue a DownloadManager request for the link and finish
 * the screen. With no event, the screen offers to start the app and downloads nothing. A tap on
 * the running download's notification must open CancelDownloadDialog, whose OK drops both the
 * record and the request. store saves events, openLink builds the screen from a VIEW intent, and
 * downloads reads the shadow download manager.
 */
package com.alnomex.evgenie.browsercapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.alnomex.evgenie.StartActivity;
import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvgenieDownloadCapture;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExternalDownloadTest {

    private static final String LINK = "http://127.0.0.1:8080/media/keynote.mp4";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        new ConfigStore().insertInitialConfig();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Saved through EventNativeController, so the event is in the store the picker dialog reads.
     */
    private EvEvent store(String title) {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date(), 0);
        event.setTitle(title);
        EventNativeController.getInstance().createOrUpdateEvent(app, null, event);
        return event;
    }

    /** Another app opens a video link with the app (the VIEW intent its filter takes). */
    private EvgenieExternalDownloadActivity openLink() {
        // The class name is set explicitly, so the intent reaches the activity directly rather
        // than through intent resolution; the MIME type is the one the filter takes.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(LINK), "video/mp4")
                .setClassName(app, EvgenieExternalDownloadActivity.class.getName());
        return Robolectric.buildActivity(EvgenieExternalDownloadActivity.class, view).setup().get();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    // K6
    @Test
    public void linkFromAnotherAppIsDownloadedIntoThePickedEvent() throws Exception {
        store("Board meeting");
        EvEvent event = store("Conference");
        EvgenieExternalDownloadActivity screen = openLink();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView events = dialog.getListView();
        // The list order is not assumed: with exactly two events, Conference is at 0 or else at 1.
        int conference = "Conference".equals(events.getItemAtPosition(0).toString()) ? 0 : 1;
        // Position and id are both passed as the index.
        events.performItemClick(events.getChildAt(conference), conference, conference);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EvgenieDownloadCapture record = null;
        // Waits up to 250 rounds of 20 ms (about 5 s) until download record 0 exists and the
        // screen is finishing. The assignment inside the condition keeps the last record read for
        // the asserts.
        for (int i = 0; i < 250 && ((record = DataAccess.getDownloadCapture(0)) == null || !screen.isFinishing()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(record);
        assertEquals(event.getId(), record.getEventId());
        assertEquals(LINK, shadowOf(downloads().getRequest(0)).getUri().toString());
        // The test expects the file name to carry the VIDEOCAPTURE_ prefix.
        assertTrue(record.getDownloadFile().getName().startsWith("VIDEOCAPTURE_"));
        assertTrue(screen.isFinishing());
    }

    // K6: with no event the app offers to open itself instead
    @Test
    public void linkWithoutAnyEventOffersToStartTheApp() {
        EvgenieExternalDownloadActivity screen = openLink();
        // With no event stored, the screen shows its start-the-app question instead of the picker.
        screen.findViewById(R.id.buttonYes).performClick();
        assertEquals(StartActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals(0, downloads().getRequestCount());
    }

    // K6: a tap on the running download's notification asks to cancel it; OK removes it and its record
    @Test
    public void notificationTapOffersToCancelTheRunningDownload() throws Exception {
        EvEvent event = store("Conference");
        EvgenieExternalDownloadActivity screen = openLink();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only one event is stored, so it is at position 0.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits only for the record; here the screen's finishing does not matter.
        for (int i = 0; i < 250 && DataAccess.getDownloadCapture(0) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The request is marked running, so the notification tap is taken as one on a download in
        // progress.
        shadowOf(downloads().getRequest(0)).setStatus(DownloadManager.STATUS_RUNNING);

        // This is the broadcast DownloadManager sends when its notification is tapped.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        ShadowLooper.idleMainLooper();
        // The receiver starts the dialog from the application context, so the intent is read from
        // the application's shadow.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(CancelDownloadDialog.class.getName(), ask.getComponent().getClassName());
        // Setting up the activity shows its dialog. That dialog is a platform
        // android.app.AlertDialog rather than the support one, hence ShadowAlertDialog.
        Robolectric.buildActivity(CancelDownloadDialog.class, ask).setup();
        android.app.AlertDialog cancel = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        cancel.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK removed both the record and the download request.
        assertNull(DataAccess.getDownloadCapture(0));
        assertEquals(0, downloads().getRequestCount());
    }
}
