/*
 * Lets the user choose which start views appear as tabs, in what order, and which one opens first.
 * The ordered list organizedViews is the working state: edits change it and then refreshViews
 * rebuilds the screen from it. Edits come from long-click drags of palette entries onto organized
 * views (startDragging, then DragListener), and from the remove, move-left and start-view buttons.
 * The list and firstVisibleView survive recreation through the instance-state bundle. They are
 * written to StartViewPrefs only when the user confirms a save dialog.
 */
package com.alnomex.evgenie.preference;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.animation.ActivityTransitions;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.preference.model.StartView;
import com.alnomex.evgenie.preference.startview.StartViewPrefs;
import com.alnomex.evgenie.showcase.ShowcaseHelper;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrganizeStartViewsActivity extends EvAppCompatActivity
{
    /**
     * Shared by the drag listener and the activity, so it is package-visible and static rather
     * than per instance.
     */
    static final Logger logger = LoggerFactory.getLogger(OrganizeStartViewsActivity.class);

    /**
     * One View instance per type, tagged with its StartView in onCreate. Because each instance can
     * have only one parent, every method that re-adds them to organizedViewsLayout first calls
     * removeAllViews.
     */
    private View newsView;
    private View contributionView;
    private View listView;
    private View calendarView;
    private View mapView;

    /**
     * Palette entries for types not yet organized. refreshViews sets them GONE while their type is
     * in organizedViews.
     */
    private View availableNewsView;
    private View availableContributionView;
    private View availableListView;
    private View availableCalendarView;
    private View availableMapView;
    /**
     * Shown by refreshViews only when every type in availableViews is already organized.
     */
    private View noAvailableViewText;

    /**
     * Each remove button calls removeOrganizedView with its fixed type.
     */
    private View removeNewsButton;
    private View removeContributionButton;
    private View removeListButton;
    private View removeCalendarButton;
    private View removeMapButton;

    /**
     * Each button moves its type one place left. refreshViews hides the one belonging to the first
     * organized type, which cannot move further.
     */
    private View newsMoveLeftButton;
    private View contributionMoveLeftButton;
    private View listMoveLeftButton;
    private View calendarMoveLeftButton;
    private View mapMoveLeftButton;

    /**
     * setFirstVisibleView clears all five selections and selects one, so exactly one of these
     * looks selected at a time.
     */
    private View startViewNewsButton;
    private View startViewContributionButton;
    private View startViewListButton;
    private View startViewCalendarButton;
    private View startViewMapButton;

    /**
     * Its child order decides which palette entry anchors the first hint in setupShowcases.
     */
    private ViewGroup availableViewsLayout;
    ViewGroup organizedViewsLayout;
    /**
     * Set GONE by startDragging so only the view bodies act as drop targets, and set VISIBLE again
     * by refreshViews.
     */
    View newsTopLayout;
    View contributionTopLayout;
    View listTopLayout;
    View calendarTopLayout;
    View mapTopLayout;

    /**
     * Tabs are rebuilt in this order. The drop and move code removes a type before inserting it
     * again, so each type appears at most once. removeOrganizedView never lets it drop below one
     * entry.
     */
    ArrayList<StartView> organizedViews = new ArrayList<>();
    /**
     * Forced to a member of organizedViews in onCreate. Passed to StartViewPrefs together with the
     * list when saving.
     */
    StartView firstVisibleView;
    private List<StartView> availableViews = new ArrayList<>();

    TabLayout tabLayout;
    /**
     * Index into both organizedViews and the tabs. Edits set it to the position of the changed
     * type, and refreshViews resets it to 0 when it is out of range.
     */
    int selectedTabIndex = 0;
    /**
     * Created in onCreate on the activity's thread and used only for the delayed posts in
     * startDragging.
     */
    Handler handler;
    /**
     * Kept so that removeOrganizedView, startDragging and setFirstVisibleView can check isShowing() on
     * them and ignore or redirect the click while it returns true.
     */
    ShowcaseView showcaseDrag;
    ShowcaseView showcaseRemove;
    private ShowcaseView showcaseFirstView;
    /**
     * True between ACTION_DRAG_STARTED and ACTION_DRAG_ENDED. refreshIfNotDragging reads it so it
     * does not rebuild the layout under a drag in progress.
     */
    boolean dragging;

    /**
     * One instance is attached to each organized view, so every organized view is a drop target.
     * The dragged palette view arrives as the event's local state, and types are read from view
     * tags.
     */
    private final class DragListener implements View.OnDragListener
    {
        @Override
        public boolean onDrag(View viewTo, DragEvent event) {
            // Any exception is logged and swallowed. The method always returns true so the target
            // keeps receiving the rest of this drag's events.
            try {
                logger.error("###########Drag action:" + event.getAction());
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        // ACTION_DRAG_STARTED reaches every listener, so the dragged palette entry
                        // is hidden once per target. That is harmless because it is the same view.
                        dragging = true;
                        View draggedView = (View) event.getLocalState();
                        draggedView.setVisibility(View.INVISIBLE);
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        viewTo.setSelected(true);
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        viewTo.setSelected(false);
                        break;
                    case DragEvent.ACTION_DROP:
                        // Dropped, insert the dragged view type before the target
                        View dragged = (View) event.getLocalState();

                        // Both views carry a StartView tag set in onCreate. The tag, not the view
                        // identity, decides where the type goes.
                        StartView draggedType = (StartView) dragged.getTag();
                        StartView targetType = (StartView) viewTo.getTag();

                        int targetIndex = organizedViews.indexOf(targetType);
                        int draggedIndex = organizedViews.indexOf(draggedType);

                        // The type is new to the list, so it goes in front of the target. For
                        // example, with [LIST, MAP], dropping NEWS on MAP gives targetIndex 1, the
                        // list becomes [LIST, NEWS, MAP], and tab 1 is selected.
                        if (targetIndex >= 0 && draggedIndex < 0) {
                            organizedViews.add(targetIndex, draggedType);
                            selectedTabIndex = targetIndex;
                        } else if (targetIndex >= 0 && draggedIndex >= 0) {
                            // The type is already organized. Removing it can shift the target
                            // left, so the target index is looked up again before inserting. For
                            // example, with [NEWS, LIST, MAP], dropping NEWS on MAP removes it to
                            // give [LIST, MAP], finds MAP at 1, and produces [LIST, NEWS, MAP].
                            organizedViews.remove(draggedType);
                            targetIndex = organizedViews.indexOf(targetType);
                            organizedViews.add(targetIndex, draggedType);
                            selectedTabIndex = targetIndex;
                        }

                        // A drop outside both branches leaves the list unchanged and only clears
                        // the highlight.
                        viewTo.setSelected(false);
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        // Clears the flag first so that a pending refreshIfNotDragging after this
                        // point will also rebuild.
                        dragging = false;
                        viewTo.setSelected(false);

                        ((View) event.getLocalState()).post(new Runnable() {
                            @Override
                            public void run() {
                                tabLayout.getTabAt(selectedTabIndex).select();

                                refreshViews();
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
            catch (Exception ex) {
                logger.error(ex.getMessage());
            }
            return true;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.organize_start_views_activity);

        // Must be created here, on the UI thread, before startDragging can post to it.
        handler = new Handler();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Failures in the action-bar setup are ignored so the screen still opens.
        try {
            assert actionBar != null;
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
            actionBar.setTitle(R.string.organize_start_views_title);
        }catch(Exception ex) {}

        TextView titleView = UiHelper.getToolbarTitleView(toolbar);
        if (titleView != null) {
            // Tapping the toolbar title leaves through closeActivity directly, so no save prompt
            // is shown on this path.
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeActivity();
                }
            });
        }

        // The full set of types, in palette order. refreshViews walks this list to decide which
        // palette entries to show.
        availableViews.add(StartView.CONTRIBUTION);
        availableViews.add(StartView.LIST);
        availableViews.add(StartView.CALENDAR);
        availableViews.add(StartView.NEWS);
        availableViews.add(StartView.MAP);


        // Reads back what onSaveInstanceState stored under the same two keys, so unsaved edits
        // survive recreation.
        if (savedInstanceState != null) {
            organizedViews = (ArrayList<StartView>) savedInstanceState.getSerializable(
                    "com.alnomex.evgenie.preference.KEY_ORGANIZED_VIEW_TYPES"
            );
            firstVisibleView = (StartView) savedInstanceState.getSerializable(
                    "com.alnomex.evgenie.preference.KEY_FIRST_VISIBLE_VIEW"
            );
        }

        // Falls back to the stored order when nothing was restored or the restored list is empty.
        // loadViewOrder's array holds the list at index 0 and the first view at index 1. The list
        // must not be empty, because the next check calls get(0).
        if (organizedViews == null || organizedViews.size() == 0) {
            Object[] loadedValues = StartViewPrefs.loadViewOrder();
            organizedViews = (ArrayList<StartView>) loadedValues[0];
            firstVisibleView = (StartView) loadedValues[1];
        }

        // Keeps firstVisibleView a member of organizedViews, defaulting to the first tab when it
        // is missing or no longer organized.
        if (firstVisibleView == null || organizedViews.indexOf(firstVisibleView) < 0) {
            firstVisibleView = organizedViews.get(0);
        }

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // On selection, records the tab position and narrows the organized area to the single view
        // at that index.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedTabIndex = tabLayout.getSelectedTabPosition();
                showSelectedView();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // set up views and listeners
        availableViewsLayout = (ViewGroup) findViewById(R.id.layoutAvailableViews);
        organizedViewsLayout = (ViewGroup) findViewById(R.id.layoutOrganizedViews);

        // The tags set here become the drag local state's type in DragListener.drop and the
        // ClipData text in startDragging.
        availableNewsView = findViewById(R.id.viewAvailableNews);
        availableNewsView.setTag(StartView.NEWS);
        availableContributionView = findViewById(R.id.viewAvailableContribution);
        availableContributionView.setTag(StartView.CONTRIBUTION);
        availableListView = findViewById(R.id.viewAvailableList);
        availableListView.setTag(StartView.LIST);
        availableCalendarView = findViewById(R.id.viewAvailableCalendar);
        availableCalendarView.setTag(StartView.CALENDAR);
        availableMapView = findViewById(R.id.viewAvailableMap);
        availableMapView.setTag(StartView.MAP);

        // A long-click on any palette entry starts the delayed drag in startDragging, whose true
        // result consumes the click.
        availableNewsView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return startDragging(v);
            }
        });

        availableContributionView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return startDragging(v);
            }
        });

        availableListView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return startDragging(v);
            }
        });

        availableCalendarView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return startDragging(v);
            }
        });

        availableMapView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return startDragging(v);
            }
        });

        // Tagged so DragListener can find the target's position in organizedViews.
        newsView = findViewById(R.id.viewNews);
        newsView.setTag(StartView.NEWS);
        listView = findViewById(R.id.viewList);
        listView.setTag(StartView.LIST);
        calendarView = findViewById(R.id.viewCalendar);
        calendarView.setTag(StartView.CALENDAR);
        mapView = findViewById(R.id.viewMap);
        mapView.setTag(StartView.MAP);
        contributionView = findViewById(R.id.viewContribution);
        contributionView.setTag(StartView.CONTRIBUTION);

        removeNewsButton = findViewById(R.id.imageViewRemoveNews);
        removeListButton = findViewById(R.id.imageViewRemoveList);
        removeCalendarButton = findViewById(R.id.imageViewRemoveCalendar);
        removeMapButton = findViewById(R.id.imageViewRemoveMap);
        removeContributionButton = findViewById(R.id.imageViewRemoveContribution);

        newsMoveLeftButton = findViewById(R.id.imageViewNewsMoveLeft);
        listMoveLeftButton = findViewById(R.id.imageViewListMoveLeft);
        calendarMoveLeftButton = findViewById(R.id.imageViewCalendarMoveLeft);
        mapMoveLeftButton = findViewById(R.id.imageViewMapMoveLeft);
        contributionMoveLeftButton = findViewById(R.id.imageViewContributionMoveLeft);

        startViewNewsButton = findViewById(R.id.imageViewStartViewNews);
        startViewListButton = findViewById(R.id.imageViewStartViewList);
        startViewCalendarButton = findViewById(R.id.imageViewStartViewCalendar);
        startViewMapButton = findViewById(R.id.imageViewStartViewMap);
        startViewContributionButton = findViewById(R.id.imageViewStartViewContribution);

        newsTopLayout = findViewById(R.id.layoutNewsTop);
        contributionTopLayout = findViewById(R.id.layoutContributionTop);
        listTopLayout = findViewById(R.id.layoutListTop);
        calendarTopLayout = findViewById(R.id.layoutCalendarTop);
        mapTopLayout = findViewById(R.id.layoutMapTop);

        // set up drag listeners
        newsView.setOnDragListener(new DragListener());
        contributionView.setOnDragListener(new DragListener());
        listView.setOnDragListener(new DragListener());
        calendarView.setOnDragListener(new DragListener());
        mapView.setOnDragListener(new DragListener());

        // Each remove, move-left and start-view listener below passes the fixed type of its row,
        // so the same methods serve all five rows.
        removeNewsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeOrganizedView(StartView.NEWS);
            }
        });

        removeContributionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeOrganizedView(StartView.CONTRIBUTION);
            }
        });

        removeListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeOrganizedView(StartView.LIST);
            }
        });

        removeCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeOrganizedView(StartView.CALENDAR);
            }
        });
        removeMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeOrganizedView(StartView.MAP);
            }
        });

        newsMoveLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveViewLeft(StartView.NEWS);
            }
        });

        contributionMoveLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveViewLeft(StartView.CONTRIBUTION);
            }
        });

        listMoveLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveViewLeft(StartView.LIST);
            }
        });

        calendarMoveLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveViewLeft(StartView.CALENDAR);
            }
        });

        mapMoveLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveViewLeft(StartView.MAP);
            }
        });

        startViewNewsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFirstVisibleView(StartView.NEWS);
            }
        });

        startViewContributionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFirstVisibleView(StartView.CONTRIBUTION);
            }
        });

        startViewListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFirstVisibleView(StartView.LIST);
            }
        });

        startViewCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFirstVisibleView(StartView.CALENDAR);
            }
        });

        startViewMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFirstVisibleView(StartView.MAP);
            }
        });

        noAvailableViewText = findViewById(R.id.textViewNoAvailableView);

        // Marks the start-view button for the restored or loaded value. showcaseFirstView is still
        // null here, so this always takes the set branch and shows its toast on each open.
        setFirstVisibleView(firstVisibleView);

        // Must run before setupShowcases, because that method picks its anchor by the palette
        // visibility set here.
        refreshViews();

        setupShowcases();

        // A failed entry animation is logged and does not stop the activity.
        try {
            new ActivityTransitions();
            ActivityTransitions.slideInFromRight(this);
        }
        catch (Exception ex) {
            logger.error(ex.getMessage() + "", ex);
        }
    }

    private void removeOrganizedView(StartView type) {
        // Clicks are ignored while the remove hint's isShowing() is true. Otherwise the last remaining
        // type cannot be removed; a toast explains why instead. A removed type becomes visible in
        // the palette again on the refresh.
        if (showcaseRemove == null || !showcaseRemove.isShowing()) {
            if (organizedViews.size() > 1) {
                organizedViews.remove(type);
                refreshViews();
            } else {
                Toast.makeText(this,
                        getResources().getString(R.string.start_views_at_least_one_view_msg), Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    private boolean startDragging(final View view) {
        // Ignored while the drag hint's isShowing() is true, but true is still returned so the long-click
        // counts as handled.
        if (showcaseDrag == null || !showcaseDrag.isShowing()) {
            // show all organized views as drop targets
            organizedViewsLayout.removeAllViews();
            for (StartView type : organizedViews) {
                View organizedView = getViewForType(type);
                organizedView.setVisibility(View.VISIBLE);
                organizedViewsLayout.addView(organizedView);
            }
            newsTopLayout.setVisibility(View.GONE);
            listTopLayout.setVisibility(View.GONE);
            calendarTopLayout.setVisibility(View.GONE);
            mapTopLayout.setVisibility(View.GONE);
            contributionTopLayout.setVisibility(View.GONE);
            // The drag starts 200 ms later, after the stacked layout has been applied. The view
            // itself is the local state, and its tag's string is the clip text.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ClipData data = ClipData.newPlainText("text", String.valueOf(view.getTag()));
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);

                    view.startDrag(data, shadowBuilder, view, 0);
                }
            }, 200L);
            // After 500 ms the normal layout is restored unless a drag has begun by then;
            // otherwise the DRAG_ENDED handler does the restore.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshIfNotDragging();
                }
            }, 500L);
        }
        return true;
    }

    private void moveViewLeft(StartView type) {
        // Swaps the type with its left neighbour. For example, with [LIST, NEWS, MAP], moving MAP
        // takes index 2, gives [LIST, MAP, NEWS], and selects tab 1. A type at index 0, or one not
        // found, is left in place, but the screen is still refreshed.
        int viewIndex = organizedViews.indexOf(type);
        if (viewIndex > 0) {
            organizedViews.remove(type);
            organizedViews.add(viewIndex - 1, type);
            selectedTabIndex = viewIndex - 1;
        }
        refreshViews();
    }

    private void saveStartViews() {
        // An empty list is never written, so the stored order always holds at least one type.
        if (organizedViews.size() > 0) {
            StartViewPrefs.saveViewOrder(organizedViews, firstVisibleView);
        }
    }

    private void showSelectedView() {
        // Replaces the area's content with the one view for the selected tab. selectedTabIndex
        // must be a valid index into organizedViews.
        organizedViewsLayout.removeAllViews();
        View view = getViewForType(organizedViews.get(selectedTabIndex));
        organizedViewsLayout.addView(view);
        organizedViewsLayout.invalidate();
    }

    private void setupShowcases() {
        // Three hints are chained: each one's Runnable builds the next, and each is given its own
        // preference key in the default preferences. The drag hint is anchored on the first
        // visible palette entry, then the remove hint and then the start-view hint on the buttons
        // of the type at organizedViews index tabLayout.getSelectedTabPosition().
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // showcase is anchored on the first visible available view
            View firstAvailableView = null;
            for (int i = 0; i < availableViewsLayout.getChildCount(); i++) {
                View child = availableViewsLayout.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    firstAvailableView = child;
                    break;
                }
            }
            // When every type is organized, no palette entry is visible, so none of the three
            // hints is set up.
            if (firstAvailableView != null) {
                showcaseDrag = ShowcaseHelper.showOnce(this, R.string.long_click_to_drag_view,
                        getString(R.string.key_pref_organized_view_showcase_drag_showed),
                        prefs, firstAvailableView, new Runnable() {
                    @Override
                    public void run() {
                        StartView selectedType = organizedViews.get(tabLayout.getSelectedTabPosition());
                        View removeButton;
                        switch (selectedType) {
                            case NEWS:
                                removeButton = removeNewsButton;
                                break;
                            case LIST:
                                removeButton = removeListButton;
                                break;
                            case CALENDAR:
                                removeButton = removeCalendarButton;
                                break;
                            case MAP:
                                removeButton = removeMapButton;
                                break;
                            case CONTRIBUTION:
                                removeButton = removeContributionButton;
                                break;
                            default:
                                removeButton = null;
                                break;
                        }
                        if (removeButton != null) {
                            showcaseRemove = ShowcaseHelper.showOnce(OrganizeStartViewsActivity.this,
                                    R.string.click_here_remove_view_from_visible_views_at_start,
                                    getString(R.string.key_pref_organized_view_showcase_remove_showed),
                                    prefs, removeButton, new Runnable() {
                                @Override
                                public void run() {
                                    StartView currentType = organizedViews.get(tabLayout.getSelectedTabPosition());
                                    View startViewButton;
                                    switch (currentType) {
                                        case NEWS:
                                            startViewButton = startViewNewsButton;
                                            break;
                                        case LIST:
                                            startViewButton = startViewListButton;
                                            break;
                                        case CALENDAR:
                                            startViewButton = startViewCalendarButton;
                                            break;
                                        case MAP:
                                            startViewButton = startViewMapButton;
                                            break;
                                        case CONTRIBUTION:
                                            startViewButton = startViewContributionButton;
                                            break;
                                        default:
                                            startViewButton = null;
                                            break;
                                    }
                                    if (startViewButton != null) {
                                        showcaseFirstView = ShowcaseHelper.showOnce(OrganizeStartViewsActivity.this,
                                                R.string.click_here_to_make_view_first_visible,
                                                getString(R.string.key_pref_organized_view_showcase_first_view),
                                                prefs, startViewButton, null);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_organize_start_views, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // Up/Home prompts only when the screen differs from what StartViewPrefs holds. For
            // example, saved [NEWS, LIST] against current [LIST, NEWS] with the same first view
            // has equal sizes but differs at index 0, so the dialog appears. The loaded first view
            // is compared first and must not be null.
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                boolean needsSave = true;
                Object[] loadedValues = StartViewPrefs.loadViewOrder();
                ArrayList<StartView> savedOrderedViews = (ArrayList<StartView>) loadedValues[0];
                StartView savedFirstVisibleView = (StartView) loadedValues[1];
                if (!savedFirstVisibleView.equals(firstVisibleView)) {
                    // not equal, then ask to save
                } else if (savedOrderedViews.size() == organizedViews.size()) {
                    needsSave = false;
                    for (int i = 0; i < savedOrderedViews.size(); i++) {
                        StartView savedView = savedOrderedViews.get(i);
                        StartView currentView = organizedViews.get(i);
                        if (!savedView.equals(currentView)) {
                            needsSave = true;
                            break;
                        }
                    }
                } else {
                    // not equal, then ask to save
                }
                // Both dialog answers close the activity. Only "yes" writes the current order and
                // first view.
                if (!needsSave) {
                    closeActivity();
                } else {
                    AlertDialog.Builder alertEditList = new AlertDialog.Builder(this);
                    alertEditList.setTitle(getResources().getString(R.string.start_views_ask_to_save_title))
                                    .setMessage(R.string.start_views_ask_to_save_msg)
                                    .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            saveStartViews();
                                            closeActivity();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            closeActivity();
                                        }
                                    });
                            alertEditList.show();
                }
                result = true;
                break;
            // The save item always asks. "No" closes without writing, so the edits are lost.
            case R.id.menuItemSave:
                AlertDialog.Builder alertEditList = new AlertDialog.Builder(this);
                alertEditList.setTitle(getResources().getString(R.string.start_views_while_saving_ask_restart_title))
                        .setMessage(R.string.start_views_while_saving_ask_restart_msg)
                        .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveStartViews();
                                closeActivity();
                            }
                        })
                        .setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                closeActivity();
                            }
                        });
                alertEditList.show();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putSerializable("com.alnomex.evgenie.preference.KEY_ORGANIZED_VIEW_TYPES", organizedViews);
        outState.putSerializable("com.alnomex.evgenie.preference.KEY_FIRST_VISIBLE_VIEW",firstVisibleView);
    }

    private void setFirstVisibleView(StartView startView) {
        // While the first-view hint's isShowing() is true, the click goes to the hint's hide() and the choice
        // is left unchanged.
        if (showcaseFirstView != null && showcaseFirstView.isShowing()) {
            showcaseFirstView.hide();
        } else {
            // Any of the five types is accepted, whether or not it is currently organized. All
            // selections are cleared first so that only the chosen button ends up selected.
            firstVisibleView = startView;
            startViewNewsButton.setSelected(false);
            startViewContributionButton.setSelected(false);
            startViewListButton.setSelected(false);
            startViewCalendarButton.setSelected(false);
            startViewMapButton.setSelected(false);
            switch (firstVisibleView) {
                case NEWS:
                    startViewNewsButton.setSelected(true);
                    break;
                case CONTRIBUTION:
                    startViewContributionButton.setSelected(true);
                    break;
                case LIST:
                    startViewListButton.setSelected(true);
                    break;
                case CALENDAR:
                    startViewCalendarButton.setSelected(true);
                    break;
                case MAP:
                    startViewMapButton.setSelected(true);
                    break;
            }

            // The toast names the view using the enum constant's toString.
            Toast.makeText(
                    this, getResources().getString(R.string.first_visible_view_set_to, firstVisibleView.toString()), Toast.LENGTH_LONG
            ).show();
        }
    }


    /**
     * Always returns the same View instance for a type. A type outside the five cases gives null.
     */
    private View getViewForType(StartView type) {
        View view = null;
        switch (type) {
            case NEWS:
                view = newsView;
                break;
            case CONTRIBUTION:
                view = contributionView;
                break;
            case LIST:
                view = listView;
                break;
            case CALENDAR:
                view = calendarView;
                break;
            case MAP:
                view = mapView;
                break;
        }
        return view;
    }

    void refreshViews() {
        try {
            // Emptied first, because each type's single View instance cannot be added to the
            // layout twice.
            organizedViewsLayout.removeAllViews();

            boolean atLeastOneAvailable = false;

            // A palette entry is hidden exactly when its type is organized. Any entry left visible
            // sets atLeastOneAvailable, which drives the "no available view" text below.
            for (StartView view : availableViews) {
                View viewView = null;
                switch (view) {
                    case NEWS:
                        viewView = availableNewsView;
                        break;
                    case LIST:
                        viewView = availableListView;
                        break;
                    case CALENDAR:
                        viewView = availableCalendarView;
                        break;
                    case MAP:
                        viewView = availableMapView;
                        break;
                    case CONTRIBUTION:
                        viewView = availableContributionView;
                        break;

                }

                if (organizedViews.contains(view)) {
                    viewView.setVisibility(View.GONE);
                } else {
                    viewView.setVisibility(View.VISIBLE);
                    atLeastOneAvailable = true;
                }

            }

            for (StartView view : organizedViews) {
                View viewView = getViewForType(view);
                organizedViewsLayout.addView(viewView);
            }

            // Saved and restored around the tab rebuild, so that tab-selection callbacks fired
            // while tabs are cleared and re-added cannot change the index chosen by the last edit.
            int tabIndex = selectedTabIndex;
            tabLayout.removeAllTabs();
            for (StartView view : organizedViews) {
                String label = "";
                switch (view) {
                    case NEWS:
                        label = getResources().getString(R.string.tab_news);
                        break;
                    case LIST:
                        label = getResources().getString(R.string.tab_list);
                        break;
                    case CALENDAR:
                        label = getResources().getString(R.string.tab_calendar);
                        break;
                    case MAP:
                        label = getResources().getString(R.string.tab_map);
                        break;
                    case CONTRIBUTION:
                        label = getResources().getString(R.string.tab_contribs);
                        break;
                }
                // One tab is added per organized type, in list order, so tab i always corresponds
                // to organizedViews.get(i).
                TabLayout.Tab tab = tabLayout.newTab().setText(label);
                tabLayout.addTab(tab);
            }
            selectedTabIndex = tabIndex;

            // Restores the top layouts that startDragging hid.
            newsTopLayout.setVisibility(View.VISIBLE);
            contributionTopLayout.setVisibility(View.VISIBLE);
            listTopLayout.setVisibility(View.VISIBLE);
            calendarTopLayout.setVisibility(View.VISIBLE);
            mapTopLayout.setVisibility(View.VISIBLE);

            // First shows every move-left button, then hides the one for organizedViews.get(0). An
            // empty list makes get(0) throw here, which is logged without aborting the rest of the
            // refresh.
            try {
                newsMoveLeftButton.setVisibility(View.VISIBLE);
                contributionMoveLeftButton.setVisibility(View.VISIBLE);
                listMoveLeftButton.setVisibility(View.VISIBLE);
                calendarMoveLeftButton.setVisibility(View.VISIBLE);
                mapMoveLeftButton.setVisibility(View.VISIBLE);
                StartView firstView = organizedViews.get(0);
                switch (firstView) {
                    case NEWS:
                        newsMoveLeftButton.setVisibility(View.GONE);
                        break;
                    case CONTRIBUTION:
                        contributionMoveLeftButton.setVisibility(View.GONE);
                        break;
                    case LIST:
                        listMoveLeftButton.setVisibility(View.GONE);
                        break;
                    case CALENDAR:
                        calendarMoveLeftButton.setVisibility(View.GONE);
                        break;
                    case MAP:
                        mapMoveLeftButton.setVisibility(View.GONE);
                        break;
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }

            // Resets selectedTabIndex to 0 when it is not below tabLayout.getTabCount() after the tabs are
            // rebuilt. For example, removing the selected last tab of three leaves index 2 against
            // two tabs.
            if (selectedTabIndex >= tabLayout.getTabCount()) {
                selectedTabIndex = 0;
            }
            if (atLeastOneAvailable) {
                noAvailableViewText.setVisibility(View.GONE);
            } else {
                noAvailableViewText.setVisibility(View.VISIBLE);
            }
            TabLayout.Tab tab = tabLayout.getTabAt(selectedTabIndex);
            tab.select();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    void closeActivity() {
        // Every exit path ends here. Nothing is saved at this point, and the slide animation is
        // applied after finish.
        finish();
        try {
            new ActivityTransitions();
            ActivityTransitions.slideInFromLeft(this);
        } catch (Exception ex) {
            logger.error("animateTransition(): " + ex.getMessage(), ex);
        }
    }

    private void refreshIfNotDragging() {
        try {
            // Skips the rebuild during a drag, because it would remove the drop targets. The
            // DRAG_ENDED handler refreshes once the drag is over.
            if (!dragging) {
                refreshViews();
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

}
