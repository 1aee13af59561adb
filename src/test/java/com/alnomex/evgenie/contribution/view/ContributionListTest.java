/*
 * Drives the contribution list screens with Robolectric. One test saves three messages with
 * different share states, opens the event's list through a contribution notification's content
 * intent, filters the list and opens a thread. The other opens the feed, adds a contribution while
 * it is shown, and checks the new-items banner and the reload. Helpers bind fresh view holders
 * from the adapter to read the texts the list would show. settle and waitFor join background work
 * with the main looper, since the feed sets its adapter asynchronously.
 */
package com.alnomex.evgenie.contribution.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import com.alnomex.evgenie.model.EvEventNotificationFactory;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.notification.NotificationNativeController;
import com.alnomex.evgenie.task.BackgroundTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ContributionListTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        new ConfigStore().insertInitialConfig();
    }

    @After
    public void tearDown() throws Exception {
        settle();
        TestSupport.reset();
    }

    // K1
    @Test
    public void contributionNoticeOpensTheEventsListWhichFiltersAndOpensAThread() throws Exception {
        EvEvent event = store("Team day");
        // hello's id goes into the notification; the other two give a to-be-done and a posted
        // contribution.
        MediaContribution hello = contribute(event, "Hello", -1, false);
        contribute(event, "Slides", -7, false);
        contribute(event, "Minutes", 100, true);

        NotificationNativeController.getInstance().showNotification(
                EvEventNotificationFactory.getContributionNotification(event.getId(), hello.getId(), "Hello"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's PendingIntent is read back as the intent it would fire, so the screen
        // opens as a tap would open it.
        Intent opened = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        ContributionsListMaterialActivity screen = Robolectric.buildActivity(ContributionsListMaterialActivity.class, opened).setup().get();
        // the change notices of the saves above reach the list
        settle();
        // Once the list is open from the notice, no pending event notification is counted.
        assertEquals(0, DataAccess.getEventNotificationCount());

        RecyclerView list = screen.findViewById(R.id.contributions_recycler_view);
        // shown sorts the texts, so this is alphabetical order, not the list's own order.
        assertEquals(List.of("Hello", "Minutes", "Slides"), shown(list));

        shadowOf(screen).clickMenuItem(R.id.action_filter);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks item 1 of the filter dialog; after confirming, only "Slides", saved with -7, is
        // listed.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Slides"), shown(list));

        // Clicking a freshly bound holder's card starts the thread screen for the event.
        RecyclerView.ViewHolder card = holder(list, 0);
        ((ContributionViewHolder) card).cardView.performClick();
        Intent thread = shadowOf(screen).getNextStartedActivity();
        assertEquals(ContributionDetailMaterialActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals(event.getId(), thread.getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID"));
    }

    // K1 feed tab: all contributions, a banner counts the new ones, a tap on it reloads
    @Test
    public void feedShowsAllContributionsAndANoticeOfNewOnes() throws Exception {
        EvEvent party = store("Party");
        EvEvent trip = store("Trip");
        contribute(party, "Cake", -1, false);
        contribute(trip, "Tickets", -1, false);

        FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // start launches from the given activity; the feed is then built from the recorded intent.
        ContributionFeedActivity2.start(main);
        ContributionFeedActivity2 screen = Robolectric.buildActivity(ContributionFeedActivity2.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = screen.findViewById(R.id.contributions_recycler_view);
        // The feed sets its adapter asynchronously, so wait until one is there.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(List.of("Cake", "Tickets"), shown(list));

        // Saved while the feed is open: it is not listed yet, only counted in the banner.
        contribute(trip, "Passports", -1, false);
        ShadowLooper.idleMainLooper();
        TextView banner = screen.findViewById(R.id.textViewRefresh);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(app.getString(R.string.count_new_contributions, 1), banner.getText().toString());

        // The reload installs a new adapter, so a change of identity marks that the reload is
        // done.
        RecyclerView.Adapter before = list.getAdapter();
        banner.performClick();
        waitFor(() -> list.getAdapter() != before);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(List.of("Cake", "Passports", "Tickets"), shown(list));
    }

    private EvEvent store(String title) {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date(), 0);
        event.setTitle(title);
        EventNativeController.getInstance().createOrUpdateEvent(app, null, event);
        return EventController2.findEvent(event.getId());
    }

    private static MediaContribution contribute(EvEvent event, String text, int shareState, boolean posted) {
        MediaContribution contribution = MediaContribution.create(event.getId(), null, null, ContributionType.MSG, text);
        // The share state is set before the save, so it is stored with the contribution.
        contribution.setShareState(shareState);
        if (posted) {
            contribution.setPosted();
        }
        ContributionFactory.saveContribution(contribution);
        return contribution;
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creates and binds a new holder for the position as the RecyclerView would, without
        // layout having run.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** The texts of the cards as the list binds them, sorted. */
    private static List<String> shown(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView message = holder(list, i).itemView.findViewById(R.id.messageTv);
            // Rows whose layout has no messageTv are skipped.
            if (message != null) {
                texts.add(message.getText().toString());
            }
        }
        Collections.sort(texts);
        return texts;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 tries, 20 ms apart (about five seconds), idling the main looper between
        // checks so posted results arrive; the final assert fails if the condition still does not
        // hold.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Three rounds, each waiting up to five seconds for a marker on AsyncTask's serial executor
     * and one BackgroundTask, then idling the main looper.
     */
    private static void settle() throws InterruptedException {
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
