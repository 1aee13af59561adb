/*
 * Checks that a recording started from the capture menu of a stored event runs in MeetingRecorder
 * and posts notification 1, whose tap intent targets MeetingRecorder. It then checks that handling
 * that intent starts the CAPTURE__1011 screen for the same event and returns an AUDIO_ file when
 * stopped. Recorder state is read through static methods, so tearDown stops any recording and
 * calls TestSupport.reset after each test.
 */
package com.alnomex.evgenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alnomex.evgenie.capture.CaptureOptionsActivity;
import com.alnomex.evgenie.controller.CaptureLauncher;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;

import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MeetingRecorderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Stopping first means a recording left running by a failed assertion does not carry over
        // into the next test. The returned path is ignored here.
        MeetingRecorder.stopRecording();
        TestSupport.reset();
    }

    // K8
    @Test
    public void recordingStartedFromTheMenuIsStoppedFromItsNotification() throws Exception {
        // The configuration, the event and the RECORD_AUDIO grant are all in place before the
        // capture flow runs below.
        new ConfigStore().insertInitialConfig();
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date(), 0);
        event.setTitle("Weekly meeting");
        EventNativeController.getInstance().createOrUpdateEvent(app, null, event);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // startCaptureAction1010 only queues the start of CaptureOptionsActivity, so the test
        // builds that activity from the queued intent. Idling the main looper then runs its posted
        // work, after which recording is asserted.
        CaptureLauncher.startCaptureAction1010(app, EventController2.findEvent(event.getId()), null);
        Robolectric.buildActivity(CaptureOptionsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(MeetingRecorder.isRecording());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        // getSavedIntent returns the intent wrapped in the PendingIntent without sending it.
        Intent stop = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MeetingRecorder.class.getName(), stop.getComponent().getClassName());

        // the tap on the notification runs the service with that intent
        MeetingRecorder service = Robolectric.buildIntentService(MeetingRecorder.class, stop).create().get();
        // onHandleIntent is called directly, doing what the notification tap would run.
        service.onHandleIntent(stop);
        Intent capture = shadowOf(app).getNextStartedActivity();
        assertEquals("com.alnomex.evgenie.CAPTURE__1011", capture.getAction());
        assertEquals(event.getId(), capture.getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID"));
        // The default is true, so this assertion passes only when the extra is present and set to
        // false.
        assertFalse(capture.getBooleanExtra("com.alnomex.evgenie.EXTRA_CALLER_IS_CAPTURE_SERVICE", true));
        // stopRecording returns the recorded file's path. The path doubles as the failure message
        // if the name check fails.
        String recorded = MeetingRecorder.stopRecording();
        assertTrue(recorded, new File(recorded).getName().startsWith("AUDIO_"));
        assertFalse(MeetingRecorder.isRecording());
    }
}
