/*
 * Tests the moderation paths for contributions. The first test signs in an Android account so
 * contributions record a creator, then uses each card's popup menu to open the edit screen and to
 * delete the user's own to-be-done message. The second opens the moderator screen from the list's
 * menu, checks the count for each category, moves a selected contribution into the category marked
 * as current, and deletes another. Helpers find cards, rows and categories by their displayed
 * text, either by binding fresh view holders or by scanning child views, and throw AssertionError
 * when nothing matches.
 */
package com.alnomex.evgenie.contribution.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.contribution.media.ContributionType;
import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.couchbase.ConfigStore;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.task.BackgroundTask;

import java.util.Date;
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
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ContributionModerationTest {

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

    // K3 edit screen, and the card menu's delete offered for the user's own contribution to be done
    @Test
    public void cardMenuOpensTheEditScreenAndDeletesOwnContributionToBeDone() throws Exception {
        // contributions record their creator for a signed-in user (device id in the Android account)
        Bundle user = new Bundle();
        user.putString("com.alnomex.evgenie.EXTRA_EVGENIE_ACCOUNT_USER_ID", "device-1");
        // The account carries the user id in its user-data bundle, so contributions saved after
        // this record a creator.
        AccountManager.get(app).addAccountExplicitly(new Account("me@mail.example", "com.alnomex.evgenie.app"), null, user);
        EvEvent event = store("Fair");
        // Share state -1 lands in the New category and -7 in To be done, as the moderator counts
        // below show.
        MediaContribution fresh = message(event, "Stand plan", -1);
        MediaContribution todo = message(event, "Flyers", -7);
        ContributionsListMaterialActivity list = openList(event);
        RecyclerView cards = list.findViewById(R.id.contributions_recycler_view);

        PopupMenu menu = popup(card(cards, "Stand plan"));
        // Delete stays hidden for the new message, although it is the user's own; it is shown for
        // the to-be-done one below.
        assertFalse(menu.getMenu().findItem(R.id.menuItemDelete).isVisible());
        // The listener is called directly, as a menu tap would call it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menuItemEdit));
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(ContributionEditActivity.class.getName(), edit.getComponent().getClassName());
        ContributionEditActivity screen = Robolectric.buildActivity(ContributionEditActivity.class, edit).setup().get();
        assertEquals("Stand plan", ((TextView) screen.findViewById(R.id.layoutData).findViewById(R.id.messageTv)).getText().toString());

        menu = popup(card(cards, "Flyers"));
        assertTrue(menu.getMenu().findItem(R.id.menuItemDelete).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menuItemDelete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only the to-be-done message is deleted; the new one is still found.
        assertNull(ContributionFactory.findContribution(todo.getId()));
        assertEquals(fresh.getId(), ContributionFactory.findContribution(fresh.getId()).getId());
    }

    // K3 moderator screen: categories with counts, move a selection to the event's state, hide one
    @Test
    public void moderatorMovesASelectionToTheCurrentStateAndHidesAnother() throws Exception {
        EvEvent event = store("Fair");
        MediaContribution fresh = message(event, "Stand plan", -1);
        MediaContribution todo = message(event, "Flyers", -7);
        ContributionsListMaterialActivity list = openList(event);
        // The moderator screen is started for a result and built from that intent.
        shadowOf(list).clickMenuItem(R.id.action_moderation);
        ContributionModeratorRecyclableActivity screen = Robolectric.buildActivity(ContributionModeratorRecyclableActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();

        ViewGroup categories = screen.findViewById(R.id.menuContainer);
        // Counts: one new (-1), one to be done (-7), none posted.
        assertEquals("1", counter(categories, app.getString(R.string.contribution__new)));
        assertEquals("1", counter(categories, app.getString(R.string.contribution__to_be_done)));
        assertEquals("0", counter(categories, app.getString(R.string.contribution__posted)));
        // now starts as the New category and is replaced by whichever category shows its tvNow
        // marker, the one matching the event's current state.
        View now = category(categories, app.getString(R.string.contribution__new));
        for (int i = 0; i < categories.getChildCount(); i++) {
            if (categories.getChildAt(i).findViewById(R.id.tvNow).getVisibility() == View.VISIBLE) {
                now = categories.getChildAt(i);
            }
        }

        // nothing selected: the category opens
        category(categories, app.getString(R.string.contribution__new)).performClick();
        RecyclerView rows = screen.findViewById(R.id.expandableListView);
        // Tapping the avatar selects the row; with a selection, clicking a category moves it there
        // instead of opening it.
        row(rows, "Stand plan").findViewById(R.id.avatarImg).performClick();
        now.performClick();
        // The move runs in the background, so wait until the stored share state equals the event's
        // state.
        waitFor(() -> ContributionFactory.findContribution(fresh.getId()).getShareState() == event.getState());

        category(screen.findViewById(R.id.menuContainer), app.getString(R.string.contribution__to_be_done)).performClick();
        RecyclerView todoRows = screen.findViewById(R.id.expandableListView);
        // The rows load asynchronously; row throws AssertionError until "Flyers" is bound, which
        // counts here as not yet.
        waitFor(() -> {
            try {
                return row(todoRows, "Flyers") != null;
            } catch (AssertionError notYet) {
                return false;
            }
        });
        row(todoRows, "Flyers").findViewById(R.id.avatarImg).performClick();
        // With "Flyers" selected, the Delete category asks for confirmation.
        category(screen.findViewById(R.id.menuContainer), app.getString(R.string.delete)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete also runs in the background, so wait until the contribution can no longer be
        // found.
        waitFor(() -> ContributionFactory.findContribution(todo.getId()) == null);
    }

    private ContributionsListMaterialActivity openList(EvEvent event) {
        Intent intent = new Intent(app, ContributionsListMaterialActivity.class).putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId());
        ContributionsListMaterialActivity list = Robolectric.buildActivity(ContributionsListMaterialActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return list;
    }

    private static View card(RecyclerView cards, String text) {
        RecyclerView.Adapter adapter = cards.getAdapter();
        // Searches every item except the last.
        for (int i = 0; i < adapter.getItemCount() - 1; i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(cards, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (text.equals(((TextView) holder.itemView.findViewById(R.id.messageTv)).getText().toString())) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no card " + text);
    }

    private static PopupMenu popup(View card) {
        card.findViewById(R.id.actionImg).performClick();
        // Clicking the action image shows a popup, fetched as the latest one.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static View row(RecyclerView rows, String text) {
        RecyclerView.Adapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView message = holder.itemView.findViewById(R.id.messageTv);
            if (message != null && text.equals(message.getText().toString())) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Categories are matched by the text of their titleTv.
     */
    private static View category(ViewGroup categories, String name) {
        for (int i = 0; i < categories.getChildCount(); i++) {
            View item = categories.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(R.id.titleTv)).getText().toString())) {
                return item;
            }
        }
        throw new AssertionError("no category " + name);
    }

    private static String counter(ViewGroup categories, String name) {
        return ((TextView) category(categories, name).findViewById(R.id.counterTv)).getText().toString();
    }

    private EvEvent store(String title) {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date(), 0);
        event.setTitle(title);
        EventNativeController.getInstance().createOrUpdateEvent(app, null, event);
        return EventController2.findEvent(event.getId());
    }

    private static MediaContribution message(EvEvent event, String text, int shareState) {
        MediaContribution contribution = MediaContribution.create(event.getId(), null, null, ContributionType.MSG, text);
        contribution.setShareState(shareState);
        ContributionFactory.saveContribution(contribution);
        return contribution;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 tries, 20 ms apart, idling the main looper between checks; the final assert
        // fails if the condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Three rounds, each waiting up to five seconds for a marker on AsyncTask's serial executor
     * and one BackgroundTask, then idling the main looper, so follow-up work is drained before
     * tearDown resets.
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
