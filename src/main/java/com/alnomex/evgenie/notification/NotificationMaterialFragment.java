/*
 * Builds a dashboard screen with three areas: a today panel listing today's events, a tomorrow
 * panel showing how many events tomorrow holds, and five tiles that each show how many
 * notifications one category has. reloadData reads the notification lists and both days' events on
 * a background AsyncTask, then fills every view on the UI thread. A reload runs on resume, on
 * attach while a load is pending, and whenever DatabaseManager reports a change to events or
 * notifications. The user can long-press a tile and drop it on another to swap the two categories.
 * The tile order is a position-to-name map that is read from default SharedPreferences as JSON
 * before each load and written back on pause and after every swap.
 */
package com.alnomex.evgenie.notification;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.widget.ProgressView;
import com.alnomex.evgenie.BaseFragment;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.action.ConsultEventAction;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.authorization.VisitTracker;
import com.alnomex.evgenie.config.ConfigEventType;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.mainView.MainViewMaterialActivity;
import com.alnomex.evgenie.mainView.Refreshable;
import com.alnomex.evgenie.model.EnumNotificationGridType;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventNotification;
import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.animation.ActivityTransitions;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.CircleBackgroundDrawable;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationMaterialFragment extends BaseFragment implements Refreshable, Observer {

    /**
     * Package-visible so that the static helpers, which receive the fragment as a parameter, can
     * log through it.
     */
    final Logger logger = LoggerFactory.getLogger(NotificationMaterialFragment.class);
    private ProgressView progressView;
    /**
     * Set in onCreate. getLayoutId uses it to choose the plain layout when true and the reversed
     * layout when false.
     */
    private boolean isRightToLeft;

    /**
     * The background load fills these lists and the UI thread reads them when it sets tile counts
     * and swaps tiles. Each stays null until a load assigns it, and keeps its old value if the
     * load throws before reaching it.
     */
    private List<EvEventNotification> invitationNotifications;
    private List<EvEventNotification> updateNotifications;
    private List<EvEventNotification> reminderNotifications;
    private List<EvEventNotification> warningNotifications;
    private List<EvEventNotification> contributionNotifications;

    /**
     * Midnight of the current day and midnight of the next day, computed during each load and used
     * to fetch and label each day's events.
     */
    private Date todayDate;
    private Date tomorrowDate;
    private ArrayList<EvEvent> todayEvents;
    private ArrayList<EvEvent> tomorrowEvents;

    /**
     * Only ever set to true, in onViewCreated when BaseFragment reports nothing loaded. onAttach
     * then starts an animated reload.
     */
    private boolean loadPending;

    private View rootView;
    /**
     * topLeftLayout is the today panel and bottomRightLayout is the tomorrow panel. The other five
     * views are the swappable category tiles.
     */
    private View topLeftLayout;
    private View bottomLeftLayout;
    private View bottomMiddleLayout;
    private View bottomRightLayout;
    private View rightTopLayout;
    private View rightMiddleLayout;
    private View rightBottomLayout;

    /**
     * The preference key under which the JSON tile order is stored.
     */
    private static String gridOrderPrefKey = "com.alnomex.evgenie.PREF_GRID_ORDER_KEY";
    /**
     * Maps tile positions 1 to 5 to enum constant names. Position 1 is bottomLeft, 2 is
     * bottomMiddle, 3 is rightTop, 4 is rightMiddle and 5 is rightBottom. Storing names as strings
     * lets the map be written to JSON directly.
     */
    private HashMap<Integer, String> gridTypeByPosition;
    /**
     * Field names inside each JSON entry. The position is written as a string and read back with
     * Integer.parseInt.
     */
    private static String positionKey = "position";
    private static String nameKey = "name";

    // Opens the event editor for a visit starting now, or tomorrow when delayed.
    static void createVisit(NotificationMaterialFragment fragment, boolean delayed) {
        // Resets the tracker's visited event to null before the editor opens in creating mode.
        VisitTracker.getInstance().setVisitedEvent(null);
        // The editor receives the creating action, a visit name taken from R.string.now, and the
        // simple nature.
        Bundle args = new Bundle();
        args.putString("com.alnomex.evgenie.VisitActionToDo", "com.alnomex.evgenie.VisitActionCreating");
        args.putString("com.alnomex.evgenie.VisitActivityName",
                EvgenieApplication.getAppContext().getResources().getString(R.string.now));
        args.putInt("com.alnomex.evgenie.EXTRA_NATURE", EvEvent.NATURE_SIMPLE);
        // The delay extra is added only when delayed is true. Otherwise the key is absent rather
        // than holding 0.
        if (delayed) {
            args.putInt("com.alnomex.evgenie.EXTRA_VISIT_DELAY", 1);
        }
        // The editor is launched from the fragment's host activity with FLAG_ACTIVITY_CLEAR_TOP.
        EventDetailActivity.start(fragment.getActivity(), args, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    // Selects today in the main view.
    static void selectToday(NotificationMaterialFragment fragment) {
        // Truncating to the day start means SharedCalendar always holds midnight rather than the
        // current time. Any failure is logged and not rethrown.
        try {
            Calendar calendar = Calendar.getInstance();
            GeneralUtils.truncateToDay(calendar);
            SharedCalendar.getInstance().setTime(calendar.getTime());
            // The main view is switched only when the host is a MainViewMaterialActivity. With any
            // other host, only the shared calendar changes.
            if (fragment.getActivity() instanceof MainViewMaterialActivity) {
                ((MainViewMaterialActivity) fragment.getActivity()).goToToday();
            }
        } catch (Exception e) {
            fragment.logger.error(e.getMessage(), e);
        }
    }

    // Selects tomorrow in the main view.
    static void selectTomorrow(NotificationMaterialFragment fragment) {
        // Unlike selectToday, this casts the host without checking its type. A different host
        // throws ClassCastException, which the catch logs after SharedCalendar has already been
        // set.
        try {
            Calendar calendar = Calendar.getInstance();
            GeneralUtils.truncateToDay(calendar);
            // Adding one DAY_OF_YEAR after truncation rolls across month and year ends. For
            // example, 31 December at 23:30 becomes 1 January at 00:00.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            SharedCalendar.getInstance().setTime(calendar.getTime());
            ((MainViewMaterialActivity) fragment.getActivity()).goToToday();
        } catch (Exception e) {
            fragment.logger.error(e.getMessage(), e);
        }
    }

    /**
     * Registers for DatabaseManager change notifications, which arrive in update(). onDestroy
     * removes the registration.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRightToLeft = AppUtils.shouldUsePortraitLayout(getActivity());
        DatabaseManager.getInstance().addObserver(this);
    }

    /**
     * Caches the progress bar and the seven panel views that every later load and drag handler
     * reads. Data is not loaded here; if nothing is loaded yet, the load is only flagged as
     * pending.
     */
    @Override
    protected void onViewCreated(View v) {
        rootView = v;
        progressView = (ProgressView) rootView.findViewById(R.id.progress_linear_colors);
        topLeftLayout = rootView.findViewById(R.id.layoutTopLeft);
        bottomLeftLayout = rootView.findViewById(R.id.layoutBottomLeft);
        bottomMiddleLayout = rootView.findViewById(R.id.layoutBottomMiddle);
        bottomRightLayout = rootView.findViewById(R.id.layoutBottomRight);
        rightTopLayout = rootView.findViewById(R.id.layoutRightTop);
        rightMiddleLayout = rootView.findViewById(R.id.layoutRightMiddle);
        rightBottomLayout = rootView.findViewById(R.id.layoutRightBottom);
        if (!isLoaded()) { loadPending = true; }
    }

    /**
     * Loads data in the background and rebuilds the whole screen. When animate is true, tile
     * counts count up from zero instead of being set at once.
     */
    private void reloadData(final boolean animate) {
        AsyncTask<Void, Boolean, Void> mLoadEventTask = new AsyncTask<Void, Boolean, Void>() {

            // Runs on the worker thread and writes the shared fields. A single catch wraps every
            // call, so an exception stops all later assignments and leaves those fields as they
            // were.
            private Void loadEvents() {
                try {
                    reminderNotifications = NotificationRepository.getInstance().getUnhandledNotifications();
                    warningNotifications = NotificationRepository.getInstance().getReminderNotifications();
                    updateNotifications = NotificationRepository.getInstance().getUpdateNotifications();
                    invitationNotifications = NotificationRepository.getInstance().reconcileInvitationNotifications();
                    contributionNotifications = NotificationRepository.getInstance().getContributionNotifications();
                    // Both dates are truncated to midnight so that getEventsOnDay and the title
                    // formatting receive day starts.
                    Calendar todayCalendar = Calendar.getInstance();
                    GeneralUtils.truncateToDay(todayCalendar);
                    todayDate = todayCalendar.getTime();
                    Calendar tomorrowCalendar = Calendar.getInstance();
                    GeneralUtils.truncateToDay(tomorrowCalendar);
                    // Adding one DAY_OF_MONTH rolls over month ends. For example, 30 April becomes
                    // 1 May.
                    tomorrowCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    tomorrowDate = tomorrowCalendar.getTime();
                    // The repository results are copied into new ArrayLists before the UI thread
                    // reads them.
                    todayEvents = new ArrayList<>(EventRepositoryHolder.getInstance().getEventsOnDay(todayDate));
                    tomorrowEvents = new ArrayList<>(EventRepositoryHolder.getInstance().getEventsOnDay(tomorrowDate));
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                return null;
            }

            @Override
            protected Void doInBackground(Void... params) {
                return loadEvents();
            }

            // AsyncTask runs this on the UI thread before doInBackground. As a result,
            // loadGridOrder has filled gridTypeByPosition before onPostExecute looks up any
            // position.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressView != null) { progressView.start(); }
                loadGridOrder();

            }

            // Runs on the UI thread after the load finishes. Any exception in here is logged and
            // skips the rest of the view setup, so later panels can be left as they were.
            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    super.onPostExecute(aVoid);
                    if (progressView != null) { progressView.stop(); }
                    // A fragment with no context is detached. The progress bar is stopped first,
                    // and then nothing else is touched.
                    if (getContext() == null) { return; }
                    // Each tile's tag is set before updateGridItem runs, because updateGridItem
                    // reads the tag to choose the title and icon. A position with no valid name
                    // resolves to ALL, and getNotificationsForType returns null for ALL, so the
                    // size() call throws into the catch below.
                    bottomLeftLayout.setTag(getTypeAtPosition(1));
                    updateGridItem(bottomLeftLayout, getNotificationsForType(getTypeAtPosition(1)).size(), animate);
                    bottomMiddleLayout.setTag(getTypeAtPosition(2));
                    updateGridItem(bottomMiddleLayout, getNotificationsForType(getTypeAtPosition(2)).size(), animate);
                    rightTopLayout.setTag(getTypeAtPosition(3));
                    updateGridItem(rightTopLayout, getNotificationsForType(getTypeAtPosition(3)).size(), animate);
                    rightMiddleLayout.setTag(getTypeAtPosition(4));
                    updateGridItem(rightMiddleLayout, getNotificationsForType(getTypeAtPosition(4)).size(), animate);
                    rightBottomLayout.setTag(getTypeAtPosition(5));
                    updateGridItem(rightBottomLayout, getNotificationsForType(getTypeAtPosition(5)).size(), animate);
                    // New listeners are created on every reload and replace the previous ones. The
                    // click, long-click and drag handlers all find a tile's category through its
                    // tag.
                    bottomLeftLayout.setOnClickListener(new ClickListener());
                    bottomMiddleLayout.setOnClickListener(new ClickListener());
                    rightTopLayout.setOnClickListener(new ClickListener());
                    rightMiddleLayout.setOnClickListener(new ClickListener());
                    rightBottomLayout.setOnClickListener(new ClickListener());
                    bottomLeftLayout.setOnLongClickListener(new LongClickListener());
                    bottomMiddleLayout.setOnLongClickListener(new LongClickListener());
                    rightTopLayout.setOnLongClickListener(new LongClickListener());
                    rightMiddleLayout.setOnLongClickListener(new LongClickListener());
                    rightBottomLayout.setOnLongClickListener(new LongClickListener());
                    bottomLeftLayout.setOnDragListener(new DragListener());
                    bottomMiddleLayout.setOnDragListener(new DragListener());
                    rightTopLayout.setOnDragListener(new DragListener());
                    rightMiddleLayout.setOnDragListener(new DragListener());
                    rightBottomLayout.setOnDragListener(new DragListener());

                    View verticalLine = topLeftLayout.findViewById(R.id.verticalLine);
                    TextView titleTv = (TextView) topLeftLayout.findViewById(R.id.titleTv);
                    TextView subTitleTv = (TextView) topLeftLayout.findViewById(R.id.subTitleTv);
                    View addTv = topLeftLayout.findViewById(R.id.addTv);
                    titleTv.setText(DateFormats.formatLongDate(todayDate));
                    titleTv.setOnClickListener(new GoToTodayFromTitleClickListener(NotificationMaterialFragment.this));
                    // Chooses the subtitle by count. 0 shows the nothing-today text, 1 shows the
                    // singular text, and any larger count, such as 4, is formatted into
                    // now__x_events_today.
                    switch (todayEvents.size()) {
                        case 0:
                            subTitleTv.setText(EvgenieApplication.getAppContext().getResources().getString(R.string.now__nothing_today));
                            // INVISIBLE hides the line but keeps its space, so the panel layout
                            // does not shift when there are no events.
                            verticalLine.setVisibility(View.INVISIBLE);
                            break;
                        case 1:
                            subTitleTv.setText(EvgenieApplication.getAppContext().getResources().getString(R.string.now__one_event_today));
                            verticalLine.setVisibility(View.VISIBLE);
                            break;
                        default:
                            subTitleTv.setText(EvgenieApplication.getAppContext().getResources().getString(R.string.now__x_events_today, todayEvents.size()));
                            verticalLine.setVisibility(View.VISIBLE);
                            break;
                    }
                    subTitleTv.setOnClickListener(new GoToTodayFromSubtitleClickListener(NotificationMaterialFragment.this));
                    addTv.setOnClickListener(new CreateTodayVisitClickListener(NotificationMaterialFragment.this));
                    topLeftLayout.setVisibility(View.VISIBLE);

                    LinearLayout eventsLayout = (LinearLayout) topLeftLayout.findViewById(R.id.eventsRecyclerView);
                    // Existing rows are cleared first so that repeated reloads do not stack
                    // duplicate event rows.
                    eventsLayout.removeAllViews();
                    for (final EvEvent event : todayEvents) {
                        View view = buildEventView(event);
                        eventsLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }

                    TextView descriptionTv = (TextView) bottomRightLayout.findViewById(R.id.descriptionTv);
                    TextView titleTv1 = (TextView) bottomRightLayout.findViewById(R.id.titleTv);
                    // The tomorrow text follows the same three-way count rule as today, but there
                    // is no vertical line to toggle.
                    switch (tomorrowEvents.size()) {
                        case 0:
                            descriptionTv.setText(EvgenieApplication.getAppContext().getResources().getString(R.string.now__nothing_tomorrow));
                            break;
                        case 1:
                            descriptionTv.setText(EvgenieApplication.getAppContext().getResources().getString(R.string.now__one_event_tomorrow));
                            break;
                        default:
                            descriptionTv.setText(EvgenieApplication.getAppContext().getResources().getString(R.string.now__x_events_tomorrow, tomorrowEvents.size()));
                            break;
                    }
                    View tomorrowAdd = bottomRightLayout.findViewById(R.id.addTv);
                    tomorrowAdd.setOnClickListener(new CreateTomorrowVisitClickListener(NotificationMaterialFragment.this));
                    bottomRightLayout.setVisibility(View.VISIBLE);
                    descriptionTv.setOnClickListener(new GoToTomorrowFromDescriptionClickListener(NotificationMaterialFragment.this));
                    // The title click is only wired when the tomorrow panel contains a titleTv
                    // view.
                    if (titleTv1 != null) {
                        titleTv1.setOnClickListener(new GoToTomorrowFromTitleClickListener(NotificationMaterialFragment.this));
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        };
        // AsyncTask.execute must be called on the UI thread. This is why update() posts its reload
        // to the UI thread.
        mLoadEventTask.execute();
    }

    /**
     * Builds one row for the today list. The row shows the start time and a coloured dot in every
     * mode, and adds the title and location only when DeviceManager.isActive() returns true.
     */
    private View buildEventView(final EvEvent eventParam) {
        View view;
        final boolean displayTitle = DeviceManager.isActive();
        if (displayTitle) {
            // Inflating with a null parent leaves the row without layout params. onPostExecute
            // supplies MATCH_PARENT by WRAP_CONTENT params when it adds the row.
            view = LayoutInflater.from(getContext()).inflate(R.layout.notification_grid_today_list_item, null);
        } else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.notification_grid_today_list_hidden_item, null);
        }
        TextView detailTv = (TextView) view.findViewById(R.id.eventTitleTv);
        TextView durationTv = (TextView) view.findViewById(R.id.eventTime);
        TextView locationTv = (TextView) view.findViewById(R.id.eventLocationTv);
        ImageView locationIv = (ImageView) view.findViewById(R.id.eventLocationImg);
        View image = view.findViewById(R.id.image);
        final View priorityView = view.findViewById(R.id.eventIndicator);
        // When titles are hidden, the title view only receives a circle background and no text.
        // setBackground exists from API 16, so older versions use setBackgroundDrawable.
        if (!displayTitle) {
            if (Build.VERSION.SDK_INT >= 16) {
                detailTv.setBackground(new CircleBackgroundDrawable());
            } else {
                detailTv.setBackgroundDrawable(new CircleBackgroundDrawable());
            }
        } else {
            detailTv.setText(eventParam.getTitle());
            EvgenieUserLocation location = eventParam.getLocation();
            // The location icon and text are shown only when the location exists and has a
            // non-empty name. Otherwise both are set to GONE so they take no space.
            if (location != null && location.getName() != null && !"".equals(location.getName())) {
                locationIv.setVisibility(View.VISIBLE);
                locationTv.setVisibility(View.VISIBLE);
                locationTv.setText(location.getName());
            } else {
                locationIv.setVisibility(View.GONE);
                locationTv.setVisibility(View.GONE);
            }
        }

        // The start time is set in both modes, so a hidden row still shows when the event starts.
        durationTv.setText(DateFormats.formatTime(eventParam.getStart()));
        // This fallback colour is kept when the event type has no config entry or when the config
        // lookup throws.
        int priorityColor = 0xffc08fda;
        try {
            ConfigEventType type = EventConfigHolder.getInstance().getTypes().getType(eventParam.getType());
            if (type != null) { priorityColor = type.getOpaqueColor(); }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        // The oval's size and bounds are taken from the indicator view's current height, and its
        // width is set to the same height so the drawable is square.
        final ShapeDrawable priority = new ShapeDrawable(new OvalShape());
        priority.setIntrinsicHeight(priorityView.getHeight());
        priority.setIntrinsicWidth(priorityView.getHeight());
        priority.setBounds(new Rect(0, 0, priorityView.getHeight(), priorityView.getHeight()));
        priority.getPaint().setColor(priorityColor);
        priorityView.setBackgroundDrawable(priority);
        // Tapping a row consults the event through ConsultEventAction. The action is given this
        // fragment, the event, the code 1000 and the news-tab label, and then has its snackbar
        // enabled and requestUnlock called.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConsultEventAction action = new ConsultEventAction(NotificationMaterialFragment.this, eventParam, 1000,
                                                                   EvgenieApplication.getAppContext().getResources().getString(R.string.tab_news_lowercase));
                action.enableSnackbar();
                action.requestUnlock();
            }
        });
        return view;
    }

    /**
     * Redraws one tile from its current tag and the given count. It is used by both the load and
     * the drag swap. A null tag makes the switch throw, and a tag of ALL matches no case, so the
     * title and icon are left as they were.
     */
    private void updateGridItem(View layout, int countParam, boolean animate) {
        final EnumNotificationGridType tag = (EnumNotificationGridType) layout.getTag();
        TextView titleTv = (TextView) layout.findViewById(R.id.titleTv);
        final TextView countTv = (TextView) layout.findViewById(R.id.countTv);
        ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);
        View itemLayout = layout.findViewById(R.id.itemLayout);
        // A count above zero gives strong blue text and zero gives light blue. The WARNINGS case
        // below overrides this with a red pair chosen by the same rule.
        if (countParam > 0) {
            titleTv.setTextColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.notification_fragment_item_text_blue));
            countTv.setTextColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.notification_fragment_item_text_blue));
        } else {
            titleTv.setTextColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.notification_fragment_item_text_blue_light));
            countTv.setTextColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.notification_fragment_item_text_blue_light));
        }
        switch (tag) {
            case INVITATIONS:
                titleTv.setText(EvgenieApplication.getAppContext().getResources().getString(R.string.label_uppercase_invitation));
                imageView.setImageResource(R.drawable.ic_group_add_blue_100_36dp);
                itemLayout.setBackgroundResource(R.drawable.grid_bg_selector_blue);
                break;
            case UPDATES:
                titleTv.setText(EvgenieApplication.getAppContext().getResources().getString(R.string.label_uppercase_updates));
                imageView.setImageResource(R.drawable.ic_mode_edit_blue_100_36dp);
                itemLayout.setBackgroundResource(R.drawable.grid_bg_selector_blue);
                break;
            case REMINDER:
                titleTv.setText(EvgenieApplication.getAppContext().getResources().getString(R.string.label_uppercase_reminder));
                imageView.setImageResource(R.drawable.ic_alarm_blue_100_36dp);
                itemLayout.setBackgroundResource(R.drawable.grid_bg_selector_blue);
                break;
            case WARNINGS:
                titleTv.setText(EvgenieApplication.getAppContext().getResources().getString(R.string.label_uppercase_warning));
                if (countParam > 0) {
                    titleTv.setTextColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.notification_fragment_item_text_red));
                    countTv.setTextColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.notification_fragment_item_text_red));
                } else {
                    titleTv.setTextColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.notification_fragment_item_text_red_light));
                    countTv.setTextColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.notification_fragment_item_text_red_light));
                }
                imageView.setImageResource(R.drawable.ic_sync_problem_red_100_48dp);
                itemLayout.setBackgroundResource(R.drawable.grid_bg_selector_red);
                break;
            case CONTRIBUTION:
                titleTv.setText(EvgenieApplication.getAppContext().getResources().getString(R.string.label_uppercase_contribution));
                imageView.setImageResource(R.drawable.ic_textsms_blue_100_48dp);
                itemLayout.setBackgroundResource(R.drawable.grid_bg_selector_blue);
                break;
            case TODAY:
                titleTv.setText(EvgenieApplication.getAppContext().getResources().getString(R.string.label_uppercase_today));
                imageView.setImageResource(R.drawable.ic_today_blue_50_48dp);
                itemLayout.setBackgroundResource(R.drawable.grid_bg_selector_blue);
                break;
        }
        layout.setVisibility(View.VISIBLE);
        // Animated mode counts up from 0 to the target, for example 0 to 7 over 2000 ms.
        // CountUpAnimatorUpdateListener receives the count view and the target.
        if (animate) {
            try {
                // Start our animation
                ValueAnimator va = new ValueAnimator();
                va.setObjectValues(0, countParam);
                va.setDuration(2000);
                va.addUpdateListener(new CountUpAnimatorUpdateListener(this, countTv, countParam));
                va.start();
            } catch (Exception e) {
                // If creating or starting the animator throws, the final count is written directly
                // so the tile never stays without a number.
                logger.error(e.getMessage());
                countTv.setText(String.valueOf(countParam));
            }
        } else { countTv.setText(String.valueOf(countParam)); }
    }

    /**
     * Finds which of the five tiles currently carries the given tag. The today and tomorrow panels
     * are never returned. A null type or a type not on any tile gives null.
     */
    private View findGridView(EnumNotificationGridType type) {
        if (type != null) {
            if (type.equals(bottomLeftLayout.getTag())) { return bottomLeftLayout; }
            if (type.equals(bottomMiddleLayout.getTag())) { return bottomMiddleLayout; }
            if (type.equals(rightTopLayout.getTag())) { return rightTopLayout; }
            if (type.equals(rightMiddleLayout.getTag())) { return rightMiddleLayout; }
            if (type.equals(rightBottomLayout.getTag())) { return rightBottomLayout; }
        }
        return null;
    }

    /**
     * Returns the list the load filled for a tile category. TODAY, ALL and null have no list and
     * give null, and so does any category whose load has not assigned its field yet.
     */
    private List<EvEventNotification> getNotificationsForType(EnumNotificationGridType type) {
        if (type != null) {
            switch (type) {
                case INVITATIONS:
                    return invitationNotifications;
                case UPDATES:
                    return updateNotifications;
                case REMINDER:
                    return reminderNotifications;
                case WARNINGS:
                    return warningNotifications;
                case CONTRIBUTION:
                    return contributionNotifications;
            }
        }
        return null;
    }

    /**
     * Starts an animated reload only when onViewCreated flagged the load as pending.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (loadPending) { reloadData(true); }
    }

    /**
     * Turns a position into a category. A missing position makes valueOf(null) throw, an unknown
     * name throws IllegalArgumentException, and a null map throws too. Every one of these is
     * logged and mapped to ALL.
     */
    private EnumNotificationGridType getTypeAtPosition(int positionParam) {
        EnumNotificationGridType type;
        try {
            type = EnumNotificationGridType.valueOf(gridTypeByPosition.get(positionParam));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            type = EnumNotificationGridType.ALL;

        }
        return type;
    }

    // Returns 0 when the type is not placed on the grid.
    private int getPositionForType(EnumNotificationGridType type) {
        // Scans the map for the entry whose value matches the name. With the default order,
        // UPDATES gives 4. A null type throws on name(); in onDrag that exception is caught and
        // logged.
        String typeName = type.name();
        for (Map.Entry<Integer, String> typeEntry : gridTypeByPosition.entrySet()) {
            Integer position = typeEntry.getKey();
            if (typeEntry.getValue().equals(typeName)) { return position; }
        }
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return isRightToLeft ? R.layout.notification_fragment : R.layout.notification_fragment_reversed;
    }

    /**
     * Left empty: a refresh requested through Refreshable does nothing here. Reloads come from
     * onResume, onAttach and update().
     */
    @Override
    public void refresh() {

    }

    /**
     * Every return to the screen reloads without animation, which also rereads the stored tile
     * order.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadData(false);
    }

    /**
     * The tile order is written before the superclass pause runs. If the fragment is already
     * detached, saveGridOrder does nothing.
     */
    @Override
    public void onPause() {
        saveGridOrder();
        super.onPause();
    }

    /**
     * Removal failures are logged so that super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            DatabaseManager.getInstance().deleteObserver(NotificationMaterialFragment.this);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        super.onDestroy();
    }

    /**
     * When no stored order exists, the default places WARNINGS at 1, CONTRIBUTION at 2,
     * INVITATIONS at 3, UPDATES at 4 and REMINDER at 5. The method is synchronized on the fragment
     * instance.
     */
    private synchronized void loadGridOrder() {
        String serializedData = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(gridOrderPrefKey, "");
        if ("".equals(serializedData)) {
            gridTypeByPosition = new HashMap<>();
            gridTypeByPosition.put(1, EnumNotificationGridType.WARNINGS.name());
            gridTypeByPosition.put(2, EnumNotificationGridType.CONTRIBUTION.name());
            gridTypeByPosition.put(3, EnumNotificationGridType.INVITATIONS.name());
            gridTypeByPosition.put(4, EnumNotificationGridType.UPDATES.name());
            gridTypeByPosition.put(5, EnumNotificationGridType.REMINDER.name());
        } else { restoreGridOrder(serializedData); }
    }

    /**
     * Requires an attached activity for the preferences. commit() writes synchronously, so the
     * order is stored before the method returns, and a failure is only logged.
     */
    private void saveGridOrder() {
        if (getActivity() == null) { return; }
        try {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(gridOrderPrefKey, gridOrderToJson()).commit();
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Writes one JSON object per map entry in the map's iteration order, each like
     * {"position":"1","name":"WARNINGS"}. Restoring does not depend on array order, because every
     * entry carries its own position.
     */
    private String gridOrderToJson() {
        String result;
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<Integer, String> entry : gridTypeByPosition.entrySet()) {
                Integer position = entry.getKey();
                String type = entry.getValue();
                JSONObject notificationObject = new JSONObject();
                notificationObject.put(positionKey, position.toString());
                notificationObject.put(nameKey, type);
                array.put(notificationObject);
            }
            result = array.toString();
        } catch (Exception e) {
            logger.error(e.getMessage());
            // On failure an empty string is returned. The next load treats this the same as having
            // no stored order and uses the defaults.
            result = "";
        }
        return result;
    }

    /**
     * If the stored text is not a JSON array, the constructor throws before the map is replaced,
     * so the previous map, or null on a first load, stays in place.
     */
    private void restoreGridOrder(String serializedData) {
        try {
            JSONArray fulJarray = new JSONArray(serializedData);
            // The map is replaced before the entries are parsed. If a later entry fails, the map
            // keeps only the entries read so far, and any missing positions resolve to ALL.
            gridTypeByPosition = new HashMap<>();
            for (int i = 0; i < fulJarray.length(); i++) {
                String position = fulJarray.getJSONObject(i).getString(positionKey);
                String name = fulJarray.getJSONObject(i).getString(nameKey);
                gridTypeByPosition.put(Integer.parseInt(position),name);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * DatabaseManager callback. It reacts only when the argument is the Class object
     * EvEventNotification.class or EvEvent.class, and compares by class identity rather than
     * checking an instance.
     */
    @Override
    public void update(Observable observable, final Object o) {
        if (EvEventNotification.class.equals(o) || EvEvent.class.equals(o)) {
            try {
                // The notification can arrive off the UI thread, so the reload is posted to it. A
                // detached fragment has no activity, and the resulting exception is caught and
                // logged.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            reloadData(false);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                });
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Opens the detail list for the tapped tile's category, passing the enum name as the group
     * extra, and then plays the slide-in transition. A failure in the transition is only logged
     * and does not undo the navigation.
     */
    private final class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            EnumNotificationGridType type = (EnumNotificationGridType) v.getTag();
            if (type != null) {
                Bundle args = new Bundle();
                args.putString("com.alnomex.evgenie.EXTRA_NOTIFICATION_GROUP", type.name());
                NotificationDetailListActivity.start(getActivity(), args);
                try {
                    new ActivityTransitions();
                    ActivityTransitions.slideInFromRight(getActivity());
                } catch (Exception mExcep) {
                    logger.error("" + mExcep.getMessage(), mExcep);
                }
            } else {
                // A tile reaches this branch only when it has no tag, which happens before the
                // first load has tagged it.
                Toast.makeText(getActivity(), "Tag lost", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts dragging a tile. The ClipData is empty because the tile view itself is passed as the
     * local state, and the drop handler reads the category from that view's tag.
     */
    private final class LongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
            v.startDrag(data, shadowBuilder, v, 0);
            // The source tile is hidden while it is dragged. ACTION_DROP and ACTION_DRAG_ENDED
            // make it visible again.
            v.setVisibility(View.INVISIBLE);
            return true;
        }
    }

    /**
     * Each tile has its own instance. Returning true for every event, including
     * ACTION_DRAG_STARTED, keeps the tile receiving events for the drag. Exceptions are logged and
     * still return true.
     */
    private final class DragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            try {
                final int action = event.getAction();
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        Log.e("TEST", "- ACTION_DRAG_STARTED");
                        break;
                    // Entering and exiting a tile toggle its selected state, which drives the
                    // highlight of its background selector.
                    case DragEvent.ACTION_DRAG_ENTERED:
                        EnumNotificationGridType shadowOn = (EnumNotificationGridType) v.getTag();
                        v.setSelected(true);
                        if (shadowOn != null) {
                            Log.e("TEST", "- ACTION_DRAG_ENTERED -- " + shadowOn.name());
                        } else {
                            Log.e("TEST", "- ACTION_DRAG_ENTERED -- null");
                        }
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        EnumNotificationGridType shadowOff = (EnumNotificationGridType) v.getTag();
                        v.setSelected(false);
                        if (shadowOff != null) {
                            Log.e("TEST", "- ACTION_DRAG_EXITED -- " + shadowOff.name());
                        } else {
                            Log.e("TEST", "- ACTION_DRAG_EXITED -- null");
                        }
                        break;
                    case DragEvent.ACTION_DROP:
                        // Restores the source tile, then swaps categories only when both tiles,
                        // both lists and both positions resolve.
                        final View draggedView = (View) event.getLocalState();
                        draggedView.setVisibility(View.VISIBLE);

                        EnumNotificationGridType draggedType = (EnumNotificationGridType) draggedView.getTag();
                        EnumNotificationGridType newType = (EnumNotificationGridType) v.getTag();
                        v.setSelected(false);
                        View draggedGrid = findGridView(draggedType);
                        View receiverGrid = findGridView(newType);
                        List<EvEventNotification> draggedNotifications = getNotificationsForType(draggedType);
                        List<EvEventNotification> receiverNotifications = getNotificationsForType(newType);
                        int draggedPosition = getPositionForType(draggedType);
                        int receiverPosition = getPositionForType(newType);
                        if (draggedGrid != null && receiverGrid != null && draggedNotifications != null && receiverNotifications != null && draggedPosition != 0 && receiverPosition != 0) {
                            // Example with the default order: dropping WARNINGS (position 1,
                            // bottomLeft) onto UPDATES (position 4, rightMiddle) gives 1 UPDATES
                            // and 4 WARNINGS. bottomLeft is then redrawn with the update count and
                            // rightMiddle with the warning count. Dropping a tile on itself writes
                            // the same name back and only redraws it.
                            gridTypeByPosition.put(draggedPosition, newType.name());
                            gridTypeByPosition.put(receiverPosition, draggedType.name());
                            // The new order is saved right away, before the tiles are redrawn, so
                            // a swap survives even if the fragment is never paused.
                            saveGridOrder();
                            draggedGrid.setTag(newType);
                            updateGridItem(draggedGrid, receiverNotifications.size(), false);
                            receiverGrid.setTag(draggedType);
                            updateGridItem(receiverGrid, draggedNotifications.size(), false);
                        } else {
                            Toast.makeText(getActivity(), "Error on switching", Toast.LENGTH_SHORT).show();
                        }

                        if (draggedType != null) {
                            Log.e("TEST", draggedType.name());
                        } else {
                            Log.e("TEST", "ERROR getting tag");
                        }
                        break;
                    // Every listening tile receives this event. Each one clears its selection and
                    // posts a visibility restore for the source tile, which also covers drops
                    // outside any tile, where ACTION_DROP never runs.
                    case DragEvent.ACTION_DRAG_ENDED:
                        Log.e("TEST", "- ACTION_DRAG_ENDED");
                        boolean result = event.getResult();
                        v.setSelected(false);
                        final View draggedView2 = (View) event.getLocalState();
                        // The visibility change is posted to run after the current drag dispatch
                        // finishes, rather than inside it.
                        draggedView2.post(new Runnable() {
                            @Override
                            public void run() {
                                draggedView2.setVisibility(View.VISIBLE);
                            }
                        });


                        break;
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
            return true;
        }
    }
}
