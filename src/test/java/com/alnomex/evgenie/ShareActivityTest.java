/*
 * Exercises ShareActivity as an ACTION_SEND target. A small file written to the cache directory is
 * shared, the first event row and the copy or move option are ticked, and Import is pressed.
 * Results are read from the latest toast, the file system and DataAccess media contributions.
 * Other tests cover a content URI with no cursor, and vCalendar files, which go to
 * EventDetailActivity both when shared and when picked in the Import fragment hosted by
 * WrappedFragmentsActivity. Each test starts with the initial configuration inserted and ends with
 * TestSupport.reset.
 */
package com.alnomex.evgenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.RadioButton;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.dataimport.ImportFragment;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvgenieMedia;
import com.alnomex.evgenie.model.MediaContribution;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Set;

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
public class ShareActivityTest {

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
     * Saves with no refresh listener, so nothing here waits for a save callback.
     */
    private EvEvent store(String title) {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date(), 0);
        event.setTitle(title);
        EventNativeController.getInstance().createOrUpdateEvent(app, null, event);
        return event;
    }

    /** Another app shares a file with the app (ACTION_SEND with the file as stream). */
    private static Intent send(File file, String type) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    private File sharedFile(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        // The contents do not matter: only the file's existence and name are checked.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    /** Shares the file, ticks the event's row, picks copy or move and presses Import. */
    private ShareActivity share(File file, boolean move) {
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, send(file, "image/jpeg")).setup().get();
        // The idle lets the event list fill before row 0 is read. getChildAt(0) is the first row
        // on screen, so with no stored event the lookup below throws NullPointerException.
        ShadowLooper.idleMainLooper();
        ListView events = screen.getListView();
        ((RadioButton) events.getChildAt(0).findViewById(R.id.radioButton)).setChecked(true);
        ((RadioButton) screen.findViewById(move ? R.id.radioButtonMove : R.id.radioButtonCopy)).setChecked(true);
        // The radio buttons are set with setChecked rather than clicks, and Import then reads
        // their state.
        screen.findViewById(R.id.buttonImport).performClick();
        return screen;
    }

    // K7
    @Test
    public void sharedImageIsCopiedIntoThePickedEvent() throws Exception {
        EvEvent event = store("Open day");
        File poster = sharedFile("poster.jpg");
        ShareActivity screen = share(poster, false);

        // A copy must toast, finish the screen and keep the source. It must also store exactly one
        // contribution whose media is EXTERN and whose first attachment keeps the shared file's
        // name.
        assertEquals(app.getString(R.string.share_file_copied), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertTrue(poster.exists());
        Set<MediaContribution> stored = DataAccess.getMediaContributionsBy(event.getId());
        assertEquals(1, stored.size());
        EvgenieMedia media = stored.iterator().next().getMedia();
        assertEquals(EvgenieMedia.EnumMediaCaptureType.EXTERN, media.getCaptureType());
        assertEquals("poster.jpg", media.getAttachments().get(0).getName());
    }

    // K7: a moved file leaves its place and is attached once
    @Test
    public void movedFileIsAttachedOnceAndLeavesItsPlace() throws Exception {
        EvEvent event = store("Open day");
        File poster = sharedFile("flyer.jpg");
        share(poster, true);
        assertEquals(app.getString(R.string.share_file_moved), ShadowToast.getTextOfLatestToast());
        // After a move the source file is gone, and the event still has exactly one contribution.
        assertFalse(poster.exists());
        assertEquals(1, DataAccess.getMediaContributionsBy(event.getId()).size());
    }

    // K7: a shared content:// image whose provider answers no cursor opens the screen (no NullPointerException)
    @Test
    public void sharedContentUriWithoutCursorOpensAndImportSaysNoFile() {
        // No content provider is set up for this authority here, so the screen gets no cursor for
        // the URI. Import must then toast that there is no file, and creating the screen must not
        // throw.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.gallery/images/7"));
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        screen.findViewById(R.id.buttonImport).performClick();
        assertEquals(app.getString(R.string.share_no_file_to_import), ShadowToast.getTextOfLatestToast());
    }

    // K7: a shared vCalendar file, and one picked in the drawer's Import view, open the event screen with it
    @Test
    public void vCalendarFileOpensTheEventScreenWithIt() throws Exception {
        File invitation = sharedFile("meeting.vcs");
        // For the vCalendar type, setup already starts EventDetailActivity with the file's URI and
        // MIME type and finishes the share screen.
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, send(invitation, "text/x-vCalendar")).setup().get();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Uri.fromFile(invitation), opened.getData());
        assertEquals("text/x-vCalendar", opened.getType());
        assertTrue(screen.isFinishing());

        // The ActivityToOpen extra selects which fragment the wrapper hosts.
        Intent drawerImport = new Intent(app, WrappedFragmentsActivity.class).putExtra("com.alnomex.evgenie.ActivityToOpen", "Import");
        Activity wrapper = Robolectric.buildActivity(WrappedFragmentsActivity.class, drawerImport).setup().get();
        ImportFragment importView = null;
        // If no hosted fragment is an ImportFragment, importView stays null and the click below
        // throws NullPointerException.
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) wrapper).getSupportFragmentManager().getFragments()) {
            if (f instanceof ImportFragment) {
                importView = (ImportFragment) f;
            }
        }
        importView.getView().findViewById(R.id.buttonImport).performClick();
        // The chooser is started from the wrapper activity, not from the application.
        Intent chooser = shadowOf(wrapper).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // onActivityResult is called directly with request code 1, RESULT_OK and the file's URI,
        // as the picker's answer. The fragment must then open EventDetailActivity with that URI.
        importView.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(invitation)));
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Uri.fromFile(invitation), opened.getData());
    }
}
