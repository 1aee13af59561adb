/*
 * Tests the capture flow end to end under Robolectric: each test stores an event and launches
 * CaptureOptionsActivity through a CaptureLauncher entry point. It then acts as the external app
 * by writing a file and delivering its result, presses a button, and checks the single
 * contribution stored for the event. The helpers open, store and only carry that path. Before each
 * test, setUp inserts the initial config and grants camera and microphone permissions; after it,
 * tearDown drains background work with settle before calling TestSupport.reset. Order matters
 * inside a test: the launch must come before reading the started activity, and the file must exist
 * before the result is received.
 */
package com.alnomex.evgenie.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.alnomex.evgenie.MeetingRecorder;
import com.alnomex.evgenie.TakeVideoActivity;
import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.contribution.media.ContributionType;
import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.controller.CaptureLauncher;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvgenieMedia;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.task.BackgroundTask;
import com.alnomex.evgenie.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaptureOptionsTest {

    /**
     * The Robolectric application, used for launching, permission grants, string lookups and
     * reading which activity was started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from the initial configuration.
        new ConfigStore().insertInitialConfig();
        // Granted on the shadow application, so the capture screen finds camera and microphone
        // already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() throws Exception {
        // Background tasks started by the test are drained first, so none of them outlives the
        // reset.
        settle();
        TestSupport.reset();
    }

    // K4
    @Test
    public void photoTakenWithTheCameraIsAddedAsAContributionOfTheEvent() throws Exception {
        EvEvent event = store("Site visit");
        // open runs the launcher, which starts CaptureOptionsActivity from the application, and
        // builds that activity from the recorded intent.
        CaptureOptionsActivity screen = open(() -> CaptureLauncher.startCapture(app, event, null));

        // The capture screen asks the camera for a result at once; the intent carries the Uri the
        // picture must be written to.
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.alnomex.evgenie.app.attachment", output.getAuthority());
        // the camera app writes the picture where it was told to
        Files.write(screen.photoFile.toPath(), new byte[] {1, 2, 3});
        // The result carries no data, so the screen can only rely on photoFile, written just
        // above.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);

        screen.findViewById(R.id.buttonAdd).performClick();
        // only fails unless exactly one contribution exists for the event, so a duplicate save
        // fails here too.
        MediaContribution stored = only(event);
        assertEquals(EvgenieMedia.EnumMediaType.IMAGE, stored.getMedia().getType(0));
        // the creator moderates: "Add" keeps it to be done, not shared
        assertEquals(-7, stored.getShareState());
        assertEquals(app.getString(R.string.contribution_added_msg, "Site visit"), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    // "Share now" stores the contribution in the event's state; the video comes from the in-app camera
    @Test
    public void shareNowStoresTheVideoInTheEventState() throws Exception {
        // commit writes the preference synchronously, so the screen already reads "internal" when
        // it starts and picks the in-app recorder.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_pref_video_camera_app), "internal").commit();
        EvEvent event = store("Concert");
        CaptureOptionsActivity screen = open(() -> CaptureLauncher.startCaptureAction1001(app, event, null));

        Intent recorder = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(TakeVideoActivity.class.getName(), recorder.getComponent().getClassName());
        // The file the in-app recorder would have written; its absolute path goes back in the
        // result extra.
        File video = new File(AppUtils.getCapturedFolder(), "VID_1.mp4");
        Files.write(video.toPath(), new byte[] {4, 5});
        shadowOf(screen).receiveResult(recorder, Activity.RESULT_OK,
                new Intent().putExtra("com.alnomex.evgenie.EXTRA_RESULT_VIDEO_FILE_NAME", video.getAbsolutePath()));

        screen.findViewById(R.id.buttonShareNow).performClick();
        MediaContribution stored = only(event);
        assertEquals(EvgenieMedia.EnumMediaType.VIDEO, stored.getMedia().getType(0));
        // Share now stores the event's current state, not the fixed value that Add stored in the
        // photo test.
        assertEquals((int) event.getState(), stored.getShareState());
    }

    // a picked file is copied into the captured folder under its own name; a name leaving the folder is refused
    @Test
    public void pickedFileIsCopiedAndANameOutsideTheFolderIsRefused() throws Exception {
        EvEvent event = store("Workshop");
        // The source lives in the cache directory, outside the captured folder, so a copy into
        // that folder can be seen.
        File source = new File(app.getCacheDir(), "agenda.txt");
        Files.write(source.toPath(), "agenda".getBytes());

        // This first screen gets the name "..", which would leave the captured folder; Add must
        // refuse it and store nothing.
        CaptureOptionsActivity refused = open(() -> CaptureLauncher.startCaptureAction1009(app, event, null));
        Intent chooser = shadowOf(refused).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(refused).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(source)).putExtra("extractedName", ".."));
        refused.findViewById(R.id.buttonAdd).performClick();
        assertEquals("Invalid file name: ..", ShadowToast.getTextOfLatestToast());
        assertTrue(ContributionFactory.findContributionsByEvent(event.getId()).isEmpty());

        // A second launch gets its own screen and chooser for a valid name.
        CaptureOptionsActivity screen = open(() -> CaptureLauncher.startCaptureAction1009(app, event, null));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(source)).putExtra("extractedName", "agenda").putExtra("extractedExtension", "txt"));
        screen.findViewById(R.id.buttonAdd).performClick();
        EvgenieMedia media = only(event).getMedia();
        assertEquals(EvgenieMedia.EnumMediaCaptureType.EXTERN, media.getCaptureType());
        assertEquals("agenda.txt", media.getAttachments().get(0).getName());
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // Reading attachment 0 back proves the bytes were copied, not just the name recorded.
        media.readAttachmentToOutputStream(0, content);
        assertEquals("agenda", content.toString());
    }

    // a written note becomes a message; it links only to a parent contribution of the same event
    @Test
    public void noteIsStoredAsAMessageAndNotLinkedToAnotherEventsContribution() throws Exception {
        EvEvent event = store("Board meeting");
        EvEvent other = store("Lunch");
        // A message of the other event, whose id is then passed as the parent.
        MediaContribution foreign = MediaContribution.create(other.getId(), null, null, ContributionType.MSG, "Menu?");
        ContributionFactory.saveContribution(foreign);

        // Here the launcher's third argument is the parent contribution id.
        CaptureOptionsActivity screen = open(() -> CaptureLauncher.startCaptureAction1005(app, event, foreign.getId()));
        Intent note = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.alnomex.evgenie.TakeNoteActivity", note.getComponent().getClassName());
        shadowOf(screen).receiveResult(note, Activity.RESULT_OK,
                new Intent().putExtra("com.alnomex.evgenie.EXTRA_RESULT_TEXT", "Bring the slides"));
        screen.findViewById(R.id.buttonAdd).performClick();

        MediaContribution message = only(event);
        assertEquals("Bring the slides", message.getMessage());
        assertNull(message.getParentId());
    }

    // start records into the captured folder with a stop notification; stop offers the recording to add
    @Test
    public void audioRecordingStartsAndStopsIntoAnAudioContribution() throws Exception {
        EvEvent event = store("Interview");
        // Starting a recording needs no interaction: the capture screen finishes at once and shows
        // a stop notification with id 1.
        CaptureOptionsActivity start = open(() -> CaptureLauncher.startCaptureAction1010(app, event, null));
        assertTrue(start.isFinishing());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.record__stop_recording),
                shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle().toString());

        // what the microphone wrote meanwhile into the recorder's file
        Field output = MeetingRecorder.class.getDeclaredField("outputPath");
        output.setAccessible(true);
        File recording = new File((String) output.get(null));
        assertEquals(AppUtils.getCapturedFolder(), recording.getParentFile());
        Files.write(recording.toPath(), new byte[] {7});

        // Launching again with the caller flag false stops the recording, removes notification 1
        // and offers the recording to add.
        CaptureOptionsActivity stop = open(() -> CaptureLauncher.startCaptureWithCallerFlag(app, event, null, false));
        assertNull(shadowOf(notifications).getNotification(1));
        stop.findViewById(R.id.buttonAdd).performClick();
        MediaContribution stored = only(event);
        assertEquals(EvgenieMedia.EnumMediaCaptureType.AUDIO_RECORDER, stored.getMedia().getCaptureType());
    }

    // without an event nothing is captured
    @Test
    public void captureWithoutAnEventOnlyTellsTheUser() {
        // With a null event the launcher only shows a toast; no activity is started.
        CaptureLauncher.startCapture(app, null, null);
        assertEquals(app.getString(R.string.toast_no_active_visit), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Runs a launcher call, builds the started CaptureOptionsActivity through setup (create,
     * start, resume), then idles the main looper so work posted during startup has run before the
     * test inspects it.
     */
    private CaptureOptionsActivity open(Runnable launch) {
        launch.run();
        Intent intent = shadowOf(app).getNextStartedActivity();
        CaptureOptionsActivity screen = Robolectric.buildActivity(CaptureOptionsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Creates a simple event starting now and saves it through the native controller. It returns
     * the copy read back by id, so assertions see the stored values, such as its state.
     */
    private EvEvent store(String title) {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date(), 0);
        event.setTitle(title);
        EventNativeController.getInstance().createOrUpdateEvent(app, null, event);
        return EventController2.findEvent(event.getId());
    }

    private static MediaContribution only(EvEvent event) {
        // Copied into a list so get(0) works whatever collection type the factory returns.
        List<MediaContribution> stored = new ArrayList<>(ContributionFactory.findContributionsByEvent(event.getId()));
        assertEquals(1, stored.size());
        return stored.get(0);
    }

    /**
     * Three rounds, each waiting for a marker on AsyncTask's serial executor and one
     * BackgroundTask, then idling the main looper. Repeating also drains tasks that finished by
     * posting more work. Each await gives up after five seconds without failing.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            // A count of 2: one marker for each of the two queues.
            CountDownLatch done = new CountDownLatch(2);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            new BackgroundTask() {
                @Override
                public void run() {
                    done.countDown();
                }
            }.execute();
            done.await(5, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
    }
}
