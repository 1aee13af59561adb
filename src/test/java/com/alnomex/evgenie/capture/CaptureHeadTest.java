/*
 * Robolectric tests for the floating capture head, its options menu and its close cap, all driven
 * as services whose views appear as window overlays. showHead asks the app to start the head and
 * polls the started-service queue for its intent. It then builds that service, and touches on the
 * head's view start the menu or close-cap services. The helpers started() and stopped() consume
 * Robolectric's queues of started and stopped services, so each call sees only what happened since
 * earlier calls. The overlay count and the layout params of the added views show what is on screen
 * and where.
 */
package com.alnomex.evgenie.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Spinner;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The configuration is inserted before each test and shared state is reset after it, as in the
 * calendar tests.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureHeadTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        new ConfigStore().insertInitialConfig();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private EvEvent store(String title) {
        // An event of the simple nature starting now; the third factory argument is 0.
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date(), 0);
        event.setTitle(title);
        EventNativeController.getInstance().createOrUpdateEvent(app, null, event);
        // Returns the event as the controller finds it again by id, not the local object.
        return EventController2.findEvent(event.getId());
    }

    private List<View> overlays() {
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The views currently added to the window manager, which stand for the overlays on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    /** The started service of that class (others started meanwhile are passed over), or null. */
    private Intent started(Class<?> service) {
        // Consumes the queue up to the first match, so intents of other classes that were passed
        // over can no longer be found by a later call.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(service.getName())) {
                return next;
            }
        }
        return null;
    }

    /** The services stopped since the last call, by class name. */
    private List<String> stopped() {
        List<String> names = new ArrayList<>();
        // Drains the queue completely, so the next call reports only services stopped after this
        // one.
        for (Intent next; (next = shadowOf(app).getNextStoppedService()) != null; ) {
            names.add(next.getComponent().getClassName());
        }
        return names;
    }

    private static void touch(View head, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with equal down and event times and no meta state, recycled once
        // it has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        head.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The head as the main screen shows it (AppUtils.startCaptureHead once events exist). */
    private ServiceController<CaptureHeadService> showHead() throws InterruptedException {
        AppUtils.startCaptureHead();
        Intent intent = null;
        // Polls for up to 250 tries of 20 ms, about five seconds, running the main looper each
        // time, so a start request that arrives after the call returns is still caught.
        for (int i = 0; i < 250 && intent == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            intent = started(CaptureHeadService.class);
        }
        // Creates the service, then delivers its start command with flags 0 and start id 1.
        return Robolectric.buildService(CaptureHeadService.class, intent).create().startCommand(0, 1);
    }

    // K5
    @Test
    public void headTapOpensTheMenuWhosePhotoEntryOpensTheCaptureForTheEvent() throws Exception {
        EvEvent event = store("Site visit");
        ServiceController<CaptureHeadService> head = showHead();
        assertEquals(1, overlays().size());
        View headView = overlays().get(0);

        // A down and an up at the same point act as a tap, which starts the menu service.
        touch(headView, MotionEvent.ACTION_DOWN, 300, 220);
        touch(headView, MotionEvent.ACTION_UP, 300, 220);
        Intent menuIntent = started(CaptureHeadOptionsServiceV2.class);
        ServiceController<CaptureHeadOptionsServiceV2> menu = Robolectric.buildService(CaptureHeadOptionsServiceV2.class,
                menuIntent).create().startCommand(0, 1);
        View panel = menu.get().overlayView;
        // Two overlays: the head and the menu panel.
        assertEquals(2, overlays().size());
        Spinner events = (Spinner) panel.findViewById(R.id.activeVisitsSpinner);
        assertEquals(event.getId(), ((EvEvent) events.getSelectedItem()).getId());

        panel.findViewById(R.id.take_photo_layout).performClick();
        Intent capture = shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureOptionsActivity.class.getName(), capture.getComponent().getClassName());
        // The action name ends with the same code, 1000, that the Action extra carries.
        assertEquals("com.alnomex.evgenie.CAPTURE__1000", capture.getAction());
        assertEquals(1000, capture.getIntExtra("com.alnomex.evgenie.Action", 0));
        assertEquals(event.getId(), capture.getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID"));
        assertTrue(stopped().contains(CaptureHeadOptionsServiceV2.class.getName()));
        menu.destroy();
        head.destroy();
        // Destroying both services removes both overlays.
        assertEquals(0, overlays().size());
    }

    // K5: a drag shows the close cap; dropped elsewhere the head snaps to a side and keeps its height,
    // dropped on the cap it is stopped
    @Test
    public void draggedHeadSnapsToASideKeepsItsHeightAndDropOnTheCapStopsIt() throws Exception {
        store("Site visit");
        ServiceController<CaptureHeadService> head = showHead();
        View headView = overlays().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) headView.getLayoutParams();
        // The head starts at x 320 and y 200.
        assertEquals(320, params.x);
        assertEquals(200, params.y);

        touch(headView, MotionEvent.ACTION_DOWN, 300, 200);
        // Moving the finger 200 px left and 50 px down starts the close-cap service.
        touch(headView, MotionEvent.ACTION_MOVE, 100, 250);
        assertEquals(CaptureCloseHeadService.class.getName(), started(CaptureCloseHeadService.class).getComponent().getClassName());
        touch(headView, MotionEvent.ACTION_UP, 100, 250);
        params = (WindowManager.LayoutParams) headView.getLayoutParams();
        // On release x snaps to 0, while y moves by the 50 px the finger moved, from 200 to 250,
        // and is saved in the preferences.
        assertEquals(0, params.x);
        assertEquals(250, params.y);
        assertEquals(250, PreferenceManager.getDefaultSharedPreferences(app)
                .getInt(app.getString(R.string.key_pref_chat_head_y_pos), 0));
        assertEquals(Arrays.asList(CaptureCloseHeadService.class.getName()), stopped());
        head.destroy();
        // Discards the stops recorded while the head was destroyed, so the next check sees only
        // new ones.
        stopped();

        // shown again at the saved height, then dragged onto the cap in the bottom middle
        head = showHead();
        headView = overlays().get(0);
        assertEquals(250, ((WindowManager.LayoutParams) headView.getLayoutParams()).y);
        touch(headView, MotionEvent.ACTION_DOWN, 300, 250);
        // The finger moves to (116, 400), where the test expects the cap to be, so the release
        // stops the head service.
        touch(headView, MotionEvent.ACTION_MOVE, 300 - 184, 250 + 150);
        touch(headView, MotionEvent.ACTION_UP, 300 - 184, 250 + 150);
        assertTrue(stopped().contains(CaptureHeadService.class.getName()));
        head.destroy();
    }

    // K5: without an event the entries only ask for one; the event passed by the input bar is remembered
    // until the menu is closed
    @Test
    public void menuWithoutEventAsksForOneAndRemembersTheEventItWasOpenedFor() throws Exception {
        // Started with a bare intent, so no event is preselected.
        ServiceController<CaptureHeadOptionsServiceV2> menu = Robolectric.buildService(CaptureHeadOptionsServiceV2.class,
                new Intent(app, CaptureHeadOptionsServiceV2.class)).create().startCommand(0, 1);
        menu.get().overlayView.findViewById(R.id.note_layout).performClick();
        // Without an event, the note entry only shows a toast and starts no activity.
        assertEquals(app.getString(R.string.select_event_first_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        menu.destroy();

        EvEvent event = store("Workshop");
        store("Other");
        // Two events exist, so the later selection cannot come from there being a single event;
        // the intent passes one event and a contribution id.
        Intent fromInputBar = new Intent(app, CaptureHeadOptionsServiceV2.class)
                .putExtra("com.alnomex.evgenie.EXTRA_VISIT", event)
                .putExtra("com.alnomex.evgenie.EXTRA_CONTRIBUTION_ID", "c1");
        menu = Robolectric.buildService(CaptureHeadOptionsServiceV2.class, fromInputBar).create().startCommand(0, 1);
        menu.destroy();
        // A new menu instance with no extras still selects the event from the earlier intent, so
        // the choice outlives the destroyed service.
        menu = Robolectric.buildService(CaptureHeadOptionsServiceV2.class,
                new Intent(app, CaptureHeadOptionsServiceV2.class)).create().startCommand(0, 1);
        Spinner events = (Spinner) menu.get().overlayView.findViewById(R.id.activeVisitsSpinner);
        assertEquals(event.getId(), ((EvEvent) events.getSelectedItem()).getId());
        menu.get().overlayView.findViewById(R.id.web_capture_layout).performClick();
        Intent capture = shadowOf(app).getNextStartedActivity();
        // The web capture entry uses action code 1006.
        assertEquals("com.alnomex.evgenie.CAPTURE__1006", capture.getAction());
        assertEquals(event.getId(), capture.getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID"));

        menu.get().overlayView.findViewById(R.id.close_img).performClick();
        // Closing the menu removes the remembered event from the default preferences.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("contributionSelectedVisit", null));
        menu.destroy();
    }
}
