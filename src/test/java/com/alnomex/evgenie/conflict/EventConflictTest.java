/*
 * Checks the conflict-resolution screen against a real Couchbase Lite document with two competing
 * revisions. conflictingEvent builds the conflict: it saves an event, edits it twice locally, then
 * forces a sibling revision from the first revision carrying the given properties. open launches
 * EventConflictActivity for the event id and idles the main looper. Tests then copy fields from
 * the other revision with the sync buttons, save through the menu and read the event back. setUp
 * calls firstRun so each test starts with the initial configuration and an emptied life cache;
 * tearDown calls TestSupport.reset.
 */
package com.alnomex.evgenie.conflict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventLifeCache;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.couchbase.EventStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventConflictTest {
    /**
     * Five days ahead, rounded down to the whole minute: millis / 60000 * 60000 turns 12:34:56.789
     * into 12:34:00.000, then adds 5 * 86400000 ms.
     */
    private static final Date START = new Date(System.currentTimeMillis() / 60000 * 60000 + 5 * 86400000L);

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the config and the cache's static copy are fresh every time.
        firstRun();
    }

    /** The app's state after its first run, as StartActivity leaves it. */
    static void firstRun() throws Exception {
        // without the initial event configuration events are hidden
        new ConfigStore().insertInitialConfig();
        // EventLifeCache keeps the lives it first read for the whole test process: let it read them again
        Field lives = EventLifeCache.class.getDeclaredField("config");
        lives.setAccessible(true);
        // A static field, hence the null receiver; null makes the next reader load from the
        // configuration inserted above.
        lives.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including loading and saving work the
        // activity posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A planned event edited here (two local revisions), then a revision made elsewhere from its first revision. */
    private static EvEvent conflictingEvent(String type, Map<String, Object> remoteChanges) throws Exception {
        // A planned event in the future; no end is set here, but the remote changes may add one.
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_PLANNED, START);
        event.setTitle("Meeting");
        event.setType(type);
        DataAccess.saveEvent(event);
        Document doc = DatabaseManager.getInstance().getDatabase().getExistingDocument(event.getId());
        // The first revision id is kept before the local edits, as the shared ancestor of the
        // remote branch.
        String first = doc.getCurrentRevisionId();
        event = EventController2.findEvent(event.getId());
        event.setTitle("Board meeting");
        // Each updateEvent adds a revision, so the local branch runs first, title, note.
        new EventStore().updateEvent(event);
        event.setNote("Bring the figures");
        new EventStore().updateEvent(event);
        // createRevision on the old revision starts a sibling branch; save(true) allows a
        // conflicting save, and that is what creates the conflict.
        UnsavedRevision remote = doc.getRevision(first).createRevision();
        // Starts from the first revision's properties, so the remote branch differs only in the
        // given keys.
        Map<String, Object> properties = remote.getUserProperties();
        properties.putAll(remoteChanges);
        remote.setUserProperties(properties);
        remote.save(true);
        // Returns the locally edited object, whose title and note are the local side.
        return event;
    }

    private static EventConflictActivity open(EvEvent event) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventConflictActivity.class)
                .putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId());
        EventConflictActivity activity = Robolectric.buildActivity(EventConflictActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static String text(View section, int id) {
        return ((TextView) section.findViewById(id)).getText().toString();
    }

    // E11
    @Test
    public void conflictingRevisionIsResolvedByCopyingItsTitleAndSaving() throws Exception {
        EvEvent event = conflictingEvent("Meeting/seminar", Map.of("title", "Board meeting moved", "start", START.getTime() + 3600000L,
                "end", START.getTime() + 7200000L));
        // Two conflicting revisions: the local leaf and the forced remote leaf.
        assertEquals(2, DatabaseManager.getInstance().getDatabase().getExistingDocument(event.getId()).getConflictingRevisions().size());

        EventConflictActivity activity = open(event);
        View title = activity.findViewById(R.id.title_layout);
        assertEquals("Board meeting moved", text(title, R.id.detail_layout__content_textView_server));
        assertEquals("Board meeting", text(title, R.id.detail_layout__content_textView_local));
        // Sync copies the server value into the local column and hides its button, since both
        // sides now match.
        title.findViewById(R.id.synchro_img).performClick();
        assertEquals("Board meeting moved", text(title, R.id.detail_layout__content_textView_local));
        assertEquals(View.GONE, title.findViewById(R.id.synchro_img).getVisibility());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_save));
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        EvEvent saved = EventController2.findEvent(event.getId());
        assertEquals("Board meeting moved", saved.getTitle());
        // Only the title was copied: start stays START though the remote moved it an hour, and the
        // local note is kept.
        assertEquals(START, saved.getStart());
        assertEquals("Bring the figures", saved.getNote());
        // A single remaining revision means the save left one leaf, with no conflict.
        assertEquals(1, DatabaseManager.getInstance().getDatabase().getExistingDocument(event.getId()).getConflictingRevisions().size());
    }

    // E11
    @Test
    public void eventWithoutConflictShowsTheNoConflictDialog() throws Exception {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_PLANNED, START);
        event.setTitle("Meeting");
        DataAccess.saveEvent(event);
        EventConflictActivity activity = open(event);
        // With no conflicting revisions, the screen shows this dialog, found by its tag, instead
        // of the comparison.
        DialogFragment noConflict = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NO_CONFLICT_DIALOG_TAG");
        assertTrue(noConflict instanceof NoConflictDialog);
        ((AlertDialog) noConflict.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    // E11: the no-conflict dialog had no public empty constructor, so it could not be re-created after a rotation
    @Test
    public void noConflictDialogIsRestoredAfterARotation() throws Exception {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_PLANNED, START);
        event.setTitle("Meeting");
        DataAccess.saveEvent(event);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventConflictActivity.class)
                .putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId());
        ActivityController<EventConflictActivity> controller = Robolectric.buildActivity(EventConflictActivity.class, intent).setup();
        idle();
        // recreate destroys and rebuilds the activity as a configuration change does, so the
        // fragment manager has to re-create the dialog from its class.
        EventConflictActivity activity = controller.recreate().get();
        idle();
        // Looked up on the new activity instance; if the dialog was not restored, this lookup or
        // the cast below fails.
        DialogFragment noConflict = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NO_CONFLICT_DIALOG_TAG");
        ((AlertDialog) noConflict.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stateIsCopiedOnlyAlongTheLifecycle() throws Exception {
        // Only the event state differs on the remote side.
        EvEvent event = conflictingEvent("Meeting/seminar", Map.of("eventState", 400));
        EventConflictActivity activity = open(event);
        View info = activity.findViewById(R.id.info_layout);
        // Copying the state is refused with a toast, and after saving the local pending state is
        // still stored.
        info.findViewById(R.id.synchro_img).performClick();
        assertEquals(activity.getString(R.string.action_state_modif_not_allowed), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_save));
        idle();
        assertEquals(EvEvent.STATE_PENDING, (int) EventController2.findEvent(event.getId()).getState());
    }

    @Test
    public void travelDestinationCanBeCopied() throws Exception {
        // The remote destination is a nested map with a name and coordinates.
        Map<String, Object> elsewhere = Map.of("name", "Airport", "latitude", 49.0097, "longitude", 2.5479);
        EvEvent event = conflictingEvent("Travel", Map.of("destination", elsewhere));
        EventConflictActivity activity = open(event);
        View destination = activity.findViewById(R.id.place_destination_layout);
        // For a Travel event the destination section is shown, with a sync button because the
        // sides differ.
        assertEquals(View.VISIBLE, destination.getVisibility());
        assertEquals(View.VISIBLE, destination.findViewById(R.id.synchro_img).getVisibility());
        destination.findViewById(R.id.synchro_img).performClick();
        assertEquals("Airport", text(destination, R.id.place_destination_layout__content_textView_local));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_save));
        idle();
        assertEquals("Airport", EventController2.findEvent(event.getId()).getDestination().getName());
    }
}
