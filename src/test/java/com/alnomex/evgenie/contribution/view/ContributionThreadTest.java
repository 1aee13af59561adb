/*
 * Robolectric tests that drive the contribution thread screen through the app's own factories and
 * stores, then check both what the screen shows and what was saved. Each test stores an event and
 * its contributions. It then opens the thread, either from a card of the contributions list or
 * from a direct intent. It clicks views and asserts on the views and on the stored data. Helpers
 * walk the view tree for visible message texts, find the thread's input bar by its tag, read the
 * audio view's private MediaPlayer by reflection, and poll with the main looper idled. setUp
 * stores the initial configuration before each test, and tearDown drains background work before
 * resetting shared state.
 */
package com.alnomex.evgenie.contribution.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.contribution.media.ContributionType;
import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvgenieMedia;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.task.BackgroundTask;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ContributionThreadTest {

    /**
     * The Robolectric application, used as the context for intents, cache files and string
     * lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        new ConfigStore().insertInitialConfig();
    }

    @After
    public void tearDown() throws Exception {
        // Draining queued background work before TestSupport.reset keeps tasks the screens started
        // from running after the shared state has been reset.
        settle();
        TestSupport.reset();
    }

    // K2
    @Test
    public void threadShowsRootAndRepliesOpensNestedRepliesAndTakesAReply() throws Exception {
        EvEvent event = store("Retreat");
        // Builds a three-level thread: root "Agenda?", the reply "Yes" under it, and "Good" under
        // "Yes".
        MediaContribution root = message(event, null, "Agenda?");
        MediaContribution yes = message(event, root, "Yes");
        message(event, yes, "Good");

        ContributionDetailMaterialActivity thread = openFromList(event);
        // The root's own text sits in layoutData. At first only direct replies are visible, so
        // "Good" is missing from the list until its parent row is opened.
        assertEquals("Agenda?", ((TextView) thread.findViewById(R.id.layoutData).findViewById(R.id.messageTv)).getText().toString());
        ViewGroup replies = thread.findViewById(R.id.childContributionsLayout);
        assertEquals(List.of("Yes"), shown(replies));
        // opening the thread counts as seen by this user
        assertEquals(1, ContributionFactory.getContributionStats(root.getId())[0]);

        // Clicking the row's layoutReplay expands that reply's own replies. shown sorts its texts,
        // so the expected list is alphabetical and not display order.
        replyRow(replies, "Yes").findViewById(R.id.layoutReplay).performClick();
        assertEquals(List.of("Good", "Yes"), shown(replies));

        View input = inputBar(thread);
        // a contribution not shared yet cannot be answered with a shared reply
        assertEquals(View.GONE, input.findViewById(R.id.sendImgNow).getVisibility());
        ((EditText) input.findViewById(R.id.inputEdt)).setText("See you");
        // sendImg is the plain send. The saved reply is then found in storage by its exact text
        // among the root's direct children.
        input.findViewById(R.id.sendImg).performClick();
        MediaContribution reply = childNamed(root, "See you");
        // the creator moderates the event: a plain reply waits to be done
        assertEquals(-7, reply.getShareState());
        // The new reply shows up in the replies area of the screen that is already open.
        assertTrue(shown(replies).contains("See you"));
    }

    // "send now" shares the reply in the event's state; an empty reply is refused; like toggles
    @Test
    public void sendNowSharesInTheEventStateAnEmptyReplyIsRefusedAndLikeToggles() throws Exception {
        EvEvent event = store("Retreat");
        MediaContribution root = MediaContribution.create(event.getId(), null, null, ContributionType.MSG, "Agenda?");
        // Giving the root the event's share state makes it shared, so sendImgNow is available
        // here, unlike in the first test.
        root.setShareState(event.getState());
        ContributionFactory.saveContribution(root);
        ContributionDetailMaterialActivity thread = open(root);
        View input = inputBar(thread);

        // With the input still empty, the click only shows the toast and saves no child under the
        // root.
        input.findViewById(R.id.sendImgNow).performClick();
        assertEquals(app.getString(R.string.enter_some_text_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(DataAccess.getMediaContributionsFor(root).isEmpty());

        ((EditText) input.findViewById(R.id.inputEdt)).setText("Noon");
        input.findViewById(R.id.sendImgNow).performClick();
        // Casting event.getState() to int makes the assertion compare two ints.
        assertEquals((int) event.getState(), childNamed(root, "Noon").getShareState());

        // Index 1 of the stats array counts likes, and index 0 counts views, as the first test
        // shows. Two clicks on the same like area go 0 → 1 → 0.
        View like = thread.findViewById(R.id.layoutData).findViewById(R.id.layoutLike);
        like.performClick();
        assertEquals(1, ContributionFactory.getContributionStats(root.getId())[1]);
        like.performClick();
        assertEquals(0, ContributionFactory.getContributionStats(root.getId())[1]);
    }

    // K2 photo viewer: a tap on a photo of the thread shows it full screen
    @Test
    public void photoOfTheThreadOpensInThePhotoViewer() throws Exception {
        EvEvent event = store("Retreat");
        File photo = new File(app.getCacheDir(), "beach.png");
        // Writes a real 40×30 PNG into the cache directory so the viewer has an image it can
        // decode.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaContribution root = ContributionFactory.createMediaContribution(event.getId(),
                EvgenieMedia.create(event.getId(), EvgenieMedia.EnumMediaCaptureType.CAMERA, EvgenieMedia.EnumMediaType.IMAGE, null, null, photo.getPath()),
                null, null);
        ContributionDetailMaterialActivity thread = open(root);

        thread.findViewById(R.id.layoutData).findViewById(R.id.mediaImg).performClick();
        // The tap starts a new activity instead of drawing in place. Robolectric only records that
        // intent, so the test builds the viewer from it by hand.
        Intent viewer = shadowOf(thread).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
        PhotoViewerActivity screen = Robolectric.buildActivity(PhotoViewerActivity.class, viewer).setup().get();
        assertFalse(screen.isFinishing());
        // The image is loaded after setup. The test polls for a drawable for up to 250 × 20 ms = 5
        // s.
        waitFor(() -> ((ImageView) screen.findViewById(R.id.iv_photo)).getDrawable() != null);
    }

    // K2 audio player: play, pause, and a second play resumes where the pause left off
    @Test
    public void audioPlayerPausesAndResumesWhereItStopped() throws Exception {
        EvEvent event = store("Retreat");
        File sound = new File(app.getCacheDir(), "talk.mp3");
        // Three bytes, not real audio: ShadowMediaPlayer plays from registered MediaInfo, not from
        // the file's content.
        Files.write(sound.toPath(), new byte[] {1, 2, 3});
        MediaContribution root = ContributionFactory.createMediaContribution(event.getId(),
                EvgenieMedia.create(event.getId(), EvgenieMedia.EnumMediaCaptureType.AUDIO_RECORDER, EvgenieMedia.EnumMediaType.AUDIO, null, null, sound.getPath()),
                null, null);
        ContributionDetailMaterialActivity thread = open(root);
        AudioPlayerView player = thread.findViewById(R.id.layoutData).findViewById(R.id.audioPlayer);
        assertEquals(View.VISIBLE, player.getVisibility());
        // The media info must be keyed on the path the player opens, which is the attachment's
        // content URL, not the path of the file written above.
        File stored = new File(root.getMedia().getAttachments().get(0).getContentURL().toURI());
        // MediaInfo(60000, 0): a 60-second duration and no preparation delay, so playback can
        // start as soon as the looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stored.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));

        View play = player.findViewById(R.id.imageViewPlayer);
        play.performClick();
        // Runs the prepare and start work that the click posted to the main looper.
        ShadowLooper.idleMainLooper();
        MediaPlayer media = mediaPlayer(player);
        assertTrue(media.isPlaying());

        // Advancing the main looper by 5 s moves the shadow player's position forward, so the
        // pause below lands after 0.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        play.performClick();
        assertFalse(media.isPlaying());
        int pausedAt = media.getCurrentPosition();
        assertTrue(pausedAt > 0);

        // No looper time passes between pause and play, so the position on resume must equal
        // pausedAt exactly.
        play.performClick();
        assertTrue(media.isPlaying());
        assertEquals(pausedAt, media.getCurrentPosition());
        // A fourth click toggles the player back to paused.
        play.performClick();
    }

    // K2 video player: a video of the thread is set up on its stored file
    @Test
    public void videoOfTheThreadIsSetUpInThePlayer() throws Exception {
        EvEvent event = store("Retreat");
        File clip = new File(app.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[] {4, 5, 6});
        MediaContribution root = ContributionFactory.createMediaContribution(event.getId(),
                EvgenieMedia.create(event.getId(), EvgenieMedia.EnumMediaCaptureType.CAMERA, EvgenieMedia.EnumMediaType.VIDEO, null, null, clip.getPath()),
                null, null);
        ContributionDetailMaterialActivity thread = open(root);
        JCVideoPlayerStandard player = thread.findViewById(R.id.layoutData).findViewById(R.id.videoPlayer);
        assertEquals(View.VISIBLE, player.getVisibility());
        File stored = new File(root.getMedia().getAttachments().get(0).getContentURL().toURI());
        // The player is set up on the stored attachment's absolute path. Staying in
        // CURRENT_STATE_NORMAL means it was set up but not started.
        assertEquals(stored.getAbsolutePath(), player.url);
        assertEquals(JCVideoPlayer.CURRENT_STATE_NORMAL, player.currentState);
    }

    // K2 text file: a short text shows whole on its card, without the ellipsis of a cut text
    @Test
    public void shortTextOfTheThreadShowsWithoutEllipsis() throws Exception {
        EvEvent event = store("Retreat");
        File note = new File(app.getCacheDir(), "note.txt");
        // A five-byte UTF-8 file. The card must show exactly "Hello", with nothing appended.
        Files.write(note.toPath(), "Hello".getBytes("utf-8"));
        MediaContribution root = ContributionFactory.createMediaContribution(event.getId(),
                EvgenieMedia.create(event.getId(), EvgenieMedia.EnumMediaCaptureType.EXTERN, EvgenieMedia.EnumMediaType.TEXT, null, null, note.getPath()),
                null, null);
        ContributionDetailMaterialActivity thread = open(root);
        assertEquals("Hello", ((TextView) thread.findViewById(R.id.layoutData).findViewById(R.id.messageTv)).getText().toString());
    }

    /**
     * Opens the event's list screen with its visit id, clicks the first card, and starts the
     * thread from the intent that click recorded.
     */
    private ContributionDetailMaterialActivity openFromList(EvEvent event) {
        Intent list = new Intent(app, ContributionsListMaterialActivity.class).putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId());
        ContributionsListMaterialActivity screen = Robolectric.buildActivity(ContributionsListMaterialActivity.class, list).setup().get();
        RecyclerView cards = screen.findViewById(R.id.contributions_recycler_view);
        // Creates and binds a holder for position 0 directly instead of reading a laid-out child,
        // so the event must have at least one contribution.
        RecyclerView.ViewHolder card = cards.getAdapter().createViewHolder(cards, cards.getAdapter().getItemViewType(0));
        cards.getAdapter().bindViewHolder(card, 0);
        ((ContributionViewHolder) card).cardView.performClick();
        return start(shadowOf(screen).getNextStartedActivity());
    }

    /** As the feed's reply button opens a thread. */
    private ContributionDetailMaterialActivity open(MediaContribution contribution) {
        return start(new Intent(app, ContributionDetailMaterialActivity.class)
                .putExtra("com.alnomex.evgenie.contribution.view.EXTRA_CONTRIBUTION_ID", contribution.getId())
                .putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", contribution.getEventId())
                .putExtra("com.alnomex.evgenie.EXTRA_HANDLE_NEW_OR_NOT", true));
    }

    private static ContributionDetailMaterialActivity start(Intent intent) {
        // setup() runs the activity through create, start and resume. Idling the main looper then
        // runs what the activity posted, before any view is inspected.
        ContributionDetailMaterialActivity thread = Robolectric.buildActivity(ContributionDetailMaterialActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return thread;
    }

    private EvEvent store(String title) {
        // Saves through the native controller with no refresh listener and returns the event as
        // read back from storage.
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date(), 0);
        event.setTitle(title);
        EventNativeController.getInstance().createOrUpdateEvent(app, null, event);
        return EventController2.findEvent(event.getId());
    }

    private static MediaContribution message(EvEvent event, MediaContribution parent, String text) {
        // A null parent makes a root contribution; otherwise the new one is a reply pointing at
        // the parent's id.
        MediaContribution contribution = MediaContribution.create(event.getId(), parent == null ? null : parent.getId(), null, ContributionType.MSG, text);
        ContributionFactory.saveContribution(contribution);
        return contribution;
    }

    /**
     * Only direct children are searched, by exact message text. The AssertionError names the
     * missing text.
     */
    private static MediaContribution childNamed(MediaContribution parent, String text) {
        for (MediaContribution child : DataAccess.getMediaContributionsFor(parent)) {
            if (text.equals(child.getMessage())) {
                return child;
            }
        }
        throw new AssertionError("no reply " + text);
    }

    /** The texts of the replies the user sees, sorted. */
    private static List<String> shown(View view) {
        // A hidden view returns nothing for its whole subtree, so nested replies count only when
        // expanded. Every level sorts, so the final list is sorted too.
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view.getId() == R.id.messageTv) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        Collections.sort(texts);
        return texts;
    }

    /** The thread's own input bar (each reply has one of its own too). */
    private static View inputBar(ContributionDetailMaterialActivity thread) {
        // Only direct children of rootView are checked, so the input bars inside reply rows,
        // deeper in the tree, are never matched.
        ViewGroup root = thread.findViewById(R.id.rootView);
        for (int i = 0; i < root.getChildCount(); i++) {
            if ("inputLayout".equals(root.getChildAt(i).getTag())) {
                return root.getChildAt(i);
            }
        }
        throw new AssertionError("no input bar");
    }

    private static View replyRow(ViewGroup replies, String text) {
        // Returns the first direct child of the replies area whose visible texts include the given
        // text.
        for (int i = 0; i < replies.getChildCount(); i++) {
            if (shown(replies.getChildAt(i)).contains(text)) {
                return replies.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static MediaPlayer mediaPlayer(AudioPlayerView view) throws Exception {
        // Reads the view's private "player" field. assertNotNull fails the test if the player has
        // not yet been created, so this is called only after a play click.
        Field field = AudioPlayerView.class.getDeclaredField("player");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(view);
        assertNotNull(player);
        return player;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times with a 20 ms sleep, which is about 5 s. It idles the main looper
        // each round so posted callbacks can run, and the final assert fails if the condition
        // still does not hold.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void settle() throws InterruptedException {
        // Each of the three rounds queues one task on AsyncTask.SERIAL_EXECUTOR and one
        // BackgroundTask. It waits up to 5 s for both to count down, then idles the main looper.
        // Later rounds reach work that earlier rounds caused to be queued. A timeout is ignored
        // and does not fail the test.
        for (int i = 0; i < 3; i++) {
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
