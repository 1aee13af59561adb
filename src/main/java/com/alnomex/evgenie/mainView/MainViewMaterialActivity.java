/*
 * Hosts the app's main screen: the user's chosen start views as tabs in a pager that can't be
 * swiped, a navigation drawer for the other screens, and toolbar items for sync state, sync
 * services, permissions, filtering and suspending the device. The activity registers as an
 * observer of the document database; event or config changes and sync-state events start reusable
 * refresh tasks, or are flagged while paused and replayed in onResume. The pending push and pull
 * flags are written by a background task and read when the sync icon is chosen. A stack of visited
 * tab indexes drives back navigation and is saved, with the shared calendar date and current tab,
 * across recreation.
 */
package com.alnomex.evgenie.mainView;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.RepeatingTask;
import com.alnomex.evgenie.Refreshable;
import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.ShakeService;
import com.alnomex.evgenie.WrappedFragmentsActivity;
import com.alnomex.evgenie.WrappedPreferencesActivity;
import com.alnomex.evgenie.account.AccountNativeActivity;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.action.ContinueAction;
import com.alnomex.evgenie.action.ProtectedAction;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.backend.GatewayBroadcastReceiver;
import com.alnomex.evgenie.calendar_v2.AbstractCalendarFragment;
import com.alnomex.evgenie.calendar_v2.AbstractFragmentActivityCalendarHolder;
import com.alnomex.evgenie.calendar_v2.CalendarActivity;
import com.alnomex.evgenie.calendar_v2.CalendarActivityCallbacks;
import com.alnomex.evgenie.calendar_v2.NativeCalendarDayFragment;
import com.alnomex.evgenie.config.ConfigEventLife;
import com.alnomex.evgenie.config.ConfigEventLifeList;
import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.contribution.view.ContributionCallback;
import com.alnomex.evgenie.contribution.view.ContributionFeedActivity2;
import com.alnomex.evgenie.contribution.view.ContributionFeedFragment;
import com.alnomex.evgenie.controller.EventLifeCache;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.couchbase.SyncServiceObserver;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.device.ManageDeviceMaterialActivity;
import com.alnomex.evgenie.invitation.MissingResponsesActivity;
import com.alnomex.evgenie.listView.EventListActivity;
import com.alnomex.evgenie.map.MapNavigationActivity;
import com.alnomex.evgenie.map.MapNavigationViewFragment;
import com.alnomex.evgenie.model.DocumentPullEvent;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.model.UserAccount;
import com.alnomex.evgenie.navigation.NavigationHelper;
import com.alnomex.evgenie.notification.NewsActivity;
import com.alnomex.evgenie.observerevent.DocumentSyncStateEvent;
import com.alnomex.evgenie.observerevent.SyncServiceRefreshStateEvent;
import com.alnomex.evgenie.permissions.LocationPermissions;
import com.alnomex.evgenie.preference.model.StartView;
import com.alnomex.evgenie.preference.startview.StartViewPrefs;
import com.alnomex.evgenie.resources.ResourceFacade;
import com.alnomex.evgenie.showcase.ShowcaseHelper;
import com.alnomex.evgenie.sync.ChangeTracker;
import com.alnomex.evgenie.sync.SyncController2;
import com.alnomex.evgenie.sync.SyncFacade;
import com.alnomex.evgenie.task.BackgroundTask;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.NonSwipeableViewPager;
import com.alnomex.evgenie.utils.avatar.AvatarLoader;
import com.alnomex.gateway.client.events.Connectivity;
import com.alnomex.gateway.client.events.Power;
import com.alnomex.gateway.client.msgService.GatewayMessageService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main activity showing the start views in tabs, with a navigation drawer.
 */
public class MainViewMaterialActivity extends AbstractFragmentActivityCalendarHolder
        implements CalendarActivityCallbacks, ContributionCallback, Observer {

    /**
     * Package-visible so the listener and helper classes next to this activity can log under the
     * same name.
     */
    static final Logger log = LoggerFactory.getLogger(MainViewMaterialActivity.class);

    /**
     * Package-visible; closed by the back key before any tab history is used, and toggled by the
     * toolbar home item.
     */
    DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ShowcaseView docsShowcase;
    private ShowcaseView syncShowcase;
    /**
     * Package-visible pager holding the start-view tabs; its current item is what history,
     * onSaveInstanceState and selectTab work on.
     */
    NonSwipeableViewPager viewPager;
    /**
     * Supplies the default, calendar, map and contribution tab indexes used to decide which
     * fragments to refresh.
     */
    MainPagerAdapter pagerAdapter;
    /**
     * Pixels; set once per process by the static initializer below and shared by every instance.
     */
    private static int minTabWidth;
    private View navHeaderView;
    /**
     * Created in onCreate on the main thread, handed to the refresh tasks and used to post menu
     * updates; set to null in onDestroy.
     */
    private Handler handler;
    /**
     * Null until onCreateOptionsMenu runs, and reassigned each time the menu is rebuilt after
     * invalidation.
     */
    private MenuItem syncStateMenuItem;
    /**
     * Same lifecycle as syncStateMenuItem; only read when non-null in refreshSyncServicesMenu.
     */
    private MenuItem syncServicesMenuItem;
    /**
     * Indicate whether there are pending pulls (for the doc sync state).
     */
    private boolean hasPendingPull;
    /**
     * Indicate whether there are pending pushes (for the doc sync state).
     */
    private boolean hasPendingPush;
    /**
     * Created lazily on the first event or config notification and then reused for all later ones.
     */
    private RepeatingTask eventRefresher;
    /**
     * Set when an event or config change arrives while paused; onResume clears it and runs the
     * full event refresh once.
     */
    private boolean pendingEventRefresh;
    /**
     * Set when a sync-state notification arrives while paused; onResume clears it and refreshes
     * only the sync indicators.
     */
    private boolean pendingDocRefresh;
    /**
     * Created lazily on the first sync-state notification and reused, like eventRefresher.
     */
    private RepeatingTask docRefresher;
    /**
     * True between onPause and onResume; update() reads it to defer refreshes instead of running
     * them on a hidden screen.
     */
    private boolean paused;
    /**
     * The day, week and month refreshers are single slots: each setter replaces the previous one,
     * and a null slot is skipped in reloadFragments.
     */
    private Refreshable dayRefresher;
    private Refreshable weekRefresher;
    private Refreshable monthRefresher;
    /**
     * Extra views reloaded after the three calendar refreshers; registerRefreshable keeps it free
     * of equal duplicates and nothing here removes entries.
     */
    private final List<Refreshable> refreshables = new ArrayList<>();
    /**
     * Package-visible; refreshCalendarFragments compares it with the calendar and map indexes to
     * pick what to refresh.
     */
    int currentTabIndex;

    /**
     * The value of the minimum width of the tabs in pixels.
     */
    static {
        // The application context can still be null when the class is loaded, so the dimension
        // resource is read only when it exists; otherwise the width falls back to 100 pixels.
        if (EvgenieApplication.getAppContext() != null) {
            minTabWidth = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.main_view_min_tab_width);
        } else {
            minTabWidth = 100;
        }
    }

    /**
     * The history of the views visited.
     */
    Stack<Integer> history = new Stack<>();

    /**
     * Set by the first back press at the root tab and cleared by a delayed runnable, so only a
     * second press within that window leaves the activity.
     */
    private boolean exitPending;

    /**
     * Bundle key for the pager's current item, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String TAB_POSITION = "com.alnomex.evgenie.TAB_POSITION ";

    /**
     * Fragment tags serve two purposes: the tag lookup stops a second copy of a dialog from
     * opening, and onPause uses it to remove the dialog.
     */
    private final static String SYNC_SERVICES_STATE_DIALOG = "SYNC_SERVICES_STATE_DIALOG";
    private static final String DOCS_SYNC_STATE_DIALOG = "DOCS_SYNC_STATE_DIALOG";
    /**
     * Holds the shared calendar's time in epoch milliseconds, as returned by Date.getTime().
     */
    private static final String KEY_ACTUAL_DATE = "com.alnomex.evgenie.KEY_ACTUAL_DATE";
    /**
     * Stores 1, 2 or 3 for whichever calendar fragment exists at save time; see
     * onSaveInstanceState.
     */
    private static final String KEY_CALENDAR_VIEW_TYPE = "com.alnomex.evgenie.KEY_CALENDAR_VIEW_TYPE";
    /**
     * Bundle key for the serialized tab history stack.
     */
    private static final String KEY_HISTORY = "com.alnomex.evgenie.KEY_HISTORY";

    /**
     * Static bridge that lets package code holding an activity reference fill a status view
     * through the private instance method of the same name.
     */
    static void bindStatusDialog(MainViewMaterialActivity activity, View view) {
        activity.bindStatusDialog(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The outer try lets a failure in any setup step be logged without skipping the showcase
        // posting that follows it.
        try {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.main_view_material_activity);
            // Handler() binds to the looper of the calling thread, which is the main thread here,
            // so runnables posted through it touch views safely; it must exist before update() can
            // create refresh tasks.
            handler = new Handler();

            // Drawer and toolbar setup has its own try so a failure here still lets the pager and
            // tabs be built below.
            try {
                navigationView = (NavigationView) findViewById(R.id.navigation_view);
                navigationView.getMenu();
                drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                // The drawer header is the first header view; loadUserInfo below depends on this
                // field already being set.
                navHeaderView = navigationView.getHeaderView(0);

                final Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
                // The toolbar must be installed as the action bar before getSupportActionBar
                // returns it.
                setSupportActionBar(myToolbar);
                ActionBar bar = getSupportActionBar();
                try {
                    assert bar != null;
                    // The home button shown here is handled in onOptionsItemSelected, where it
                    // toggles the drawer rather than navigating up.
                    bar.setDisplayHomeAsUpEnabled(true);
                    bar.getDisplayOptions();
                    bar.setSubtitle("");
                    bar.show();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }

                loadUserInfo();

                // Drawer item clicks go through this listener, which receives the activity;
                // openDrawerItem below handles the opened screens.
                navigationView.setNavigationItemSelectedListener(new NavigationDrawerItemSelectedListener(this));

                // Runs after the listener is set; it hides drawer entries already shown as tabs.
                updateMenuVisibility();

            } catch (Exception e) {
                log.error(e.getMessage());
            }

            try {
                // Pager setup order matters: the adapter must be set before the tabs are tied to
                // the pager, the tabs must exist before their widths are set, and the page
                // listener is added before selectTab so a change to the default index reaches it.
                viewPager = (NonSwipeableViewPager) findViewById(R.id.mainViewPager);
                pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
                viewPager.setAdapter(pagerAdapter);
                TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
                tabLayout.setupWithViewPager(viewPager);
                setTabMinWidths(tabLayout);
                viewPager.addOnPageChangeListener(new MainTabPageChangeListener(this));
                selectTab(pagerAdapter.getDefaultIndex());
                // Selecting the tab already current (index 0) reports no page change: record it here
                if (history.isEmpty()) {
                    history.push(viewPager.getCurrentItem());
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }

            try {
                // Started on each creation and stopped in onDestroy; the service class is given by
                // the intent.
                EvgenieApplication.getInstance().startService(
                        new android.content.Intent(
                                EvgenieApplication.getInstance(), SyncServiceObserver.class));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }

            // A null bundle means a fresh start, not a recreation: only then are the background
            // login and first sync run and the preview dialog shown.
            if (savedInstanceState == null) {

                // Login and forced sync run off the UI thread; any exception is logged inside the
                // task so it can't reach the activity.
                new BackgroundTask() {
                    @Override
                    public void run() {
                        try {
                            AccountFacade.syncLogin();

                            //Sync 1st time
                            SyncFacade.forceSync();
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                }.execute();

                ResourceFacade.isReady();

                try {
                    // Shown only on a fresh start, so rotating the screen doesn't show the dialog
                    // again; the click and show listeners receive the activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(

                            MainViewMaterialActivity.this);
                    builder.setTitle(R.string.preview_version_alert_title);

                    builder.setView(R.layout.preview_versoin_alert_layout);

                    builder.setPositiveButton(R.string.dialog_ok, new PreviewVersionAlertOkClickListener(this));
                    final AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new PreviewVersionAlertShowListener(this, dialog));
                    dialog.show();

                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }

            } else {
                // Restores the shared calendar date saved in onSaveInstanceState, defaulting to
                // the current time when the key is missing.
                long seconds = savedInstanceState.getLong(KEY_ACTUAL_DATE, System.currentTimeMillis());
                SharedCalendar.getInstance().setTime(new Date(seconds));
                Serializable historySerialized = savedInstanceState.getSerializable(KEY_HISTORY);
                if (historySerialized != null) {
                    // Replaces the empty stack with the saved history only when one was stored, so
                    // the back key keeps working through recreation.
                    history = (Stack<Integer>) historySerialized;
                }
                try {
                    // getInt returns 0 when the key is absent, so a bundle without it selects the
                    // first tab.
                    int tabSelected = savedInstanceState.getInt(TAB_POSITION);
                    selectTab(tabSelected);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }

            // Set an observer for couch base observations (documents changes)
            DatabaseManager.getInstance().addObserver(this);
        } catch (Exception e) {
            log.error(e.getMessage());
        }

        // The showcase helper uses these preferences, under the given keys, to remember that a
        // showcase was shown.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Display showcase for showing where the user should grant new permission
        Handler showCaseHandler = new Handler();
        // The runnable is delayed by 100 ms so it runs after onCreate returns; the target menu
        // item views are looked up in the toolbar at that moment, and a missing toolbar skips both
        // showcases.
        showCaseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    final Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
                    if (myToolbar != null) {
                        // The second showcase is passed as the completion callback of the first,
                        // so the suspend hint can only follow the permissions hint.
                        docsShowcase = ShowcaseHelper.showOnce(MainViewMaterialActivity.this, R.string.tap_here_to_grant_suitable_permissions, getString(R.string.key_pref_permissions_showcase_showed), prefs, myToolbar.findViewById(R.id.menuItemMissingPermissions), new Runnable() {
                            @Override
                            public void run() {
                                syncShowcase = ShowcaseHelper.showOnce(MainViewMaterialActivity.this, R.string.tap_here_to_suspend_device, getString(R.string.key_pref_main_showcase_showed), prefs, myToolbar.findViewById(R.id.menuItemSuspend), null);
                            }
                        });
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                return;
            }
        }, 100);

    }

    /**
     * Update the presence of the menu items based on the preferences "start_view".
     */
    private void updateMenuVisibility() {
        try {
            // Element 0 of the loaded order is the list of start views shown as tabs; each one
            // hides its drawer entry so a view is never reachable from both. Example: order
            // [CALENDAR, MAP] hides the Calendar and Map items and leaves News, List and
            // Contribution visible.
            List<StartView> orderList = (List<StartView>) (List) StartViewPrefs.loadViewOrder()[0];
            for (StartView startView : orderList) {
                switch (startView) {
                    case NEWS:
                        navigationView.getMenu().findItem(R.id.menuItemNews).setVisible(false);
                        break;
                    case LIST:
                        navigationView.getMenu().findItem(R.id.menuItemList).setVisible(false);
                        break;
                    case CALENDAR:
                        navigationView.getMenu().findItem(R.id.menuItemCalendar).setVisible(false);
                        break;
                    case MAP:
                        navigationView.getMenu().findItem(R.id.menuItemMap).setVisible(false);
                        break;
                    case CONTRIBUTION:
                        navigationView.getMenu().findItem(R.id.menuItemContribution).setVisible(false);
                        break;
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Sets the minimum width of the tabs so that the tabs fill the display width.
     *
     * @param tabLayout the layout
     */
    private static void setTabMinWidths(TabLayout tabLayout) {
        try {
            // Widens the tabs to share the display when they fit at the minimum width. Example:
            // minimum 100 px, 3 tabs, display 1080 px: 300 < 1080, so each tab gets 1080 / 3 = 360
            // px; with 12 tabs, 1200 ≥ 1080 keeps 100 px. An empty order makes the division throw,
            // which is logged and leaves widths unchanged.
            int tabNum = ((List) StartViewPrefs.loadViewOrder()[0]).size();
            int displayWidth = AppUtils.getDisplayWidth();
            int minWidth = minTabWidth;
            if (minTabWidth * tabNum < displayWidth) {
                minWidth = displayWidth / tabNum;
            }

            // The TabLayout's first child is the strip holding one view per tab, so child i of
            // that strip is tab i.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i).setMinimumWidth(minWidth);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Sets the user name in the drawer.
     */
    private void loadUserInfo() {
        try {
            // With no account the header keeps its layout defaults; only a non-null account
            // updates name, email and avatar.
            UserAccount account = AccountFacade.getAccount();
            if (account != null) {
                TextView userName = (TextView) navHeaderView.findViewById(R.id.menuTitle);
                // Fallback chain: first name, else last name, else a non-empty nickname, else the
                // localized "me" string. Only null is tested for the two names, so an empty first
                // name is still shown; the nickname must also be non-empty. Example: null, null,
                // "" gives the "me" string.
                String name = account.getFirstName() != null
                        ? account.getFirstName()
                        : account.getLastName() != null
                        ? account.getLastName()
                        : account.getNickname() != null && account.getNickname().length() > 0
                        ? account.getNickname()
                        : getResources().getString(R.string.me);
                userName.setText(name);

                if (account.getMainEmail() != null) {
                    TextView userEmail = (TextView) navHeaderView.findViewById(R.id.menuEmail);
                    userEmail.setText(account.getMainEmail());
                }

                // Loads the avatar into the header image, with the circle drawable given as the
                // second argument.
                AvatarLoader.loadAvatar((ImageView) navHeaderView.findViewById(R.id.avatarImg), R.drawable.avatar_circle);
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }


    /**
     * Select the fragment that is within the tab position parameter.
     *
     * @param position the position of the fragment
     */
    private void selectTab(int position) {
        // Negative positions are ignored, so an adapter index of -1 leaves the current page
        // unchanged.
        if (position >= 0) {
            try {
                viewPager.setCurrentItem(position);
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * Scrolls to the calendar and shows the shared calendar date.
     */
    public final void goToToday() {
        try {
            // A negative calendar index means the calendar isn't a tab, and the call then does
            // nothing.
            final int CALENDAR_INDEX = pagerAdapter.getCalendarIndex();
            if (CALENDAR_INDEX >= 0) {
                viewPager.setCurrentItem(CALENDAR_INDEX);
                SharedCalendar sharedCalendar = SharedCalendar.getInstance();
                // Re-shows the date already held by the shared calendar, with 8 passed as the
                // day-view scroll value.
                displayDate(sharedCalendar.getDate(), 8);
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Shows the given date in the day view of the calendar.
     *
     * @param date    the date to show
     * @param scrollY the scroll position handed to the day view
     */
    final void displayDate(Date date, int scrollY) {
        // The shared calendar is set first so showDay and any fragment reading it see the same
        // date.
        SharedCalendar.getInstance().setTime(date);
        showDay(date, scrollY);
        // Only a native day fragment found under this tag is refreshed; another type or a missing
        // fragment is skipped.
        Fragment dayFragment = getSupportFragmentManager().findFragmentByTag("calendarFragmentDay");
        if (dayFragment instanceof NativeCalendarDayFragment) {
            ((NativeCalendarDayFragment) dayFragment).onPagerRefresh();
        }
    }

    /**
     * Adds a view that is refreshed with the calendar fragments.
     *
     * @param refreshable the view to refresh
     */
    public final void registerRefreshable(Refreshable refreshable) {
        // contains() uses equals(), so registering the same refreshable twice is a no-op.
        if (!refreshables.contains(refreshable)) {
            refreshables.add(refreshable);
        }
    }

    /**
     * Reload the events on all the calendar fragments (3).
     */
    final void reloadFragments() {
        // One try covers all reloads, so an exception in an earlier refresher skips the later
        // ones, including the registered list.
        try {
            EventLifeCache.getConfig();

            // For the CalendarFragmentDay view
            if (dayRefresher != null) {
                dayRefresher.reloadContent();
            }

            // For the CalendarFragmentWeeks view
            if (weekRefresher != null) {
                weekRefresher.reloadContent();
            }

            // For the CalendarFragmentMonth view
            if (monthRefresher != null) {
                monthRefresher.reloadContent();
            }

            // Registered refreshables reload after the day, week and month views, in their
            // registration order.
            for (Refreshable refreshable : refreshables) {
                refreshable.reloadContent();
            }

        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Set the Day calendar to refresh when the fragments are reloaded.
     *
     * @param dayRefresher the instance of the interface
     */
    public final void setDayRefresher(Refreshable dayRefresher) {
        // Replaces any earlier day refresher; passing null stops day reloads.
        this.dayRefresher = dayRefresher;
    }

    /**
     * Set the Week calendar to refresh when the fragments are reloaded.
     *
     * @param weekRefresher the instance of the interface
     */
    public final void setWeekRefresher(Refreshable weekRefresher) {
        // Replaces any earlier week refresher; passing null stops week reloads.
        this.weekRefresher = weekRefresher;
    }

    /**
     * Set the Month calendar to refresh when the fragments are reloaded.
     *
     * @param monthRefresher the instance of the interface
     */
    public final void setMonthRefresher(Refreshable monthRefresher) {
        // Replaces any earlier month refresher; passing null stops month reloads.
        this.monthRefresher = monthRefresher;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Stops the shake service each time this screen comes to the foreground.
            EvgenieApplication.getInstance().stopService(new android.content.Intent(EvgenieApplication.getInstance(), ShakeService.class));

            // Drawer position
            try {
                // The drawer opens from the start edge in portrait layout and from the end edge
                // otherwise; requestLayout makes the new gravity apply on the next layout pass.
                DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) navigationView.getLayoutParams();
                if (AppUtils.shouldUsePortraitLayout(MainViewMaterialActivity.this)) {
                    params.gravity = Gravity.START;
                } else {
                    params.gravity = Gravity.END;
                }
                navigationView.setLayoutParams(params);
                navigationView.requestLayout();
            } catch (Exception e) {
                log.error(e.getMessage());
            }

            // Refreshes that were postponed while paused
            try {
                // Cleared before replaying, so observer notifications that arrive from now on run
                // immediately instead of being flagged again.
                paused = false;
                // An event change gets the full refresh, which also covers the sync indicators; a
                // doc change only refreshes the indicators. If both are pending, the indicators
                // are refreshed twice.
                if (pendingEventRefresh) {
                    pendingEventRefresh = false;
                    refreshVisits();
                    reloadConfigAndRefresh();
                    refreshSyncFlags();
                    refreshSyncServicesMenu();
                }
                if (pendingDocRefresh) {
                    pendingDocRefresh = false;
                    refreshSyncFlags();
                    refreshSyncServicesMenu();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }

        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    @Override
    public void onPause() {
        try {
            // Set first so notifications from now on are deferred until onResume.
            paused = true;
            // Both state dialogs are removed by tag, so a later menu tap finds no fragment and
            // shows a new dialog with current state.
            android.support.v4.app.Fragment docsDialog = getSupportFragmentManager().findFragmentByTag(DOCS_SYNC_STATE_DIALOG);
            if (docsDialog != null) {
                getSupportFragmentManager().beginTransaction().remove(docsDialog).commit();
            }
            android.support.v4.app.Fragment syncServicesDialog = getSupportFragmentManager().findFragmentByTag(SYNC_SERVICES_STATE_DIALOG);
            if (syncServicesDialog != null) {
                getSupportFragmentManager().beginTransaction().remove(syncServicesDialog).commit();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            // In finally so super.onPause always runs, even when removing a dialog throws; Android
            // requires that call.
            super.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Removes the database observer registered in onCreate so notifications stop reaching this
        // destroyed activity; the handler is cleared next, which makes later posts through
        // refreshSyncServicesMenu fail inside its try and only be logged.
        DatabaseManager.getInstance().deleteObserver(this);
        handler = null;
        try {
            // Stops the observer service started in onCreate.
            EvgenieApplication.getInstance().stopService(
                    new android.content.Intent(
                            EvgenieApplication.getInstance(), SyncServiceObserver.class));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        try {
            // Back closes an open drawer first; otherwise, at the root tab (history of one entry
            // or fewer) it asks for a second press within 2000 ms before leaving; otherwise it
            // returns to the previous tab. Example: history [0, 2, 1] pops 1 and selects 2,
            // leaving [0, 2].
            if (drawerLayout.isDrawerOpen(navigationView)) {
                drawerLayout.closeDrawer(navigationView);
            } else if (history.size() <= 1) {
                if (exitPending) {
                    super.onBackPressed();
                } else {
                    exitPending = true;
                    Toast.makeText(this, R.string.tap_again_to_exit, Toast.LENGTH_SHORT).show();
                    // A new Handler created on the main thread posts the reset after 2000 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exitPending = false;
                        }
                    }, 2000);
                }
            } else {
                history.pop();
                selectTab(history.peek());
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_actionbar, menu);
        MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        if (myActionMenuItem != null) {
            // Submitting a search only shows the query in a toast; returning false from both
            // callbacks leaves SearchView's default handling in place.
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(myActionMenuItem);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String s) {
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String s) {
                    Context context = MainViewMaterialActivity.this;
                    Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
        }
        // Icons are set without invalidating because the menu is being built right now; a rebuild
        // after invalidation passes through here again and reassigns both fields.
        syncStateMenuItem = menu.findItem(R.id.menuItemSyncState);
        updateSyncStateIcon(syncStateMenuItem, false);

        syncServicesMenuItem = menu.findItem(R.id.menuItemSyncServicesState);
        updateSyncServicesItem(syncServicesMenuItem, false);

        MenuItem missingPermissions = menu.findItem(R.id.menuItemMissingPermissions);
        LocationPermissions.PermissionState permissionState = LocationPermissions.getState();
        // Shown only while some location permission is missing; this is the item the first
        // showcase points at.
        missingPermissions.setVisible(!permissionState.missingPermissions.isEmpty());

        MenuItem restartSync = menu.findItem(R.id.menuItemRestartSync);
        // Restarting sync is offered only to a logged-in user.
        if (!AccountFacade.isLoggedIn()) {
            restartSync.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Update the image icon of Sync item menu.
     *
     * @param refresh whether the options menu is invalidated afterwards
     */
    private void updateSyncStateIcon(final MenuItem item, final boolean refresh) {
        try {
            // Icon precedence: logged out, then both directions pending, then push only, then pull
            // only, then synced. Example: hasPendingPush true and hasPendingPull false gives the
            // push-not-synced icon. A null item throws inside the try and is only logged.
            if (!AccountFacade.isLoggedIn()) {
                item.setIcon(R.drawable.ic_sync_disabled_amber_500_24dp);
            } else if (hasPendingPush && hasPendingPull) {
                item.setIcon(R.drawable.ic_sync_push_pull_24dp);
            } else if (hasPendingPush) {
                item.setIcon(R.drawable.ic_sync_push_not_synced_24dp);
            } else if (hasPendingPull) {
                item.setIcon(R.drawable.ic_sync_pull_new_24dp);
            } else {
                item.setIcon(R.drawable.ic_sync_synced_24dp);
            }

            // Invalidating both the framework and support menus rebuilds them, and
            // onCreateOptionsMenu then reapplies the icon from the same flags.
            if (refresh) {
                invalidateOptionsMenu();
                supportInvalidateOptionsMenu();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    private void showPermissionsDialog() {
        // The state is read once and kept by the grant button's listener, so the request covers
        // exactly the permissions listed in the message.
        final LocationPermissions.PermissionState state = LocationPermissions.getState();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.permissions_for_evgenie);
        StringBuilder message = new StringBuilder();
        if (!state.missingPermissions.isEmpty()) {
            // The message is built as HTML for Html.fromHtml: a bold heading, then one bullet line
            // per missing permission using its label resource.
            message.append("<b>").append(getString(R.string.the_following_permissions_have_not_been_granted)).append("</b><br/>");
            for (String permission : state.missingPermissions) {
                // Display label of permission
                int label = LocationPermissions.getLabel(permission);
                message.append("\u2022 ").append(getString(label)).append("<br/>");
            }
        } else {
            message.append(getString(R.string.all_suitable_permissions_have_been_granted));
        }

        dialogBuilder.setMessage(Html.fromHtml(message.toString()));
        dialogBuilder.setNegativeButton(R.string.button_close, null);
        // The grant button exists only when something is missing; its request code 6000 is matched
        // in onRequestPermissionsResult.
        if (!state.missingPermissions.isEmpty()) {
            dialogBuilder.setPositiveButton(R.string.grant_permissions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String[] permissions = state.missingPermissions.toArray(new String[state.missingPermissions.size()]);
                    ActivityCompat.requestPermissions(MainViewMaterialActivity.this, permissions, 6000);
                }
            });
        }
        dialogBuilder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 6000:

                // Counts granted results to pick the message. Example: [GRANTED, DENIED, GRANTED]
                // gives 2 and the plural string filled with 2; an empty result array gives 0.
                int granted = 0;
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        granted++;
                    }
                }

                String text;
                switch (granted) {
                    case 0:
                        text = getString(R.string.no_new_permissions_were_granted);
                        break;

                    case 1:
                        text = getString(R.string.one_new_permission_was_granted);
                        break;

                    default:
                        text = getString(R.string.X_new_permissions_were_granted, granted);
                        break;
                }
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();

                // Shows the permissions dialog again, built from fresh state, so the user sees
                // what is still missing.
                showPermissionsDialog();

                break;
            default:
                // Requests of the base class (requestPermission callbacks) and of the tab fragments
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Shows the sync services item when the gateway states are known but the sync service
     * is not running.
     *
     * @param refresh whether the options menu is invalidated afterwards
     */
    private void updateSyncServicesItem(final MenuItem item, final boolean refresh) {
        try {
            // Visible only for a logged-in user when both gateway states are known and no longer
            // initializing while sync is off. Example: logged in with power still
            // UNKNOWN_INITIALIZING_SERVICE keeps the item hidden.
            boolean visible = false;

            if (AccountFacade.isLoggedIn()) {
                Connectivity.ConnectivityState connectivityState = GatewayBroadcastReceiver.getConnectivityState();
                Power.PowerState powerState = GatewayBroadcastReceiver.getPowerState();
                if (connectivityState != null && connectivityState != Connectivity.ConnectivityState.UNKNOWN_INITIALIZING_SERVICE
                        && powerState != null && powerState != Power.PowerState.UNKNOWN_INITIALIZING_SERVICE
                        && !SyncServiceObserver.isSyncEnabled()) {
                    visible = true;
                }
            }
            // Visibility is set on every call, so an item shown earlier is hidden again once its
            // conditions stop holding.
            item.setVisible(visible);
            if (refresh) {
                invalidateOptionsMenu();
                supportInvalidateOptionsMenu();
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills the sync services status view.
     */
    private void bindStatusDialog(final View statusView) {
        try {

            // Fills the view in three parts (sync service, connectivity, power) and then decides
            // whether to show the unexplained-failure section.
            boolean syncServiceRunning = SyncServiceObserver.isSyncEnabled();
            ImageView imageViewRunning = (ImageView) statusView.findViewById(R.id.imageViewRunning);
            TextView textViewRunning = (TextView) statusView.findViewById(R.id.textViewRunning);

            if (syncServiceRunning) {
                imageViewRunning.setImageResource(R.drawable.service_running);
                textViewRunning.setText(R.string.sync_service_running);
                // When the service runs, the try-to-start button is hidden; the failure section
                // below can show it again only when the service is not running.
                statusView.findViewById(R.id.imageViewTryToStart).setVisibility(View.GONE);
            } else {
                imageViewRunning.setImageResource(R.drawable.service_not_running);
                textViewRunning.setText(R.string.sync_service_not_running);
            }

            // Both gateway states are read once here; the detail click handlers below show these
            // captured values, not live ones.
            final Connectivity.ConnectivityState connectivityState = GatewayBroadcastReceiver.getConnectivityState();
            final Power.PowerState powerState = GatewayBroadcastReceiver.getPowerState();

            GatewayMessageService service = new GatewayMessageService();

            final ImageView imageViewConnectivityState = (ImageView) statusView.findViewById(R.id.imageViewConnectivityState);
            final View imageViewConnectivityInfo = statusView.findViewById(R.id.imageViewConnectivityInfo);
            final View connectionDetails = statusView.findViewById(R.id.layoutConnectionDetails);
            final boolean connectivityOk = GatewayMessageService.isConnectivityOk(connectivityState);
            final TextView textViewConnectivityState = (TextView) statusView.findViewById(R.id.textViewConnectivityState);
            // Details start hidden in both branches; only the info icon, shown for a connectivity
            // problem, reveals them.
            if (connectivityOk) {
                imageViewConnectivityState.setImageResource(R.drawable.ic_wifi_black);
                imageViewConnectivityInfo.setVisibility(View.GONE);
                connectionDetails.setVisibility(View.GONE);
                textViewConnectivityState.setText(R.string.connectivity_ok);
            } else {
                imageViewConnectivityState.setImageResource(R.drawable.ic_no_wifi_black);
                imageViewConnectivityInfo.setVisibility(View.VISIBLE);
                connectionDetails.setVisibility(View.GONE);
                textViewConnectivityState.setText(R.string.connectivity_issue);
                imageViewConnectivityInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        connectionDetails.setVisibility(View.VISIBLE);
                        TextView textViewConnection = (TextView) statusView.findViewById(R.id.textViewConnection);
                        // A null state shows the localized "unknown" text, and DISCONNECTED gets
                        // its own message instead of the raw state name.
                        String connectivityStateStr = connectivityState == null ? getResources().getString(R.string.unknown) : connectivityState.name();
                        if (Connectivity.ConnectivityState.DISCONNECTED.equals(connectivityState)) {
                            textViewConnection.setText(getResources().getString(R.string.user_disconnected));
                        } else {
                            textViewConnection.setText(getResources().getString(R.string.user_connection, connectivityStateStr));
                        }
                        TextView textViewAllowedConnections = (TextView) statusView.findViewById(R.id.textViewAllowedConnections);
                        List<String> allowedConnections = GatewayMessageService.getAllowedConnections();
                        StringBuilder builder = new StringBuilder();
                        // Joins the allowed connections with ", " except after the last one.
                        // Example: ["A", "B", "C"] gives "A, B, C"; an empty list shows the "none"
                        // string.
                        if (allowedConnections.size() == 0) {
                            builder.append(getResources().getString(R.string.none));
                        } else {
                            for (int i = 0; i < allowedConnections.size(); i++) {
                                String allowedConnection = allowedConnections.get(i);
                                if (i < allowedConnections.size() - 1) {
                                    allowedConnection += ", ";
                                }
                                builder.append(allowedConnection);
                            }
                        }
                        textViewAllowedConnections.setText(builder.toString());
                    }
                });
            }

            final ImageView imageViewPowerState = (ImageView) statusView.findViewById(R.id.imageViewPowerState);
            final View imageViewPowerInfo = statusView.findViewById(R.id.imageViewPowerInfo);
            final View layoutPowerDetails = statusView.findViewById(R.id.layoutPowerDetails);
            final TextView textViewPowerState = (TextView) statusView.findViewById(R.id.textViewPowerState);
            final boolean powerOk = GatewayMessageService.isPowerOk(powerState);
            // Same pattern as connectivity: the power info icon and its details appear only when
            // power is not ok.
            if (powerOk) {
                imageViewPowerState.setImageResource(R.drawable.ic_power_black);
                imageViewPowerInfo.setVisibility(View.GONE);
                layoutPowerDetails.setVisibility(View.GONE);
                textViewPowerState.setText(R.string.power_ok);
            } else {
                imageViewPowerState.setImageResource(R.drawable.ic_power_off_black);
                imageViewPowerInfo.setVisibility(View.VISIBLE);
                layoutPowerDetails.setVisibility(View.GONE);
                textViewPowerState.setText(R.string.power_issue);
                imageViewPowerInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        layoutPowerDetails.setVisibility(View.VISIBLE);
                        final TextView textViewPower = (TextView) statusView.findViewById(R.id.textViewPower);
                        // A null power state shows the "unknown" text; otherwise the enum name is
                        // shown as is.
                        String statusStr = powerState == null ? getResources().getString(R.string.unknown) : powerState.name();
                        textViewPower.setText(statusStr);
                        TextView textViewAllowedPowers = (TextView) statusView.findViewById(R.id.textViewAllowedPowers);
                        List<String> allowedPowers = GatewayMessageService.getAllowedPowers();
                        StringBuilder builder = new StringBuilder();
                        // Same joining as the connection list: comma-separated, or the "none"
                        // string when empty.
                        if (allowedPowers.size() == 0) {
                            builder.append(getResources().getString(R.string.none));
                        } else {
                            for (int i = 0; i < allowedPowers.size(); i++) {
                                String allowedPower = allowedPowers.get(i);
                                if (i < allowedPowers.size() - 1) {
                                    allowedPower += ", ";
                                }
                                builder.append(allowedPower);
                            }
                        }
                        textViewAllowedPowers.setText(builder.toString());
                    }
                });
            }

            final View unknownError = statusView.findViewById(R.id.layoutUnknownError);
            // The unknown-error section appears only when the service is not running although
            // connectivity and power are both ok, so no listed cause explains it; it offers a
            // retry.
            if (powerOk && connectivityOk && !syncServiceRunning) {
                unknownError.setVisibility(View.VISIBLE);
                final ImageView tryToStart = (ImageView) statusView.findViewById(R.id.imageViewTryToStart);
                tryToStart.setVisibility(View.VISIBLE);
                tryToStart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            // Retries the same background login and forced sync as a fresh
                            // onCreate.
                            new BackgroundTask() {
                                @Override
                                public void run() {
                                    try {
                                        AccountFacade.syncLogin();

                                        //Sync 1st time
                                        SyncFacade.forceSync();
                                    } catch (Exception e) {
                                        log.error(e.getMessage(), e);
                                    }
                                }
                            }.execute();
                            final Animation animation = AnimationUtils.loadAnimation(MainViewMaterialActivity.this, R.anim.clockwise_rotation);
                            // setRepeatCount(10) plays the rotation 11 times in all, as feedback
                            // that a start was attempted.
                            animation.setRepeatCount(10);
                            tryToStart.startAnimation(animation);
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                });
            } else {
                unknownError.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Refresh the sync services menu item.
     */
    final void refreshSyncServicesMenu() {
        try {
            // Posting through the handler runs the update on the main thread whatever thread calls
            // this; a null menu item is skipped.
            handler.post(new Runnable() {
                public void run() {
                    try {
                        if (syncServicesMenuItem != null) {
                            updateSyncServicesItem(syncServicesMenuItem, true);
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {

            // While the sync showcase is on screen, every toolbar click is consumed and does
            // nothing.
            if (syncShowcase != null && syncShowcase.isShowing()) {
                //Ignore the item click action
                return true;
            }

            switch (item.getItemId()) {
                case android.R.id.home:
                    // Open/Close the drawer
                    if (drawerLayout.isDrawerOpen(navigationView)) {
                        drawerLayout.closeDrawer(navigationView);
                    } else {
                        drawerLayout.openDrawer(navigationView);
                    }
                    return true;
                case R.id.action_filter:
                    // The filter dialog opens only after the unlock succeeds; cancel and failure
                    // leave the screen unchanged.
                    ContinueAction continueAction = new ContinueAction(this,
                            new ProtectedAction.AuthenticatorCallback() {

                                @Override
                                public void onSuccess() {
                                    showLifeFilterDialog();
                                }

                                @Override
                                public void onCancel() {

                                }

                                @Override
                                public void onFailure() {

                                }

                            });
                    continueAction.requestUnlock();
                    return true;
                case R.id.menuItemMissingPermissions:
                    showPermissionsDialog();
                    return true;
                case R.id.menuItemSyncServicesState:
                    try {
                        FragmentManager fm = getSupportFragmentManager();
                        // The tag check keeps repeated taps from stacking copies of the dialog.
                        if (fm.findFragmentByTag(SYNC_SERVICES_STATE_DIALOG) == null) {
                            new SyncServicesStateDialogFragment().show(fm, SYNC_SERVICES_STATE_DIALOG);
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage());
                    }
                    return true;
                case R.id.menuItemRestartSync:
                    // Clears sync state before turning syncing back on, then confirms with a
                    // toast.
                    SyncController2.getInstance().clearSync();
                    SyncController2.getInstance().setSyncing(true);
                    Toast.makeText(this, R.string.sync_services_restarted, Toast.LENGTH_LONG).show();
                    return true;
                case R.id.menuItemSyncState:
                    try {
                        FragmentManager fm = getSupportFragmentManager();
                        if (fm.findFragmentByTag(DOCS_SYNC_STATE_DIALOG) == null) {
                            ResourceFacade.isReady();
                            final String message = getResources().getString(R.string.limited_evgenie_version_synch_is_off);
                            // The dialog gets the activity and the limited-version message text.
                            new DocsSyncStateDialogFragment(this, message).show(fm, DOCS_SYNC_STATE_DIALOG);
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage());
                    }
                    return true;
                case R.id.menuItemSuspend:
                    // Suspending is offered only when a password is set; otherwise the dialog
                    // offers to set one first.
                    if (AccountFacade.isPasswordSet()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.suspend_device_title);
                        builder.setMessage(R.string.suspend_device_msg);
                        builder.setNegativeButton(R.string.lang_cancel, new CancelSuspendClickListener(this));
                        builder.setPositiveButton(R.string.suspend, new SuspendDeviceClickListener(this));
                        builder.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.set_password);
                        builder.setMessage(R.string.set_password_before_suspend_device);
                        builder.setNegativeButton(R.string.lang_cancel, new CancelSetPasswordClickListener(this));
                        builder.setPositiveButton(R.string.set_password, new OpenSetPasswordClickListener(this));
                        builder.show();
                    }
                    return true;
            }
        }
        // A null item and unhandled ids fall through to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void update(Observable o, Object arg) {

        try {

            // Notifications pass either a model class object (compared with equals) or an event
            // instance (tested with instanceof). Event or config classes lead to a calendar
            // refresh, sync events to a sync-indicator refresh, and anything else is ignored.
            // Example: EvEvent.class while paused only sets pendingEventRefresh for onResume.
            if (arg != null && (arg.equals(EvEvent.class) || arg.equals(EventConfigHolder.class))) {

                if (!paused) {
                    // Prepare new event refresh
                    if (eventRefresher == null) {
                        // The task receives the activity and the main-thread handler; the same
                        // instance is triggered for every later change.
                        eventRefresher = new EventRefreshTask(this, handler);
                    }

                    eventRefresher.trigger();
                } else {
                    pendingEventRefresh = true;
                }
            } else if (arg instanceof DocumentSyncStateEvent
                    || arg instanceof DocumentPullEvent
                    || arg instanceof SyncServiceRefreshStateEvent) {

                if (!paused) {

                    // Prepare new doc update
                    if (docRefresher == null) {
                        // Built and reused like eventRefresher, but for sync-state refreshes.
                        docRefresher = new SyncStateRefreshTask(this, handler);
                    }

                    docRefresher.trigger();
                } else {
                    pendingDocRefresh = true;
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Refreshes the calendar or map fragment and broadcasts the active visits action.
     */
    final synchronized void refreshVisits() {
        // Synchronized on the activity, like reloadConfigAndRefresh, so the two can't run at once
        // when called from different threads.
        try {
            refreshCalendarFragments();

            android.content.Intent intent = new android.content.Intent();
            // The broadcast action comes from a string resource, so receivers must register for
            // that same resource value.
            intent.setAction(getResources().getString(R.string.egc__action_active_visits));
            sendBroadcast(intent);
            AppUtils.startCaptureHead();

        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Reloads the events of the calendar fragments when the calendar tab is current,
     * or refreshes the map when the map tab is current.
     */
    private void refreshCalendarFragments() {
        // Only the current tab is refreshed: the three calendar fragments when the calendar tab is
        // shown, the map route when the map tab is shown, and nothing for other tabs.
        try {

            // Update calendar
            if (currentTabIndex == pagerAdapter.getCalendarIndex()) {

                // CalendarView day
                AbstractCalendarFragment dayCalendarFragment = (AbstractCalendarFragment) getSupportFragmentManager().findFragmentByTag("calendarFragmentDay");
                // Each fragment is looked up by tag and skipped when absent; a fragment of another
                // type under the tag fails the cast and is only logged.
                if (dayCalendarFragment != null) {
                    dayCalendarFragment.reloadEvents();
                }

                // CalendarView weeks
                AbstractCalendarFragment calendarFragmentWeeks = (AbstractCalendarFragment) getSupportFragmentManager().findFragmentByTag("calendarFragmentWeeks");
                if (calendarFragmentWeeks != null) {
                    calendarFragmentWeeks.reloadEvents();
                }

                // CalendarView month
                AbstractCalendarFragment calendarFragmentMonth = (AbstractCalendarFragment) getSupportFragmentManager().findFragmentByTag("calendarFragmentMonth");
                if (calendarFragmentMonth != null) {
                    calendarFragmentMonth.reloadEvents();
                }

            } else if (currentTabIndex == pagerAdapter.getMapIndex()) {
                // Forces a new route calculation so the map reflects the changed events.
                MapNavigationViewFragment mapFragment = (MapNavigationViewFragment) getSupportFragmentManager().findFragmentByTag("mapFragment");
                if (mapFragment != null) {
                    mapFragment.forceRouteUpdate();
                }
            }

        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Reload the configuration and refresh the calendar and map views.
     */
    final synchronized void reloadConfigAndRefresh() {
        try {
            // The config holder is reset and the cache refreshed before the views reload, so the
            // reloaded views read the new configuration; events of the current tab are then
            // reloaded.
            EventConfigHolder.getInstance().reset();
            EventLifeCache.refreshConfig();
            // Reload fragments (including views)
            reloadFragments();
            refreshCalendarFragments();
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Checks the pending changes in the background and then updates the sync state icon.
     */
    final void refreshSyncFlags() {
        try {
            // The pending flags are computed off the UI thread, and the icon is updated in
            // onPostExecute, which runs on the main thread, after both fields are written.
            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {

                    hasPendingPush = ChangeTracker.getInstance().hasPendingChanges();
                    hasPendingPull = ChangeTracker.getInstance().hasPendingNotifications();

                    return null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    // The result is always null, so the cast to Void can't fail.
                    super.onPostExecute((Void) result);
                    updateSyncStateIcon(syncStateMenuItem, true);
                }
            };

            task.execute();

        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Named seconds, but Date.getTime() returns milliseconds, which is what onCreate reads
            // back.
            long seconds = SharedCalendar.getInstance().getDate().getTime();
            outState.putLong(KEY_ACTUAL_DATE, seconds);
            outState.putInt(TAB_POSITION, viewPager.getCurrentItem());

            // Calendar view
            android.support.v4.app.Fragment calendarFragmentWeeks = getSupportFragmentManager().findFragmentByTag("calendarFragmentWeeks");
            android.support.v4.app.Fragment calendarFragmentMonth = getSupportFragmentManager().findFragmentByTag("calendarFragmentMonth");
            // Weeks is checked before month: weeks present gives 2, else month present gives 3,
            // else 1. Example: only the month fragment found gives 3; both found gives 2.
            outState.putInt(KEY_CALENDAR_VIEW_TYPE, calendarFragmentWeeks != null ? 2 : calendarFragmentMonth != null ? 3 : 1);

            // Tab position history
            outState.putSerializable(KEY_HISTORY, history);

            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        try {
            // super runs first so base-class and fragment results are still delivered.
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                // 1002 is the request code used to open the account screen; the drawer header is
                // reloaded whatever the result code, so edits show at once.
                case 1002:
                    loadUserInfo();
                    break;
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    @Override
    public final void onContributionSelected(MediaContribution contribution) {
        try {
            // Only the contribution tab's feed is refreshed; if that tab isn't built yet, nothing
            // happens.
            ContributionFeedFragment contributionFragment = pagerAdapter.getContributionFragment();
            if (contributionFragment != null) {
                contributionFragment.refresh();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Opens the screen or dialog of the selected drawer item, unless the device is suspended.
     */
    static void openDrawerItem(MainViewMaterialActivity activity, int itemId) {
        // While the device is suspended no item opens anything and only a toast is shown. The
        // shared intent is used only by the Import and Msg_templates items, which choose the
        // screen through the same extra key.
        if (DeviceManager.isActive()) {
            Intent intent = new Intent(activity, WrappedFragmentsActivity.class);
            switch (itemId) {
                case R.id.menuItemNews:
                    NewsActivity.start(activity);
                    break;
                case R.id.menuItemList:
                    EventListActivity.start(activity);
                    break;
                case R.id.menuItemContribution:
                    ContributionFeedActivity2.start(activity);
                    break;
                case R.id.menuItemCalendar:
                    CalendarActivity.start(activity);
                    break;
                case R.id.menuItemMap:
                    MapNavigationActivity.launch(activity);
                    break;
                case R.id.menuItemAccount:
                    // Opened for result with code 1002 so onActivityResult can reload the drawer
                    // header afterwards.
                    activity.startActivityForResult(new Intent(activity, AccountNativeActivity.class), 1002);
                    break;
                case R.id.menuItemDevices:
                    activity.startActivity(new Intent(activity, ManageDeviceMaterialActivity.class));
                    break;
                case R.id.menuItemImport:
                    intent.putExtra("com.alnomex.evgenie.ActivityToOpen", "Import");
                    activity.startActivity(intent);
                    break;
                case R.id.menuItemMsgTemplates:
                    intent.putExtra("com.alnomex.evgenie.ActivityToOpen", "Msg_templates");
                    activity.startActivity(intent);
                    break;
                case R.id.menuItemModels:
                    // Runs the event-template listener's click directly with a null view, passing
                    // the root content view and the required action id.
                    new OpenEventTemplatesClickListener(activity,
                            ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0),
                            activity.getResources().getString(R.string.action_id__event_template_management__user_can_create_event_template))
                            .onClick(null);
                    break;
                case R.id.menuItemMissingResponses:
                    activity.startActivity(new Intent(activity, MissingResponsesActivity.class));
                    break;
                case R.id.menuItemPreferences:
                    activity.startActivity(new Intent(activity, WrappedPreferencesActivity.class));
                    break;
                case R.id.menuItemAbout:
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.about_evgenie);
                    builder.setView(R.layout.about_evgenie_layout);
                    builder.setPositiveButton(R.string.dialog_ok, null);
                    Dialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    // The about dialog closes on an outside touch and gets its show listener
                    // before show().
                    dialog.setOnShowListener(new AboutDialogShowListener(activity, dialog));
                    dialog.show();
                    break;
                default:
                    break;
            }
            // Runs after every handled id, and also after unknown ids, which open nothing, but not
            // when the device is suspended.
            try {
                new NavigationHelper();
                NavigationHelper.onNavigated(activity);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        } else {
            try {
                Toast.makeText(activity, activity.getResources().getString(R.string.device_suspended), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Shows the dialog for choosing the event lives to display.
     */
    private void showLifeFilterDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.main_filter_layout);
            List<String> strs = new ArrayList<>();
            // List row i shows the label of lives item i, so the checked positions used by the
            // apply listener map back to the holder's lives by index.
            for (int i = 0; i < EventConfigHolder.getInstance().getLives().size(); i++) {
                String value = ((ConfigEventLife) EventConfigHolder.getInstance().getLives().getItem(i)).getValue();
                strs.add(ConfigItem.getLocalizedLabel(EventConfigHolder.getInstance().getLives().getLife(value)));
            }
            final ListView lv = (ListView) dialog.findViewById(R.id.checkboxlist_content__lv);
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, strs));
            ConfigEventLifeList config = EventLifeCache.getConfig();
            for (int i = 0; i < EventConfigHolder.getInstance().getLives().size(); i++) {
                // A row is checked when the cached config still holds that life value; getLife is
                // called with true as its second argument.
                if (config.getLife(((ConfigEventLife) EventConfigHolder.getInstance().getLives().getItem(i)).getValue(), true) != null) {
                    lv.setItemChecked(i, true);
                } else {
                    lv.setItemChecked(i, false);
                }
            }
            TextView all = (TextView) dialog.findViewById(R.id.checkboxlist_header__all_tv);
            TextView uncheck = (TextView) dialog.findViewById(R.id.checkboxlist_header__uncheck_tv);
            TextView title = (TextView) dialog.findViewById(R.id.checkboxlist_header__title_tv);
            title.setText(getResources().getString(R.string.event_fragment_search__life));

            // The check-all and uncheck-all handlers work on the same list view, so their changes
            // are what Apply reads.
            all.setOnClickListener(new CheckAllLivesClickListener(this, lv));
            uncheck.setOnClickListener(new UncheckAllLivesClickListener(this, lv));

            Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
            Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
            buttonCancel.setOnClickListener(new CancelLifeFilterClickListener(this, dialog));
            buttonOk.setOnClickListener(new ApplyLifeFilterClickListener(this, lv, dialog));
            dialog.show();
            // The width is applied after show() on a copy of the current window attributes, so
            // only the width changes.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            int width = (int) getResources().getDimension(R.dimen.duration_dialog_width);
            layoutParams.width = width;
            dialog.getWindow().setAttributes(layoutParams);

        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }
}
