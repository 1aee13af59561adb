/*
 * Shows the lifecycle of one event, loaded by the visit id passed in the starting intent, and
 * closes at once with a toast when no lifecycle data is available. The screen hosts a timeline
 * fragment and a milestone detail fragment. showMilestoneDetail and showMilestone hide, add, reuse
 * or update the detail panel. The options menu is rebuilt from the current milestone's actions,
 * next tasks and transitions. Running any of these executes the action, reloads the event, posts a
 * menu rebuild and hides the detail panel. Closing returns RESULT_OK with the starting intent.
 */
package com.alnomex.evgenie.lifecycle.view;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.animation.ActivityTransitions;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.contribution.view.ContributionsListMaterialActivity;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.lifecycle.action.ActionFactory;
import com.alnomex.evgenie.lifecycle.action.ActionIcons;
import com.alnomex.evgenie.lifecycle.action.LifecycleAction;
import com.alnomex.evgenie.lifecycle.action.MilestoneHelper;
import com.alnomex.evgenie.lifecycle.action.StateChangeAction;
import com.alnomex.evgenie.lifecycle.action.TaskActionFactory;
import com.alnomex.evgenie.lifecycle.model.Milestone;
import com.alnomex.evgenie.lifecycle.model.def.MilestoneAction;
import com.alnomex.evgenie.lifecycle.model.def.TaskDef;
import com.alnomex.evgenie.lifecycle.model.def.Transition;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.UiHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LifecycleActivity extends EvAppCompatActivity {
    private static final Logger logger = LoggerFactory
            .getLogger(LifecycleActivity.class);

    /**
     * Kept after the first show so later shows reuse the same instance; it is not saved across
     * recreation and is recovered by tag in showMilestoneDetail.
     */
    private MilestoneDetailFragment detailFragment;
    private EvEvent event;
    /**
     * Tracks whether the detail panel is currently shown; saved and restored through the instance
     * state so a rotation keeps it.
     */
    private boolean detailVisible;
    /**
     * Set once updateLifecycle has stored the lifecycle; carried through the saved instance state.
     */
    private boolean lifecycleUpdated;
    /**
     * Created in onCreate on the UI thread, so runnables posted by postRefresh run on that
     * thread's looper.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lifecycle_activity_layout);
        handler = new Handler();

        event = EventController2.findEvent(getIntent().getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID"));
        // The lifecycle sits under the event's admin data, so a missing event, missing admin data
        // or missing lifecycle all lead to the same toast and finish.
        if (event == null || event.getEventAdminData() == null || event.getEventAdminData().getLifecycle() == null) {
            Toast.makeText(this, R.string.no_available_lifecycle_data, Toast.LENGTH_LONG).show();
            finish();
        }

        if (savedInstanceState != null) {
            // Reads back the flags written in onSaveInstanceState under the same keys.
            detailVisible = savedInstanceState.getBoolean("com.alnomex.evgenie.KEY_DETAIL_VISIBILITY");
            lifecycleUpdated = savedInstanceState.getBoolean("com.alnomex.evgenie.KEY_LIFECYCLE_UPDATED");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar;

        actionBar = getSupportActionBar();
        // Any failure while configuring the action bar, including a null bar, is swallowed so the
        // rest of setup still runs.
        try {
            assert actionBar != null;
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
            actionBar.setTitle(event.getTitle());
            actionBar.setSubtitle(R.string.lifecycle_view_subtitle);

        } catch (Exception e) {
        }

        // The toolbar title, when its view can be found, acts as a second close control with the
        // same result as back or home.
        TextView titleView = UiHelper.getToolbarTitleView(toolbar);
        if (titleView != null) {
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    closeWithResult();
                }
            });
        }

        try {

            // After recreation the fragment manager restores the timeline fragment itself, so it
            // is looked up by tag first; adding it unconditionally would stack a second timeline
            // in content_frame.
            Fragment timelineFragment = getSupportFragmentManager()
                    .findFragmentByTag("TimelineFragment");
            if (timelineFragment == null) {
                timelineFragment = new MilestoneTimelineFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_frame,
                                timelineFragment,
                                "TimelineFragment").commit();
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same path as home so the caller always gets RESULT_OK.
        closeWithResult();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("com.alnomex.evgenie.KEY_DETAIL_VISIBILITY", detailVisible);
        outState.putBoolean("com.alnomex.evgenie.KEY_LIFECYCLE_UPDATED", lifecycleUpdated);
    }

    @Override
    public synchronized boolean onCreateOptionsMenu(final Menu menu) {

        try {

            // The static items from menu_lifecycle are inflated first, so they survive even if
            // building the dynamic items below throws.
            getMenuInflater().inflate(R.menu.menu_lifecycle, menu);

            try {

                // The inner catch keeps a failure in the lifecycle data from losing the static
                // items; the method still returns true so the menu is displayed.
                Milestone currentMilestone = MilestoneHelper.findCurrentMilestone(event
                        .getEventAdminData().getLifecycle());

                if (currentMilestone != null) {
                    for (final MilestoneAction action : currentMilestone
                            .getMilestoneDef().getActions()) {
                        // All dynamic items share group 111 and item id 0, so they are told apart
                        // only by their click listeners; since each listener returns true on
                        // success, onOptionsItemSelected is not reached for them. Actions without
                        // a light icon are added as text-only items.
                        Integer lightIconId = ActionIcons.getLightIconId(action);
                        if (lightIconId != null)
                            menu.add(111, 0, 0,
                                    "" + action.getLabel())
                                    .setIcon(lightIconId)
                                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            return runMilestoneAction(action);
                                        }
                                    }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        else
                            menu.add(111, 0, 0,
                                    "" + action.getLabel())
                                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            return runMilestoneAction(action);
                                        }
                                    }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }

                    for (final TaskDef task : currentMilestone
                            .getMilestoneDef().getNextTasks()) {
                        // A task is listed only when TaskActionFactory yields an action for it,
                        // which is the same factory runTask later calls.
                        if (TaskActionFactory.create(task) != null) {
                            Integer lightIconId = ActionIcons.getTaskIconId(task);
                            if (lightIconId != null)
                                menu.add(111, 0, 0,
                                        "" + task.getLabel())
                                        .setIcon(lightIconId)
                                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem item) {
                                                return runTask(task);
                                            }
                                        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                            else
                                menu.add(111, 0, 0,
                                        "" + task.getLabel())
                                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem item) {
                                                return runTask(task);
                                            }
                                        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        }
                    }

                    for (final Transition t : currentMilestone
                            .getMilestoneDef().getTransitions()) {
                        // Only transitions whose input state equals the event's current state are
                        // offered; for example, with the event in state 2, a transition with
                        // stateIn 3 is skipped.
                        if (t.getStateIn() == event.getState()) {
                            menu.add(111, 0, 0,
                                    "" + t.getActionLabel())
                                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            return runTransition(t);
                                        }
                                    }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                        }
                    }
                }

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        return true;
    }

    /**
     * The current milestone is looked up again at click time instead of being captured when the
     * menu was built. The order matters: execute changes the lifecycle, refreshTimeline reloads
     * the event, postRefresh rebuilds the menu for the new milestone, and the detail panel is
     * hidden. Any failure is logged and returns false, leaving the click unconsumed.
     */
    private boolean runMilestoneAction(MilestoneAction action) {
        if (action != null) {
            try {
                LifecycleAction lifecycleAction = ActionFactory.create(action);

                lifecycleAction.setUp(LifecycleActivity.this, event, action,
                        MilestoneHelper.findCurrentMilestone(event
                                .getEventAdminData().getLifecycle()));
                lifecycleAction.execute();
                refreshTimeline();
                postRefresh();
                showMilestoneDetail(false, null);
                return true;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        return false;
    }

    /**
     * Mirrors runMilestoneAction, but the action comes from TaskActionFactory and is set up with
     * the task definition.
     */
    private boolean runTask(TaskDef task) {
        if (task != null) {
            try {
                LifecycleAction lifecycleAction = TaskActionFactory.create(task);
                lifecycleAction.setUp(LifecycleActivity.this, event, task,
                        MilestoneHelper.findCurrentMilestone(event
                                .getEventAdminData().getLifecycle()));
                lifecycleAction.execute();
                refreshTimeline();
                postRefresh();
                showMilestoneDetail(false, null);
                return true;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        return false;
    }

    /**
     * Runs a transition chosen on the milestone detail (its button view and transition name are
     * not used).
     */
    public final void doTransition(View view, Transition transition, String transitionName) {
        runTransition(transition);
    }

    /**
     * The transition's output state is the state the StateChangeAction moves the event to; the
     * action is bound to this activity, the event and the transition before execute, then the same
     * refresh sequence follows.
     */
    private boolean runTransition(Transition transition) {
        if (transition != null) {
            try {
                StateChangeAction action = new StateChangeAction(
                        transition.getStateOut());
                action.bindTransition(LifecycleActivity.this, event,
                        transition);
                action.execute();
                refreshTimeline();
                postRefresh();
                showMilestoneDetail(false, null);

                return true;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                closeWithResult();
                return true;
            } else if (id == R.id.action_shared_contribs) {
                // The contributions list is opened for the input state of the current milestone;
                // if any step of the lookup fails, currentState stays null, nothing opens, but the
                // item is still reported as handled.
                Integer currentState = null;
                try {
                    currentState = MilestoneHelper.findCurrentMilestone(
                            event.getEventAdminData().getLifecycle()).getMilestoneDef().getStateIn();
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }

                if (currentState != null) {
                    ContributionsListMaterialActivity.startRelativeTo(this, event.getId(), currentState);
                }
                return true;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        // Items not handled above, or a failure in handling them, fall back to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * With false, hides the detail fragment if present, whatever detailVisible says. With true,
     * it does nothing while the panel is already marked visible. The first show adds a new
     * fragment. Later shows reuse the kept instance, update its milestone, and show it again
     * rather than adding it a second time.
     */
    public final synchronized void showMilestoneDetail(boolean showOrHide,
                                                       Milestone milestone) {
        if (!showOrHide) {
            Fragment detailClose = getSupportFragmentManager()
                    .findFragmentByTag("MilestoneDetailFragment");
            if (detailClose != null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
                        .hide(detailClose).commit();
                // The flag is cleared only when a detail fragment exists; without one, hiding is a
                // no-op and the flag is left as it was.
                detailVisible = false;
            }
        } else {
            if (!detailVisible) {
                // The detailFragment field is not restored after recreation, so a restored detail
                // fragment is picked up by tag and shown again rather than added a second time.
                Fragment restored = getSupportFragmentManager()
                        .findFragmentByTag("MilestoneDetailFragment");
                if (detailFragment == null && restored instanceof MilestoneDetailFragment)
                    detailFragment = (MilestoneDetailFragment) restored;
                if (detailFragment == null) {
                    detailFragment = new MilestoneDetailFragment();
                    Bundle args = new Bundle();
                    // Passing the milestone as a serializable argument lets the fragment get it
                    // back when the system recreates it.
                    args.putSerializable("com.alnomex.evgenie.EXTRA_MILESTONE", milestone);
                    detailFragment.setArguments(args);
                    FragmentTransaction transaction = getSupportFragmentManager()
                            .beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter_from_right,
                            R.anim.exit_to_left);
                    transaction.add(R.id.content_frame, detailFragment,
                            "MilestoneDetailFragment").commit();
                } else {
                    // A reused fragment receives the new milestone directly before it is shown
                    // again.
                    detailFragment.setMilestone(milestone);
                    FragmentTransaction transaction = getSupportFragmentManager()
                            .beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter_from_right,
                            R.anim.exit_to_left);
                    transaction.show(detailFragment).commit();
                }
                // Set after the add or show is committed, so repeated calls with true do nothing
                // until a hide clears it.
                detailVisible = true;
            }
        }
    }

    /**
     * Called with a milestone to display: while the panel is visible it only swaps the milestone
     * in place without a fragment transaction; otherwise it shows the panel through
     * showMilestoneDetail.
     */
    public final void showMilestone(Milestone m) {
        try {
            if (detailVisible) {
                Fragment f = getSupportFragmentManager()
                        .findFragmentByTag("MilestoneDetailFragment");
                if (f != null && f instanceof MilestoneDetailFragment) {
                    ((MilestoneDetailFragment) f).setMilestone(m);
                }
            } else {
                showMilestoneDetail(true, m);
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Returns the event held now, which refreshTimeline may have replaced with a freshly loaded
     * copy.
     */
    public final EvEvent getEvent() {
        return event;
    }

    /**
     * Refreshes only the timeline; unlike the action paths it does not rebuild the options menu.
     */
    public final void refresh() {
        this.refreshTimeline();
    }

    public final void refreshTimeline() {
        try {
            // The event is reloaded by id so the timeline and menu see changes made by actions; if
            // it is not found, the old instance is kept.
            EvEvent evEvent = EventController2.findEvent(event.getId());
            if (evEvent != null)
                event = evEvent;

            Fragment timelineFragment = getSupportFragmentManager().findFragmentByTag("TimelineFragment");
            if (timelineFragment != null && timelineFragment instanceof MilestoneTimelineFragment) {
                ((MilestoneTimelineFragment) timelineFragment).refresh();
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    public final void updateLifecycle() {
        try {
            // Stores the lifecycle currently held on the event; the flag below is set only if this
            // call did not throw, while a failure redrawing the milestones bar does not stop it.
            EventNativeController.getInstance().replaceLifecycle(
                    event.getEventAdminData().getLifecycle());

            try {
                Fragment timelineFragment = getSupportFragmentManager().findFragmentByTag("TimelineFragment");
                if (timelineFragment != null && timelineFragment instanceof MilestoneTimelineFragment) {
                    ((MilestoneTimelineFragment) timelineFragment).invalidateMilestonesBar();
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
            lifecycleUpdated = true;
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }

    }

    final void closeWithResult() {
        // The starting intent is sent back unchanged as the result data; the slide animation is
        // applied after finish so it replaces the default exit transition.
        setResult(RESULT_OK, getIntent());
        finish();
        ActivityTransitions.slideInFromLeft(this);
    }

    public final void postRefresh() {
        // Posting defers the menu invalidation until the current click callback has returned, so
        // the menu is not rebuilt while one of its own item listeners is still running.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    supportInvalidateOptionsMenu();
                } catch (Exception ex) {
                    logger.error(ex.getMessage());
                }
            }
        });
    }
}
