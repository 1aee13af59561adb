/*
 * Shows a visit's media contributions in a RecyclerView, grouped by category, and lets a moderator
 * move the selected ones to another category or hide them. onCreate reads the visit id, finds the
 * event and calls buildCategories. buildCategories fills an ordered map of groups (virtual New, To
 * be done and Posted first, then the event's lifecycle states), hands them to
 * ContributionModeratorAdapter and draws a side menu with one button per reachable category plus a
 * Delete button. Each menu action runs its work in an AsyncTask and then calls buildCategories
 * again, so list and menu are always rebuilt from ContributionFactory. selectedCategoryIds keeps
 * open groups across rebuilds, while selectionMode chooses the options menu and survives
 * recreation through the saved-state bundle.
 */
package com.alnomex.evgenie.contribution.view;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnomex.evgenie.EvReverseAppCompatActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventState;
import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.contribution.media.ContributionGroup;
import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.lifecycle.model.LifecycleHelper;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.GeneralUtils;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContributionModeratorRecyclableActivity extends EvReverseAppCompatActivity {

    static final Logger logger = LoggerFactory.getLogger(ContributionModeratorRecyclableActivity.class);


    /**
     * Comes from the launching intent. It is used to find the event and to fetch the child
     * contributions on every rebuild.
     */
    private String visitId;

    /**
     * Looked up once in onCreate. Its current state decides which lifecycle buttons the menu shows
     * and which one is tagged as now, and its admin data gives the lifecycle order.
     */
    private EvEvent event;
    /**
     * Menu Views
     */
    private View menuLayout;
    /**
     * Holds the generated category buttons. populateMenu empties it before adding new ones, so a
     * rebuild never duplicates buttons.
     */
    private LinearLayout menuContainer;

    /**
     * Keyed by each group's sortOrder. Insertion order (-1, -7, -10, then lifecycle states in
     * LifecycleHelper's order) becomes the order of both the adapter's groups and the menu
     * buttons. A new map is made on every buildCategories call.
     */
    private LinkedHashMap<Integer, ContributionGroup> categories;
    /**
     * Works as a set of sortOrders (the value is always true) for groups opened through the
     * adapter or picked as a move target. It is created once with the activity and never cleared
     * by buildCategories, so those groups are added to each new adapter again.
     */
    HashMap<Integer, Boolean> selectedCategoryIds = new HashMap<>();
    /**
     * True while the selection options menu is shown. It is passed to every new adapter and saved
     * in and restored from the instance-state bundle.
     */
    private boolean selectionMode;


    ContributionModeratorAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Holds the result of AppUtils.shouldUsePortraitLayout. When true, the non-reversed activity
     * and menu-item layouts are used; otherwise the reversed ones are.
     */
    private boolean isRtl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        isRtl = AppUtils.shouldUsePortraitLayout(this);

        // createMenuItem reads the same flag, so the activity and its menu buttons always use
        // matching layout variants.
        setContentView(isRtl ? R.layout.contribution_moderator_recyclable_activity_layout : R.layout.contribution_moderator_recyclable_activity_layout_reversed);

        Bundle extras = getIntent().getExtras();
        visitId = extras.getString("com.alnomex.evgenie.EXTRA_VISIT_ID");
        event=EventController2.findEvent(visitId)  ;
        // selectionMode is restored before buildCategories runs, so the new adapter and the
        // options menu start in the saved mode.
        if (savedInstanceState != null) {
            selectionMode = savedInstanceState.getBoolean("com.alnomex.evgenie.KEY_SELECTION_MODE");
        }
       Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
       setSupportActionBar(toolbar);

      ActionBar actionBar = getSupportActionBar();
      // Any exception during this action bar setup, for example from a missing action bar or
      // event, is caught and ignored so the screen still opens.
      try {
          assert actionBar != null;
          actionBar.setDisplayHomeAsUpEnabled(true);
          actionBar.show();
           actionBar.setTitle(R.string.moderation);
           actionBar.setSubtitle(event.getTitle());
       } catch (Exception e) {
      }
     // Tapping the toolbar title closes the activity, like the home button. If UiHelper finds no
     // title view, no listener is attached.
     TextView textView = UiHelper.getToolbarTitleView(toolbar);
     if(textView!=null)
     textView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
             finish();
         }
     });

        // buildCategories is where the adapter is created, so it must run before restoreState. The
        // adapter then reads back what its saveState wrote into the same bundle.
        buildCategories();

        adapter.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Rebuilds categories, adapter and menu from scratch each time it is called, both at start and
     * after every move or hide. Any exception is logged and the rest is skipped, leaving whatever
     * was already set up.
     */
    final void buildCategories() {

        // The three virtual groups use negative keys, so they never collide with the lifecycle ids
        // that contributions reach through a positive share state. They are inserted first, so
        // they lead both the list and the menu.
        try {

            /**
             * Categories map is used by the expandable list adapter
             */
            categories = new LinkedHashMap<Integer, ContributionGroup>();

            /**
             * Virtual categories
             * 1) New
             */
            categories.put(-1, new ContributionGroup(getResources().getString(R.string.contribution__new), -1, getResources().getColor(R.color.contribution_new_color), new ArrayList<MediaContribution>()));

            /**
             * 2) To be done
             */
            categories.put(-7, new ContributionGroup(getResources().getString(R.string.contribution__to_be_done), -7, getResources().getColor(R.color.contribution_to_be_done_color), new ArrayList<MediaContribution>()));

            /**
             * 3) posted
             */
            categories.put(-10, new ContributionGroup(getResources().getString(R.string.contribution__posted), -10, getResources().getColor(R.color.contribution_posted_color), new ArrayList<MediaContribution>()));


            /**
             * Create lifecycle categories
             */
            try {
                // A failure here, such as a state id with no entry in EventConfigHolder (a null
                // eventState), is only logged. It ends just this lifecycle loop: groups added so
                // far stay, and distribution still runs.
                for (Integer lifecycleStateId : LifecycleHelper.getSortedLifeCycleStates(event.getEventAdminData().getLifecycle())) {
                    // State 800 is skipped because deletion has its own button at the end of the
                    // menu. Null ids are skipped too.
                    if (lifecycleStateId != null && lifecycleStateId!= 800) {
                        // The config map is keyed by the state id as a string, so state 300 is
                        // looked up as "300".
                        ConfigEventState eventState = EventConfigHolder.getInstance().getStates().getByValue(String.valueOf(lifecycleStateId));
                        ContributionGroup group = new ContributionGroup(ConfigItem.getLocalizedLabel(eventState), lifecycleStateId, eventState.getOpaqueColor(), new ArrayList<MediaContribution>());
                        categories.put(lifecycleStateId, group);
                    }

                }
            } catch (Exception ex) {
                logger.error(ex.getMessage());
            }


            /**
             * Distribute contributions in categories
             */
            ArrayList<MediaContribution> contributionList = new ArrayList<MediaContribution>(ContributionFactory.findChildContributions(visitId));
            // Posted is tested on its own, so one contribution can sit in two groups. For example,
            // a posted one with share state 200 appears under both Posted and 200. The second test
            // picks exactly one of To be done, its share-state group, or New.
            for (MediaContribution contribution : contributionList) {

                if (contribution.isPosted())
                    categories.get(-10).getChildItemList().add(contribution);

                if (contribution.getIs2BD())
                    categories.get(-7).getChildItemList().add(contribution);
                else if (contribution.getShareState() > 0) {

                    // A positive share state with no matching group, such as 800, which is never
                    // added, leaves the contribution out of every group except possibly Posted.
                    if (categories.get(contribution.getShareState()) != null)
                        categories.get(contribution.getShareState()).getChildItemList().add(contribution);

                } else {
                    // A share state of zero or below on a contribution not marked to be done sends
                    // it to New.
                    categories.get(-1).getChildItemList().add(contribution);
                }
            }

            recyclerView = (RecyclerView) findViewById(R.id.expandableListView);
            // A new adapter is created on every rebuild, given the groups in map order and the
            // current selectionMode.
            adapter = new ContributionModeratorAdapter(this, event, collectCategories(), selectionMode);
            // This listener keeps selectedCategoryIds in step with the adapter. Its first method
            // adds a group's sortOrder and its second removes it. It turns a group position into a
            // sortOrder so that the choice still matches after a rebuild, where positions may
            // shift.
            adapter.setExpandCollapseListener(new com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter.ExpandCollapseListener() {
                @Override
                public void onListItemExpanded(int groupPosition) {
                    try {
                        // The position is resolved through the adapter's current group list. A
                        // stale position throws, and the exception is only logged.
                        int categoryId = ((ContributionGroup) adapter.getParentItemList().get(groupPosition)).sortOrder;

                        selectedCategoryIds.put(categoryId, true);
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }

                @Override
                public void onListItemCollapsed(int groupPosition) {
                    try {
                        int categoryId = ((ContributionGroup) adapter.getParentItemList().get(groupPosition)).sortOrder;

                        selectedCategoryIds.remove(categoryId);
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
            });
            NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

            /**
             * Init Menu
             */
            menuLayout = findViewById(R.id.contributionMenuLayout);
            /**
             * Init Menu container
             */
            menuContainer = (LinearLayout) menuLayout.findViewById(R.id.menuContainer);


            // populateMenu needs both menuContainer and the filled categories, so it runs after
            // both are set.
            populateMenu();


            // Groups remembered from earlier use are added back to the new adapter. A sortOrder
            // with no group in the new map is skipped. Because this is a HashMap, the order in
            // which they are added is not fixed.
            for (Integer sortOrder : selectedCategoryIds.keySet()) {
                ContributionGroup group = categories.get(sortOrder);

                if (group != null) {
                    adapter.expandParent(group);
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // selectionMode is written before the call to super. The adapter then saves its own state
        // into the same bundle afterwards.
        savedInstanceState.putBoolean("com.alnomex.evgenie.KEY_SELECTION_MODE", selectionMode);
        super.onSaveInstanceState(savedInstanceState);

        ((ContributionModeratorAdapter)recyclerView.getAdapter()).onSaveInstanceState(savedInstanceState);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource follows selectionMode. refreshOptionsMenu invalidates the menu, so
        // this method runs again whenever the mode changes.
        if (selectionMode) {
            getMenuInflater().inflate(R.menu.menu_contributions_moderator_select_mode, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_contributions_moderator, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Medium and expand set the adapter's own selection mode to false and true. They do
            // not touch the activity's selectionMode or the options menu.
            case R.id.action_medium:
                Toast.makeText(this, R.string.medium_list, Toast.LENGTH_SHORT).show();
                adapter.setSelectionMode(false);
                return true;
            case R.id.action_expand:
                Toast.makeText(this, R.string.expanded_list, Toast.LENGTH_SHORT).show();
                adapter.setSelectionMode(true);
                return true;
            // Leaving selection mode: the flag is reset first, so the menu rebuilt after
            // invalidation is the normal one. The adapter then stops selecting and drops its
            // current selection. The break hands the item on to super.
            case R.id.action_close:
                selectionMode = false;
                refreshOptionsMenu();
                adapter.disableSelection();
                adapter.clearSelection();
                break;
            case android.R.id.home:
                finish();
                return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Any exception from the cleanup call is only logged, and super.onDestroy always runs in
        // finally.
        try {
           releaseRecyclerView(recyclerView);
        } catch (Exception e) {
            logger.error(e.getMessage());
        } finally {
            super.onDestroy();
        }
    }

    private void refreshOptionsMenu() {
        // invalidateOptionsMenu makes onCreateOptionsMenu run again with the current
        // selectionMode.
        invalidateOptionsMenu();
        supportInvalidateOptionsMenu();
    }


    /**
     * Builds one button per visible category, then a Delete button last. It is called from
     * buildCategories, so the counts shown are those of the freshly built groups.
     */
    private void populateMenu() {
        /**
         * Remove All Views
         */
        menuContainer.removeAllViews();
        /**
         * Create Views
         */

        for (Map.Entry<Integer, ContributionGroup> entry : categories.entrySet()) {
            // For example, with the event in state 300 and lifecycle groups 100 to 700 present,
            // buttons appear for -1, -7, -10, 300, 400, 600 and 700. Buttons for 100 and 200 are
            // hidden, and 300 is tagged as now.
            int state = entry.getKey().intValue();
            // virtual states always; lifecycle states from the event's current state on, except 800
            if (state < 0 || (state >= event.getState() && state != 800)) {
                final ContributionGroup group = entry.getValue();
                // Each button gets the group's name, its item count, displayOrder as the colour
                // argument and an icon from getIconForCategoryId. The now flag is true only for
                // the group whose sortOrder equals the event's state.
                View itemView = createMenuItem(group.getName(), group.getChildItemList().size(), group.displayOrder, getIconForCategoryId(group.sortOrder), group.sortOrder == event.getState(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            final ArrayList<MediaContribution> selected = adapter.getSelectedContributions();
                            // With a selection, the move runs off the main thread. With none, a
                            // hint is shown and the target group is opened in the list instead.
                            if (selected.size() > 0) {

                                new AsyncTask<Void, Void, ArrayList<MediaContribution>>() {
                                    @Override
                                    protected ArrayList<MediaContribution> doInBackground(Void... params) {
                                        return moveContributions();
                                    }
                                    @Override
                                    protected void onPostExecute(ArrayList<MediaContribution> listFails) {

                                        // Back on the main thread, the target group is remembered
                                        // as open and everything is rebuilt, so moved
                                        // contributions show under their new group.
                                        super.onPostExecute(listFails);
                                        selectedCategoryIds.put(group.sortOrder, true);
                                        buildCategories();

                                        // listFails holds the selected contributions that were
                                        // never moved. For example, two left over give the plural
                                        // message with a count of 2.
                                        if (listFails != null && listFails.size() > 0) {
                                            String message = getResources().getQuantityString(R.plurals.contribution_share_state_not_allowed, listFails.size(), listFails.size());
                                            Toast.makeText(ContributionModeratorRecyclableActivity.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    // Makes repeated passes over a copy of the remaining selection
                                    // until a full pass moves nothing. A contribution that becomes
                                    // accessible only after others were moved is therefore still
                                    // moved. Each moved one is removed from selected, which is why
                                    // each pass iterates a copy rather than the list itself.
                                    // Whatever stays in selected is returned as the failures.
                                    private ArrayList<MediaContribution> moveContributions() {

                                        try {

                                            boolean checkRequired = true;
                                            while (checkRequired) {
                                                checkRequired = false;// repeat while contributions were moved

                                                ArrayList<MediaContribution> contributionList = new ArrayList<MediaContribution>(selected);

                                                for (MediaContribution contribution : contributionList) {
                                                    // The Posted target skips
                                                    // ContributionFactory.isAccessible, so every
                                                    // selected contribution is moved in the first pass.
                                                    if (group.sortOrder == -10) {// no accessibility check

                                                        // Here sortOrder is -10, so setPosted is the case
                                                        // that applies.
                                                        switch (group.sortOrder) {
                                                            case -1:
                                                                applyShareState(contribution, -1);
                                                                break;
                                                            case -10:
                                                                contribution.setPosted();
                                                                break;
                                                            case -7:
                                                                contribution.setIs2BD();
                                                                break;
                                                            case 100:
                                                                applyShareState(contribution, 100);
                                                                break;
                                                            case 200:
                                                                applyShareState(contribution, 200);
                                                                break;
                                                            case 300:
                                                                applyShareState(contribution, 300);
                                                                break;
                                                            case 400:
                                                                applyShareState(contribution, 400);
                                                                break;
                                                            case 600:
                                                                applyShareState(contribution, 600);
                                                                break;
                                                            case 700:
                                                                applyShareState(contribution, 700);
                                                                break;
                                                        }
                                                        // After the change, the contribution is passed to
                                                        // ContributionFactory.deleteContribution and dropped
                                                        // from the selection. Setting checkRequired forces
                                                        // one more pass.
                                                        ContributionFactory.deleteContribution(contribution);
                                                        selected.remove(contribution);
                                                        checkRequired = true;

                                                    } else if (ContributionFactory.isAccessible(contribution, group.sortOrder))//if group is accessible
                                                    {
                                                        // For other targets, -1 resets the share state to
                                                        // -1, -7 marks the contribution to be done, and each
                                                        // listed lifecycle id sets the share state to that
                                                        // id. A sortOrder outside these cases leaves the
                                                        // contribution unchanged, but it still goes through
                                                        // deleteContribution and counts as moved.
                                                        switch (group.sortOrder) {
                                                            case -1:
                                                                applyShareState(contribution, -1);
                                                                break;
                                                            case -10:
                                                                contribution.setPosted();
                                                                break;
                                                            case -7:
                                                                contribution.setIs2BD();
                                                                break;
                                                            case 100:
                                                                applyShareState(contribution, 100);
                                                                break;
                                                            case 200:
                                                                applyShareState(contribution, 200);
                                                                break;
                                                            case 300:
                                                                applyShareState(contribution, 300);
                                                                break;
                                                            case 400:
                                                                applyShareState(contribution, 400);
                                                                break;
                                                            case 600:
                                                                applyShareState(contribution, 600);
                                                                break;
                                                            case 700:
                                                                applyShareState(contribution, 700);
                                                                break;
                                                        }
                                                        ContributionFactory.deleteContribution(contribution);
                                                        selected.remove(contribution);
                                                        checkRequired = true;

                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                            // An exception ends the passes. The contributions
                                            // still in selected, including one that failed
                                            // partway, are returned as failures.
                                            logger.error(ex.getMessage(), ex);
                                        }

                                        return selected;

                                    }
                                }.execute();
                            } else {
                                Toast.makeText(ContributionModeratorRecyclableActivity.this, R.string.select_contributions_to_move_msg, Toast.LENGTH_SHORT).show();
                                // With nothing selected, the button only opens its group in the
                                // list.
                                adapter.expandParent(group);
                            }
                        } catch (Exception ex) {
                            logger.error(ex.getMessage(), ex);

                        }
                    }
                });
                menuContainer.addView(itemView);
            }
        }

        /**
         * DELETE ITEM
         */
        ConfigEventState configEventState = EventConfigHolder.getInstance().getStates().getByValue("800");


        String stateName = getResources().getString(R.string.delete);
        // Delete takes its colour from the configured state 800 when that state exists; otherwise
        // it uses the deleted-colour resource.
        int color = configEventState != null ? configEventState.getOpaqueDefaultColor() : getResources().getColor(R.color.contribution_deleted_color);

        // A count of -1 makes createMenuItem leave the counter blank. The icon is fixed, and this
        // item is never tagged as now.
        View itemView = createMenuItem(stateName, -1, color, R.drawable.ic_delete_white_48dp, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<MediaContribution> selected = adapter.getSelectedContributions();
                // With an empty selection, the Delete button does nothing.
                if (selected.size() > 0) {
                    // One selected contribution gets the singular question; more get the plural
                    // string with the count filled in.
                    String messageStr = selected.size() == 1 ? getResources().getString(R.string.ask_delete_contribution) : getResources().getString(R.string.ask_delete_contributions, selected.size());
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ContributionModeratorRecyclableActivity.this);
                    builder.setTitle(R.string.delete_contribution_title);
                    builder.setMessage(messageStr);

                    // The OK listener hides every selected contribution in the background and then
                    // rebuilds. The cancel listener further down only dismisses the dialog.
                    builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    return deleteContributions();
                                }

                                @Override
                                protected void onPostExecute(Void v) {
                                    super.onPostExecute(v);
                                    buildCategories();
                                }

                                private Void deleteContributions() {
                                    // An exception stops the loop and is logged. onPostExecute
                                    // still rebuilds, so contributions hidden before the failure
                                    // disappear from the list.
                                    try {
                                        // delete contributions in selection
                                        for (MediaContribution contribution : selected) {
                                            ContributionFactory.hideContribution(contribution);
                                        }
                                    } catch (Exception ex) {
                                        logger.error(ex.getMessage(), ex);
                                    }
                                    return null;
                                }
                            }.execute();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();

                }
            }
        });
        menuContainer.addView(itemView);

    }


    /**
     * Inflates the layout that matches isRtl and fills it in. A count below zero blanks the
     * counter, and colorStr is used directly as a colour int. When now is false, tvNow is set to
     * GONE so it takes no space.
     */
    private View createMenuItem(String stateName, int count, int colorStr, int iconResourceId, boolean now, View.OnClickListener listener) {

        View itemView = null;

        if(isRtl) {
            itemView = getLayoutInflater().inflate(R.layout.contribution_moderator_menu_item, null);
        } else {
            itemView = getLayoutInflater().inflate(R.layout.contribution_moderator_menu_item_reversed, null);
        }

        TextView eventTitleTv = (TextView) itemView.findViewById(R.id.titleTv);
        TextView counterTv = (TextView) itemView.findViewById(R.id.counterTv);
        ImageView iconImg = (ImageView) itemView.findViewById(R.id.iconImg);
        View colorIndicator = itemView.findViewById(R.id.colorIndicator);
        View tvNow = itemView.findViewById(R.id.tvNow);

        eventTitleTv.setText(stateName);
        if (count>=0)
            counterTv.setText(GeneralUtils.formatCount(count));
        else
            counterTv.setText("");
        colorIndicator.setBackgroundColor(colorStr);
        iconImg.setImageResource(iconResourceId);

        if (now)
            tvNow.setVisibility(View.VISIBLE);
        else
            tvNow.setVisibility(View.GONE);

        itemView.setOnClickListener(listener);

        return itemView;
    }


    /**
     * Sets the share state, which buildCategories later reads to place the contribution in the
     * group with the same key.
     */
    private static void applyShareState(MediaContribution contribution, int shareState) {
        contribution.setShareState(shareState);
    }

    /**
     * Maps a category key to its menu icon. Ids without a case, such as a lifecycle state other
     * than those listed, fall back to the New icon.
     */
    private int getIconForCategoryId(int id) {

        switch (id) {
            case -1:
                return R.drawable.ic_fiber_new_white_48dp;
            case -10:
                return R.drawable.ic_watch_later_white_48dp;
            case -7:
                return R.drawable.ic_all_inclusive_white_48dp;
            case 100:
                return R.drawable.ic_linear_scale_white_48dp;
            case 200:
                return R.drawable.ic_send_white_48dp;
            case 300:
                return R.drawable.ic_done_white_48dp;
            case 400:
                return R.drawable.ic_play_arrow_white_48dp;
            case 600:
                return R.drawable.ic_close_white_48dp;
            case 700:
                return R.drawable.ic_done_all_white_48dp;
        }
        return R.drawable.ic_fiber_new_white_48dp;
    }



    /**
     * Copies the groups in the map's insertion order. The adapter's groups therefore follow the
     * same order as the menu: virtual groups first, then lifecycle states.
     */
    private List<com.bignerdranch.expandablerecyclerview.Model.ParentListItem> collectCategories() {
        List<com.bignerdranch.expandablerecyclerview.Model.ParentListItem> list = new ArrayList<com.bignerdranch.expandablerecyclerview.Model.ParentListItem>();
        for (ContributionGroup category : categories.values()) {
           list.add(category);
        }

        return list;
    }

    /**
     * Enters selection mode only once; calls made while already in it do nothing. The menu is
     * refreshed so the selection menu, with its close action, appears.
     */
    public final void enterSelectionMode() {
         if (!selectionMode) {
            selectionMode = true;
            refreshOptionsMenu();
        }
    }

}
