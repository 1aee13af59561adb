/*
 * LIST tab of the main screen and body of EventListActivity: every event listed by day (a header
 * row per day, then that day's events in start order). The header's search opens the criteria
 * (date range, participants, natures, a geocoded address with a radius); the search keeps the
 * whole list and shows the matching events, the others shrinking to an empty row, and previous /
 * next walk the results. The listeners are split-out classes of this package (ClearSearchClickListener
 * and the like), which reach this fragment through its package fields and static forwarder methods.
 */
package com.alnomex.evgenie.listView;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.alnomex.evgenie.BaseFragment;
import com.alnomex.evgenie.DatePickerFactory;
import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.action.ConsultEventAction;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventNatureList;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.controller.EventLifeCache;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.edition.SelectLocationFragment;
import com.alnomex.evgenie.edition.SelectParticipantsActivity;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.utils.GeneralUtils;
import com.alnomex.evgenie.utils.UiHelper;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search state (bounds, participants, natures, place, radius, results) lives in fields read by
 * matches and by DayAdapter.getView, so a change shows once the adapter is notified.
 */
public class EventsMaterialFragment extends BaseFragment implements ToolTipView.OnToolTipViewClickedListener {

    /**
     * Package-visible so the split-out listeners log through it.
     */
    static final Logger LOG = LoggerFactory.getLogger(EventsMaterialFragment.class);

    /**
     * Request code for the participants picker; onActivityResult acts only on this code.
     */
    private static final int REQUEST_SELECT_PARTICIPANTS = 7101;

    // Open tooltips; a touch outside them closes them all (DismissTooltipsTouchListener). The
    // radius choice is the first; the pieces tell nothing of what the other three showed.
    ToolTipView firstTooltip;
    ToolTipView secondTooltip;
    ToolTipView thirdTooltip;
    ToolTipView fourthTooltip;

    /**
     * Centre of the place filter, null when none; the location text watcher nulls it on every edit
     * of the field, so a typed change drops the filter until a place is set again.
     */
    Location searchLocation;
    /**
     * Natures the search keeps; null lets every nature pass, while a non-null empty list lets none
     * pass (isNatureSelected).
     */
    ConfigEventNatureList selectedNatures;

    // Only the day mode is built; the pieces keep a branch for a flat list (listView).
    String viewMode = "Day";
    /**
     * Day list and its adapter; the adapter's rows are also the pool that runSearch scans.
     */
    ListView dayListView;
    DayAdapter dayAdapter;
    ListView listView;

    private View rootView;
    private ToolTipRelativeLayout toolTipLayout;
    /**
     * Main-looper handler handed to each row's sync icon in getView.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Search bounds, each truncated to midnight by pickDate; null leaves that side open.
     */
    private Date searchFrom;
    private Date searchTo;
    /**
     * Participants from the picker; null or empty means no participant filter.
     */
    private ArrayList<AddressBookPersonEntry> selectedParticipants;
    /**
     * Radius in kilometres, 10 until changed through the radius tooltip; matches compares it in
     * metres.
     */
    private int searchRadiusKm = 10;
    // Events found by the last search, by id; null when no search is shown.
    private HashMap<String, EvEvent> results;

    @Override
    protected int getLayoutId() {
        return R.layout.events_fragment;
    }

    @Override
    protected void onViewCreated(View view) {
        // Kept for onActivityResult and closeResults, which get no view passed in.
        rootView = view;
        toolTipLayout = (ToolTipRelativeLayout) view.findViewById(R.id.events_fragment_tooltip_layout);
        // A touch on this layout reaches DismissTooltipsTouchListener, which consumes it only
        // while a tooltip is open.
        toolTipLayout.setOnTouchListener(new DismissTooltipsTouchListener(this));

        dayListView = (ListView) view.findViewById(R.id.events_fragment_day_list);
        // Shown while the adapter has no rows, as before the first load finishes or when the
        // repository gives none.
        dayListView.setEmptyView(view.findViewById(R.id.events_fragment_empty));
        dayAdapter = new DayAdapter();
        dayListView.setAdapter(dayAdapter);

        ViewAnimator searchSwitcher = (ViewAnimator) view.findViewById(R.id.events_fragment_search_switcher);
        // The four slides are loaded once and shared by every listener that switches search pages;
        // each switch sets the in/out pair it needs just before moving.
        Animation slideLeftIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_in);
        Animation slideRightOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_out);
        Animation slideRightIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_in);
        Animation slideLeftOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_out);

        view.findViewById(R.id.events_fragment_button_today).setOnClickListener(new ShowTodayClickListener(this, view));
        view.findViewById(R.id.events_fragment_button_missing_responses).setOnClickListener(new OpenMissedResponsesClickListener(this));
        view.findViewById(R.id.events_fragment_button_search).setOnClickListener(new OpenSearchClickListener(this, view, searchSwitcher, slideLeftIn, slideRightOut, slideRightIn, slideLeftOut));

        view.findViewById(R.id.events_fragment_search_content_date_data_from).setOnClickListener(new PickSearchStartDateClickListener(this, view));
        view.findViewById(R.id.events_fragment_search_content_date_data_to).setOnClickListener(new PickSearchEndDateClickListener(this, view));
        view.findViewById(R.id.events_fragment_search_content_participant_data).setOnClickListener(new SelectParticipantsClickListener(this, view));
        view.findViewById(R.id.events_fragment_search_content_nature).setOnClickListener(new OpenNatureSelectionClickListener(this, view, searchSwitcher, slideLeftIn, slideRightOut, slideRightIn, slideLeftOut));
        view.findViewById(R.id.events_fragment_search_go).setOnClickListener(new RunSearchClickListener(this, view, searchSwitcher, slideLeftIn, slideRightOut, slideRightIn, slideLeftOut));
        view.findViewById(R.id.events_fragment_search_cancel).setOnClickListener(new ClearSearchClickListener(this, view, searchSwitcher, slideLeftIn, slideRightOut, slideRightIn, slideLeftOut));
        view.findViewById(R.id.events_fragment_search_back).setOnClickListener(new ShowPreviousSearchPageClickListener(this, searchSwitcher, slideLeftIn, slideRightOut));

        final TextView radiusView = (TextView) view.findViewById(R.id.events_fragment_search_content_location_radius_data);
        // Shows the default radius before any choice is made.
        radiusView.setText(getString(R.string.events_fragment_search_radius_value, searchRadiusKm));
        radiusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRadiusChoice(radiusView);
            }
        });

        AutoCompleteTextView locationField = (AutoCompleteTextView) view.findViewById(R.id.events_fragment_search_content_location_data);
        // One list instance shared by the suggestion click listener and the text watcher, which
        // refills it in the same order as placeAdapter's names.
        ArrayList<EvgenieUserLocation> locations = new ArrayList<>();
        // The adapter starts empty; suggestions come only from the text watcher's geocoding.
        SelectLocationFragment.PlaceAdapter placeAdapter = new SelectLocationFragment.PlaceAdapter(getActivity(),
                new ArrayList<HashMap<String, String>>(), new String[]{"name"}, new int[]{R.id.text_name});
        locationField.setAdapter(placeAdapter);
        locationField.setOnItemClickListener(new SelectLocationSuggestionItemClickListener(this, locations, view, locationField));
        locationField.addTextChangedListener(new LocationSuggestionsTextWatcher(this, view, locationField, locations, placeAdapter));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up events changed while away; a shown search keeps its
        // results map, so reloaded rows are still filtered by the ids found before.
        loadEvents();
    }

    /**
     * Reads every event off the main thread and hands them to the adapter on it; the adapter keeps
     * the repository's order.
     */
    private void loadEvents() {
        new AsyncTask<Void, Void, List<EvEvent>>() {
            @Override
            protected List<EvEvent> doInBackground(Void... params) {
                try {
                    // Copied into a new list so the adapter does not hold the repository's
                    // collection.
                    return new ArrayList<EvEvent>(EventRepositoryHolder.getInstance().getAllEvents());
                } catch (Exception e) {
                    // On any failure the list is empty, which clears the rows and shows the empty
                    // view.
                    LOG.error(e.getMessage(), e);
                    return new ArrayList<EvEvent>();
                }
            }

            @Override
            protected void onPostExecute(List<EvEvent> events) {
                // The task can finish after the fragment is detached; isAdded skips the update
                // then.
                if (isAdded()) {
                    dayAdapter.setEvents(events);
                    // Scrolls to the first day on or after the shared calendar's date.
                    dayListView.setSelection(dayAdapter.getPositionOfDay(SharedCalendar.getInstance().getDate()));
                }
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or absent data leaves the previous selection in place.
        if (requestCode == REQUEST_SELECT_PARTICIPANTS && resultCode == Activity.RESULT_OK && data != null) {
            // Replaces the whole selection with the picker's serializable list.
            selectedParticipants = (ArrayList<AddressBookPersonEntry>) data.getSerializableExtra("com.alnomex.evgenie.EXTRA_PARTICIPANT_LIST");
            ((TextView) rootView.findViewById(R.id.events_fragment_search_content_participant_data))
                    .setText(UiHelper.formatParticipants(selectedParticipants));
        }
    }

    @Override
    public void onToolTipViewClicked(ToolTipView toolTipView) {
        // The clicked view is ignored: any tooltip click closes all four.
        dismissTooltips();
    }

    private void dismissTooltips() {
        for (ToolTipView tooltip : new ToolTipView[]{firstTooltip, secondTooltip, thirdTooltip, fourthTooltip}) {
            if (tooltip != null) {
                tooltip.remove();
            }
        }
        // Nulling lets showRadiusChoice open its tooltip again, since its guard is firstTooltip !=
        // null.
        firstTooltip = secondTooltip = thirdTooltip = fourthTooltip = null;
    }

    private void showRadiusChoice(final TextView radiusView) {
        // An open tooltip blocks a second one stacked on the radius field.
        if (firstTooltip != null) {
            return;
        }
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.events_fragment_tooltips_list_choice, null);
        ListView choices = (ListView) content.findViewById(R.id.tooltip_choice_list);
        // radii and labels are parallel: position i in the list sets radii[i] and shows
        // labels.get(i).
        final int[] radii = getResources().getIntArray(R.array.events_fragment_search_radius_km);
        final List<String> labels = new ArrayList<>();
        for (int radius : radii) {
            labels.add(getString(R.string.events_fragment_search_radius_value, radius));
        }
        choices.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels));
        choices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                searchRadiusKm = radii[position];
                radiusView.setText(labels.get(position));
                dismissTooltips();
            }
        });
        // Shown without animation and anchored to the radius field; a click on the tooltip itself
        // closes it through onToolTipViewClicked.
        firstTooltip = toolTipLayout.showToolTipForView(new ToolTip().withContentView(content)
                .withAnimationType(ToolTip.AnimationType.NONE), radiusView);
        firstTooltip.setOnToolTipViewClickedListener(this);
    }

    private void openSearch(ViewAnimator searchSwitcher, Animation slideRightIn, Animation slideLeftOut) {
        // Closes an open radius tooltip so it does not stay over the switched page.
        dismissTooltips();
        searchSwitcher.setInAnimation(slideRightIn);
        searchSwitcher.setOutAnimation(slideLeftOut);
        // Child 1 is the criteria page, child 0 the page with the list header.
        searchSwitcher.setDisplayedChild(1);
    }

    /**
     * Natures page: every configured nature, checked when selected (all of them when none was
     * chosen yet); its OK button keeps the checked ones (ApplySelectedNaturesClickListener).
     */
    private void openNatures(View rootView, ViewAnimator searchSwitcher, Animation slideLeftIn, Animation slideRightOut, Animation slideRightIn, Animation slideLeftOut) {
        ListView natureList = (ListView) rootView.findViewById(R.id.events_fragment_search_nature_list);
        // values follows the configured order, so list position i is nature i when checks are set
        // below.
        ConfigEventNatureList natures = eventConfig().getNatures();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < natures.size(); i++) {
            values.add(natures.getItem(i).getValue());
        }
        natureList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        natureList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, values));
        for (int i = 0; i < values.size(); i++) {
            natureList.setItemChecked(i, isNatureSelected(values.get(i)));
        }
        // Listeners are set anew on each opening, bound to this freshly filled list.
        rootView.findViewById(R.id.events_fragment_search_nature_all).setOnClickListener(new SelectAllNaturesClickListener(this, natureList));
        rootView.findViewById(R.id.events_fragment_search_nature_ok).setOnClickListener(new ApplySelectedNaturesClickListener(this, rootView, natureList, searchSwitcher, slideLeftIn, slideRightOut));
        rootView.findViewById(R.id.events_fragment_search_nature_back).setOnClickListener(new ShowPreviousSearchPageClickListener(this, searchSwitcher, slideLeftIn, slideRightOut));
        searchSwitcher.setInAnimation(slideRightIn);
        searchSwitcher.setOutAnimation(slideLeftOut);
        // showNext advances one child from the page shown, sliding in from the right.
        searchSwitcher.showNext();
    }

    /**
     * Filters the loaded rows with matches, stores the hits, redraws the list and returns to the
     * list page with the results bar.
     */
    private void runSearch(View rootView, ViewAnimator searchSwitcher, Animation slideLeftIn, Animation slideRightOut) {
        HashMap<String, EvEvent> found = new HashMap<>();
        // Day headers give a null item and are skipped, so only loaded events with a start are
        // searched.
        for (int i = 0; i < dayAdapter.getCount(); i++) {
            EvEvent event = (EvEvent) dayAdapter.getItem(i);
            if (event != null && matches(event)) {
                // Keyed by id so getView can test each row with containsKey.
                found.put(event.getId(), event);
            }
        }
        results = found;
        // Rebinds every row, so getView now shrinks the ones missing from results.
        dayAdapter.notifyDataSetChanged();
        // Slides back to child 0 the opposite way to openSearch.
        searchSwitcher.setInAnimation(slideLeftIn);
        searchSwitcher.setOutAnimation(slideRightOut);
        searchSwitcher.setDisplayedChild(0);
        openNavigationOnHighlightedResult(rootView, found);
    }

    /**
     * Tests one event against each criterion in turn; a null criterion is skipped, so with nothing
     * set every event passes.
     */
    private boolean matches(EvEvent event) {
        // An event without an end counts as ending at its start. With searchFrom 10 Mar 00:00, an
        // event 9 Mar 22:00 to 10 Mar 01:00 is kept, its end not being before the bound, while one
        // ending 9 Mar 23:00 is dropped.
        Date end = event.getEnd() != null ? event.getEnd() : event.getStart();
        if (searchFrom != null && end.before(searchFrom)) {
            return false;
        }
        if (searchTo != null) {
            // searchTo is midnight of the last day, so the bound is the next midnight: with
            // searchTo 12 Mar 00:00, an event starting 12 Mar 18:00 is before 13 Mar 00:00 and
            // kept, one starting 13 Mar 00:00 is dropped.
            Calendar dayAfter = Calendar.getInstance();
            dayAfter.setTime(searchTo);
            dayAfter.add(Calendar.DAY_OF_MONTH, 1);
            if (!event.getStart().before(dayAfter.getTime())) {
                return false;
            }
        }
        if (!isNatureSelected(event.getNature())) {
            return false;
        }
        if (selectedParticipants != null && !selectedParticipants.isEmpty()) {
            // Kept when any selected participant's email is found among the event's invitees; an
            // event with no invitees is dropped.
            boolean invited = false;
            for (AddressBookPersonEntry participant : selectedParticipants) {
                if (event.getInvitees() != null && event.getInvitees().findAttendee(participant.getEmail()) != null) {
                    invited = true;
                }
            }
            if (!invited) {
                return false;
            }
        }
        if (searchLocation != null) {
            EvgenieUserLocation location = event.getLocation();
            // With a place set, events lacking either coordinate are dropped.
            if (location == null || location.getLatitude() == null || location.getLongitude() == null) {
                return false;
            }
            float[] distance = new float[1];
            // distanceBetween writes metres into distance[0]; with the 10 km default, 9,800 m
            // passes and 10,200 m fails, and exactly 10,000 m passes since the test is strict.
            Location.distanceBetween(searchLocation.getLatitude(), searchLocation.getLongitude(),
                    location.getLatitude(), location.getLongitude(), distance);
            if (distance[0] > searchRadiusKm * 1000f) {
                return false;
            }
        }
        return true;
    }

    private boolean isNatureSelected(String value) {
        if (selectedNatures == null) {
            return true;
        }
        for (int i = 0; i < selectedNatures.size(); i++) {
            // Compared as value strings; the event's nature must equal one selected value exactly.
            if (selectedNatures.getItem(i).getValue().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the results bar: count, previous / next (PreviousSearchResultClickListener/22) and close
     * (CloseSearchResultsClickListener); moves to the first result.
     */
    private void openNavigationOnHighlightedResult(View rootView, HashMap<String, EvEvent> found) {
        TextView resultText = (TextView) rootView.findViewById(R.id.events_fragment_results_text);
        // One-element arrays, the same instances passed to both the previous and next listeners,
        // so a cursor moved by one is seen by the other; each search builds fresh ones at 0.
        int[] position = {0};
        int[] resultNumber = {0};
        // The singular text is used only for exactly one result; 0 results read as "0 " followed
        // by the plural string.
        resultText.setText(found.size() + " " + getResources().getString(found.size() == 1
                ? R.string.event_fragment_actionbar__one_resultfound : R.string.event_fragment_actionbar__many_resultsfound));
        rootView.findViewById(R.id.events_fragment_results_previous).setOnClickListener(new PreviousSearchResultClickListener(this, position, found, resultNumber, resultText));
        View next = rootView.findViewById(R.id.events_fragment_results_next);
        next.setOnClickListener(new NextSearchResultClickListener(this, position, found, resultNumber, resultText));
        rootView.findViewById(R.id.events_fragment_results_close).setOnClickListener(new CloseSearchResultsClickListener(this));
        rootView.findViewById(R.id.events_fragment_results_bar).setVisibility(View.VISIBLE);
        // With results, a simulated click on next moves to the first one; with none, the bar only
        // shows the count.
        if (!found.isEmpty()) {
            next.performClick();
        }
    }

    private void closeResults() {
        // Null lets getView show every allowed row again; the criteria stay set, so reopening the
        // search shows them.
        results = null;
        rootView.findViewById(R.id.events_fragment_results_bar).setVisibility(View.GONE);
        dayAdapter.notifyDataSetChanged();
    }

    private void clearSearch(View rootView, ViewAnimator searchSwitcher, Animation slideLeftIn, Animation slideRightOut) {
        // Resets every criterion except the radius, which keeps its last choice.
        searchFrom = null;
        searchTo = null;
        selectedParticipants = null;
        selectedNatures = null;
        ((TextView) rootView.findViewById(R.id.events_fragment_search_content_date_data_from)).setText("");
        ((TextView) rootView.findViewById(R.id.events_fragment_search_content_date_data_to)).setText("");
        ((TextView) rootView.findViewById(R.id.events_fragment_search_content_participant_data)).setText("");
        ((TextView) rootView.findViewById(R.id.events_fragment_search_content_nature_data)).setText("");
        // clears searchLocation and hides the radius (LocationSuggestionsTextWatcher)
        ((TextView) rootView.findViewById(R.id.events_fragment_search_content_location_data)).setText("");
        // Also hides the results bar and redraws the rows unfiltered.
        closeResults();
        searchSwitcher.setInAnimation(slideLeftIn);
        searchSwitcher.setOutAnimation(slideRightOut);
        searchSwitcher.setDisplayedChild(0);
    }

    private void showToday(View rootView) {
        Calendar today = Calendar.getInstance();
        // Midnight today, the same form as the day header dates, is also stored as the shared
        // calendar date.
        GeneralUtils.truncateToDay(today);
        SharedCalendar.getInstance().setTime(today.getTime());
        ((ListView) rootView.findViewById(R.id.events_fragment_day_list)).setSelection(dayAdapter.getPositionOfDay(today.getTime()));
    }

    private void selectParticipants() {
        // The answer comes back in onActivityResult under this request code.
        startActivityForResult(new Intent(getActivity(), SelectParticipantsActivity.class), REQUEST_SELECT_PARTICIPANTS);
    }

    private void pickDate(final TextView dateView, final boolean from) {
        Calendar shown = Calendar.getInstance();
        Date current = from ? searchFrom : searchTo;
        // The picker opens on the bound already set, otherwise on the shared calendar's date.
        shown.setTime(current != null ? current : SharedCalendar.getInstance().getDate());
        DatePickerFactory.createDatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                Calendar day = Calendar.getInstance();
                // Calendar.getInstance carries the current time of day and set(y, m, d) keeps it,
                // so truncateToDay brings it to midnight, which the day-after bound in matches
                // relies on; DatePicker and Calendar both number months from 0, so month passes
                // through unchanged.
                day.set(year, month, dayOfMonth);
                GeneralUtils.truncateToDay(day);
                if (from) {
                    searchFrom = day.getTime();
                } else {
                    searchTo = day.getTime();
                }
                dateView.setText(DateFormats.formatMediumDate(day.getTime()));
            }
        }, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Config singleton; openNatures reads the nature list from it.
     */
    static EventConfigHolder eventConfig() {
        return EventConfigHolder.getInstance();
    }

    /**
     * Static forwarders: the split-out listeners hold the fragment and call these to reach its
     * private methods, each passing on only the arguments its private method takes.
     */
    static void openSearch(EventsMaterialFragment fragment, View rootView, ViewAnimator searchSwitcher, Animation slideLeftIn, Animation slideRightOut, Animation slideRightIn, Animation slideLeftOut) {
        fragment.openSearch(searchSwitcher, slideRightIn, slideLeftOut);
    }

    static void selectParticipants(EventsMaterialFragment fragment, TextView participantView) {
        fragment.selectParticipants();
    }

    static void pickDate(EventsMaterialFragment fragment, TextView dateView, boolean from) {
        fragment.pickDate(dateView, from);
    }

    static void onToolTipViewClicked(EventsMaterialFragment fragment, ToolTipView toolTipView) {
        fragment.onToolTipViewClicked(toolTipView);
    }

    static void closeResults(EventsMaterialFragment fragment) {
        fragment.closeResults();
    }

    static void openNatures(EventsMaterialFragment fragment, View rootView, ViewAnimator searchSwitcher, Animation slideLeftIn, Animation slideRightOut, Animation slideRightIn, Animation slideLeftOut) {
        fragment.openNatures(rootView, searchSwitcher, slideLeftIn, slideRightOut, slideRightIn, slideLeftOut);
    }

    static void runSearch(EventsMaterialFragment fragment, View rootView, ViewAnimator searchSwitcher, Animation slideLeftIn, Animation slideRightOut, Animation slideRightIn, Animation slideLeftOut) {
        fragment.runSearch(rootView, searchSwitcher, slideLeftIn, slideRightOut);
    }

    static void clearSearch(EventsMaterialFragment fragment, View rootView, ViewAnimator searchSwitcher, Animation slideLeftIn, Animation slideRightOut, Animation slideRightIn, Animation slideLeftOut) {
        fragment.clearSearch(rootView, searchSwitcher, slideLeftIn, slideRightOut);
    }

    static void showToday(EventsMaterialFragment fragment, View rootView) {
        fragment.showToday(rootView);
    }

    /**
     * Views of an event row that UiHelper.bindEventRow fills, or empties when the event is
     * filtered out.
     */
    public static final class EventViewHolder {
        public final TextView titleView;
        public final TextView locationView;
        public final View backgroundView;

        EventViewHolder(View row) {
            titleView = (TextView) row.findViewById(R.id.event_title);
            locationView = (TextView) row.findViewById(R.id.event_location_textView);
            // The whole row serves as the background view.
            backgroundView = row;
        }
    }

    /**
     * Rows: a Date starts each day (view type 1, item null), then that day's events (view type 0,
     * item the EvEvent).
     */
    final class DayAdapter extends BaseAdapter {

        /**
         * Date headers and EvEvent rows mixed in display order.
         */
        private final List<Object> rows = new ArrayList<>();

        void setEvents(Collection<EvEvent> events) {
            // Rows are rebuilt from scratch on each load.
            rows.clear();
            Calendar day = Calendar.getInstance();
            Date currentDay = null;
            // the repository gives the events sorted by start
            for (EvEvent event : events) {
                if (event.getStart() == null) {
                    // Events without a start get no row, so they are neither listed nor searched.
                    continue;
                }
                // day is reused, but getTime returns a new Date on each call, so a stored header
                // does not change when day moves on.
                day.setTime(event.getStart());
                GeneralUtils.truncateToDay(day);
                // A header is added whenever the day changes: events at 9 Mar 10:00, 9 Mar 15:00
                // and 10 Mar 08:00 give [9 Mar, e1, e2, 10 Mar, e3].
                if (!day.getTime().equals(currentDay)) {
                    currentDay = day.getTime();
                    rows.add(currentDay);
                }
                rows.add(event);
            }
            notifyDataSetChanged();
        }

        /**
         * Position of the first day on or after the given date; the last row when every day is
         * before it.
         */
        int getPositionOfDay(Date date) {
            Calendar day = Calendar.getInstance();
            day.setTime(date);
            // With rows [9 Mar, e1, 11 Mar, e2], a date of 10 Mar 14:00 truncates to 10 Mar and
            // gives 2; with no rows the result is 0.
            GeneralUtils.truncateToDay(day);
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) instanceof Date && !((Date) rows.get(i)).before(day.getTime())) {
                    return i;
                }
            }
            return Math.max(rows.size() - 1, 0);
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            // Headers give null, which runSearch uses to skip them.
            return getItemViewType(position) == 0 ? rows.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the rows are rebuilt.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Out-of-range positions count as headers.
            return position < rows.size() && rows.get(position) instanceof EvEvent ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers can't be clicked or selected.
            return getItemViewType(position) == 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (getItemViewType(position) == 1) {
                // Reusing convertView is possible here because views are recycled by type, so a
                // type 1 convertView is a header TextView.
                TextView header = (TextView) (convertView != null ? convertView
                        : inflater.inflate(R.layout.events_fragment_list_row_day, parent, false));
                header.setText(DateFormats.formatLongDate((Date) rows.get(position)));
                return header;
            }
            // a new row each time: bindEventCard never hides the alarm icon of a reused row
            final EvEvent event = (EvEvent) rows.get(position);
            View row = inflater.inflate(R.layout.events_fragment_list_row_data_bloc, parent, false);
            EventViewHolder holder = new EventViewHolder(row);
            row.setTag(holder);
            UiHelper.bindEventCard(row, null, null, event, false, false, false, null, true);
            // A row is shown in full only when EventLifeCache allows the event and, during a
            // search, its id is among the results.
            UiHelper.bindEventRow(holder, event, EventLifeCache.isEventAllowed(event)
                    && (results == null || results.containsKey(event.getId())));
            ((SyncPullPushImageView) row.findViewById(R.id.events_fragment_list_row_sync))
                    .refresh(event.getId(), handler, EventsMaterialFragment.this);
            // A click builds a ConsultEventAction for this event, enables its snackbar and
            // requests an unlock.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConsultEventAction action = new ConsultEventAction(EventsMaterialFragment.this, event);
                    action.enableSnackbar();
                    action.requestUnlock();
                }
            });
            return row;
        }
    }
}
