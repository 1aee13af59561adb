/*
 * Backs the screen that shows and edits one event: it binds the event's labels, colours,
 * reminders, participants and places to views, and switches those views between read-only and
 * editable layouts. Most helpers are static methods that take the fragment as their first argument
 * and reach straight into its fields, so listener classes can drive the screen through them. The
 * event field is shared state that nearly every helper reads, so it must be set before any of them
 * run. Location work runs in stages: a GPS status callback waits for a fresh fix, applies it and
 * stops updates, while a separate task loads a map page for the stored coordinates.
 */
package com.alnomex.evgenie.edition;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.haarman.supertooltips.ToolTipRelativeLayout;
import com.alnomex.evgenie.account.manager.UserAccountManager;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEntry;
import com.alnomex.evgenie.config.ConfigEventConfidentiality;
import com.alnomex.evgenie.config.ConfigEventLife;
import com.alnomex.evgenie.config.ConfigEventNature;
import com.alnomex.evgenie.config.ConfigEventState;
import com.alnomex.evgenie.config.ConfigEventType;
import com.alnomex.evgenie.config.ConfigManager;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.data.DataStore;
import com.alnomex.evgenie.licence.manager.LicenceManager;
import com.alnomex.evgenie.licence.model.LicenceFeature;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventReminder;
import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.permissions.PermissionCheckerActivity;
import com.alnomex.evgenie.service.ServiceManager;
import com.alnomex.evgenie.settings.TimeSettings;
import com.alnomex.evgenie.utils.CamembertShape;
import com.alnomex.evgenie.utils.ConnectivityReceiver;
import com.alnomex.evgenie.utils.EvEditText;
import com.alnomex.evgenie.utils.LabelUtils;
import com.alnomex.evgenie.utils.SingleCamembertView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;
import mirko.android.datetimepicker.time.TimePickerDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own click listener, tooltip callback, connectivity listener and Observer, so events
 * from the views, the tooltip library, network changes and observed models all arrive at this one
 * instance.
 */
public class EventEditFragment extends Fragment implements View.OnClickListener, com.haarman.supertooltips.c.a_2,
        ConnectivityReceiver.ConnectivityListener, Observer {
    static final Logger logger = LoggerFactory.getLogger(EventEditFragment.class);
    ViewGroup rootView;
    RelativeLayout contentLayout;
    /**
     * Chooses which widgets buildAlarmRows shows: the edit fields and delete icons when true, the
     * plain text views when false.
     */
    boolean editable = false;
    EvEvent event;
    com.haarman.supertooltips.c confidentialityTooltip;
    com.haarman.supertooltips.c alarmTooltip;
    com.haarman.supertooltips.c participantTooltip;
    com.haarman.supertooltips.c alarmTooltip2;
    com.haarman.supertooltips.c availabilityStateTooltip;
    com.haarman.supertooltips.c availabilityMethodTooltip;
    com.haarman.supertooltips.c lifeTooltip;
    /**
     * Rebuilt together with alarmViewCount by buildAlarmRows, so after a rebuild the count equals
     * the list size and the number of reminders on the event.
     */
    ArrayList<View> alarmRows;
    int alarmViewCount;
    Location lastLocation;
    /**
     * Cleared when a usable fix has been applied, and also by stopGpsListening.
     */
    boolean gpsListening;
    private ToolTipRelativeLayout tooltipLayout;
    String searchText = "";
    private ArrayList<LicenceFeature> alarmChoices;
    private View contentView;
    TextView locationName;
    TextView destinationName;
    private boolean gpsFixed;
    private TextView attendanceLabel;
    private SingleCamembertView stateCamembert;
    private SingleCamembertView confImage;
    private View typeColorView;
    private SingleCamembertView natureCamembert;
    private TextView confidentialityLabel;
    private TextView stateLabel;
    private TextView lifeLabel;
    private SingleCamembertView lifeCamembert;
    private TextView natureLabel;
    private TextView typeLabel;
    EvEditText locationNoteEdit;
    EvEditText destinationNoteEdit;
    private List<LicenceFeature> confidentialityOptions, licenceItemsSecond, licenceItemsSixth, availableFeatures, availabilityMethodOptions, availabilityOptions;
    /**
     * Only ever set to true here, by markConflictDialogOpened.
     */
    private boolean conflictDialogOpened = false;
    EditText attendanceEditText;
    View attendanceButton;
    private View confirmAttendanceButton;
    LinearLayout alarmsContainer;

    /**
     * Listens for GPS status changes and applies lastLocation to the event once it counts as a
     * current fix, then stops listening so the fix is used only once.
     */
    private final class GpsStatusListener implements android.location.GpsStatus.Listener {
        private GpsStatusListener() {
        }

        @Override
        public final void onGpsStatusChanged(int event) {
            boolean recent = true;
            // In the Android GpsStatus API, 3 is the first-fix event and 4 is the periodic
            // satellite-status event.
            switch (event) {
                case 3:
                    // A first fix only sets the flag; the location is applied on a later
                    // satellite-status event, when lastLocation exists.
                    gpsFixed = true;
                    break;
                case 4:
                    // Without a cached location the flag keeps its previous value, so nothing is
                    // applied until a location arrives.
                    if (lastLocation != null) {
                        // the fix counts only if the last location is less than 3 seconds old
                        if (SystemClock.elapsedRealtime() - lastFixTime >= 3000) {
                            recent = false;
                        }
                        // A stale location clears the flag again, so a fix older than three
                        // seconds is not applied until a newer location replaces it.
                        gpsFixed = recent;
                    }
                    // The flag is cleared before the location is applied and updates are stopped,
                    // so any status events still queued do nothing.
                    if (gpsFixed && lastLocation != null) {
                        gpsListening = false;
                        applyLocation(EventEditFragment.this, lastLocation);
                        stopLocationUpdates();
                        return;
                    }
                default:
            }
        }
    }

    /**
     * Does no background work; it only defers the map load to the UI thread in onPostExecute.
     */
    private final class LocationUpdateTask extends AsyncTask<Object, Object, Object> {
        private LocationUpdateTask() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            return null;
        }

        @Override
        protected final void onPostExecute(Object param) {
                try {
                    // Loads the map only with a connection and complete coordinates; any missing
                    // latitude or longitude skips the load quietly, and exceptions are logged, not
                    // thrown.
                    if (isConnected() && event!=null && event.getLocation() != null && event.getLocation().getLatitude() != null && event.getLocation().getLongitude() != null) {
                        loadMapView(EventEditFragment.this, event.getLocation().getLatitude(),
                                event.getLocation().getLongitude());
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
        }
    }

    /**
     * Stores the place on the event, then refreshes the tagged name and note only for a non-null
     * place; a null note leaves whatever text the note field already holds.
     */
    static void setEventLocation(EventEditFragment fragment, EvgenieUserLocation location) {
        fragment.event.setLocation(location);
        if (fragment.event.getLocation() != null) {
            fragment.locationName.setText(fragment.event.getEventData().buildLocationTaggedName());
            if (fragment.event.getLocation().getNote() != null) {
                fragment.locationNoteEdit.setText(fragment.event.getLocation().getNote());
            }
        }
    }

    /**
     * Keeps the text on the fragment before applying it, so the stored value matches what is
     * shown.
     */
    static void setSearchText(EventEditFragment fragment, String text) {
        fragment.searchText = text;
        fragment.applySearchText(text);
    }

    /**
     * Builds a single-choice list whose entries are shifted by one against the saved places: with
     * two saved places the list holds three items, the map option at 0 and the places at 1 and 2.
     */
    static void showLocationDialog(EventEditFragment fragment, boolean forLocation) {
        DataStore.getInstance();
        List<EvgenieUserLocation> locations = DataStore.getUserLocations();
        // first item opens the map, the others are the user's saved places
        String[] items = new String[locations.size() + 1];
        items[0] = fragment.getResources().getString(R.string.dialog_place__option_open_googlemap);
        Iterator<EvgenieUserLocation> iterator = locations.iterator();
        int index = 1;
        while (iterator.hasNext()) {
            items[index] = iterator.next().buildTaggedName();
            index++;
        }
        View extraView = fragment.getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_select_location_extra_view, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(fragment.getResources().getString(R.string.dialog_place_title));
        builder.setView(extraView);
        // A checked index of -1 starts with no item selected; the listener gets the same list of
        // places the items were built from.
        builder.setSingleChoiceItems(items, -1, new LocationChoiceListener(fragment, forLocation, locations));
        // The dialog is created before the text-view listener is attached because that listener is
        // handed the dialog itself.
        AlertDialog dialog = builder.create();
        TextView locationText = (TextView) extraView.findViewById(R.id.locationTextView);
        EditText locationEdit = (EditText) extraView.findViewById(R.id.locationEditText);
        locationText.setOnClickListener(new LocationTextClickListener(fragment, locationEdit, forLocation, dialog));
        dialog.show();
    }

    /**
     * Looks up the duration layout inside the given reminder row so the listener can update that
     * row once a delay is chosen.
     */
    static void showReminderDelayPicker(EventEditFragment fragment, boolean isNewReminder, int delay, View row) {
        View durationLayout = row.findViewById(R.id.edit_visit_detail__time_layout__content_alarm_duration);
        ReminderDelayListener listener = new ReminderDelayListener(fragment, isNewReminder, durationLayout, row);
        fragment.showDurationPicker(delay, fragment.getResources().getString(R.string.select_reminder_delay_title), listener);
    }

    /** Returns true when no entry of the array is set. */
    static boolean noneSelected(boolean[] selections) {
        // Returns at the first set entry; for example {false, true} returns false, while an empty
        // array skips the loop and returns true.
        boolean result = false;
        for (int index = 0; index < selections.length; index++) {
            if (selections[index]) {
                return result;
            }
        }
        result = true;
        return result;
    }

    static void triggerRefreshDisplay(EventEditFragment fragment) {
        fragment.refreshDisplay(true);
    }

    /**
     * A failure in the service run is logged and the event is reloaded anyway, so the screen
     * always refreshes.
     */
    static void runServiceAndReload(EventEditFragment fragment) {
        try {
            ServiceManager.getInstance().execute();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        fragment.reloadEvent();
    }

    static void saveAsModel(EventEditFragment fragment) {
        // Only an event that already has an id can become a model; an unsaved one gets a toast and
        // nothing is stored.
        if (fragment.event.getId() != null) {
            // The model is saved before the dialog appears, so both buttons run after the save;
            // the positive one opens the model list.
            EventController.saveAsModel(fragment.event);
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setTitle(fragment.getResources().getString(R.string.dialog__save_visit_as_model_title));
            builder.setMessage(fragment.getResources().getString(R.string.dialog__save_visit_as_model_msg));
            builder.setNegativeButton(fragment.getResources()
                    .getString(R.string.dialog__save_visit_as_model_backbutton), null);
            builder.setPositiveButton(fragment.getResources()
                    .getString(R.string.dialog__save_visit_as_model_openlistbutton),
                    new OpenModelListListener(fragment));
            builder.show();
        } else {
            Toast.makeText(fragment.getActivity(),
                    fragment.getResources().getString(R.string.dialog__save_visit_as_model_error_toast), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    static void enableEditMode(EventEditFragment fragment) {
        fragment.updateEditMode(true);
    }

    /**
     * Drops the reference to the second alarm tooltip and always returns null.
     */
    static com.haarman.supertooltips.c clearAlarmTooltip2(EventEditFragment fragment) {
        fragment.alarmTooltip2 = null;
        return null;
    }

    static void disableEditMode(EventEditFragment fragment) {
        fragment.updateEditMode(false);
    }

    /**
     * The finally block closes the activity on every path, including after a logged exception,
     * where the return in catch still runs it.
     */
    static void finishWithResult(EventEditFragment fragment) {
        Activity activity = fragment.getActivity();
        try {
            // A result carrying the event id is set only when the host is EventDetailActivity;
            // other hosts just finish with no result set here.
            if (activity instanceof EventDetailActivity) {
                activity.getIntent().putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", fragment.event.getId());
                activity.setResult(Activity.RESULT_OK, fragment.getActivity().getIntent());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return;
        } finally {
            activity.finish();
        }
    }

    /**
     * Confidentiality and state are looked up by code, the state turned into a string first, while
     * life, nature and type are looked up by id. Each label is set even when the lookup finds no
     * entry, but a colour is applied only when one is found.
     */
    static void refreshConfigLabels(EventEditFragment fragment) {
        ConfigEventConfidentiality confidentiality = ConfigManager.getInstance().getConfidentialities()
                .findByCode(fragment.event.getConfidentiality());
        fragment.confidentialityLabel.setText(ConfigEntry.getLocalizedLabel(confidentiality));
        if (confidentiality != null) {
            // Each config kind fills its own slice of a camembert view: confidentiality FIRST,
            // state SECOND, nature THIRD and life FOURTH; the type colours a plain view instead.
            fragment.confImage.setColor(confidentiality.getOpaqueColor(), CamembertShape.Position.FIRST);
        }
        ConfigEventState state = ConfigManager.getInstance().getStates().findByCode("" + fragment.event.getState());
        fragment.stateLabel.setText(ConfigEntry.getLocalizedLabel(state));
        if (state != null) {
            fragment.stateCamembert.setColor(state.getOpaqueColor(), CamembertShape.Position.SECOND);
        }
        ConfigEventLife life = ConfigManager.getInstance().getLives().findById(fragment.event.getLife());
        fragment.lifeLabel.setText(ConfigEntry.getLocalizedLabel(life));
        if (life != null) {
            fragment.lifeCamembert.setColor(life.getOpaqueColor(), CamembertShape.Position.FOURTH);
        }
        ConfigEventNature nature = ConfigManager.getInstance().getNatures().findById(fragment.event.getNature());
        fragment.natureLabel.setText(ConfigEntry.getLocalizedLabel(nature));
        if (nature != null) {
            fragment.natureCamembert.setColor(nature.getOpaqueColor(), CamembertShape.Position.THIRD);
        }
        ConfigEventType type = ConfigManager.getInstance().getTypes().findById(fragment.event.getType());
        fragment.typeLabel.setText(ConfigEntry.getLocalizedLabel(type));
        if (type != null) {
            fragment.typeColorView.setBackgroundColor(type.getOpaqueColor());
        }
    }

    /**
     * Clears the container and resets the list and counter first, so calling this again after a
     * change replaces the rows instead of adding duplicates.
     */
    static void buildAlarmRows(EventEditFragment fragment) {
        fragment.alarmsContainer.removeAllViews();
        fragment.alarmRows = new ArrayList<>();
        fragment.alarmViewCount = 0;
        List<EvEventReminder> alarmsAsList = fragment.event.getAlarmsAsList();
        // A null or empty reminder list leaves the container empty and the count at zero.
        if (alarmsAsList != null && alarmsAsList.size() > 0) {
            for (int index = 0; index < alarmsAsList.size(); index++) {
                View row = fragment.getActivity().getLayoutInflater()
                        .inflate(R.layout.edit_visit_detail_fragment_bloc_time__alarm_new, null);
                View durationLayout = row.findViewById(R.id.edit_visit_detail__time_layout__content_alarm_duration);
                View alarmImage = row.findViewById(R.id.edit_visit_detail__alarm_img);
                TextView descriptionText = (TextView) row.findViewById(R.id.descriptionTv);
                EditText descriptionEdit = (EditText) row.findViewById(R.id.descriptionEdt);
                // Both the read-only and the editable text get the same description, so switching
                // mode needs no copy between them.
                descriptionText.setText(alarmsAsList.get(index).getDescription());
                descriptionEdit.setText(alarmsAsList.get(index).getDescription());
                durationLayout.setOnClickListener(new AlarmDurationClickListener(fragment, row));
                alarmImage.setOnClickListener(new AlarmImageClickListener(fragment, row));
                if (fragment.editable) {
                    durationLayout.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
                    descriptionEdit.setVisibility(View.VISIBLE);
                    descriptionText.setVisibility(View.GONE);
                    alarmImage.setVisibility(View.VISIBLE);
                } else {
                    durationLayout.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
                    descriptionEdit.setVisibility(View.GONE);
                    descriptionText.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the icon's space, so rows line up the same
                    // in both modes.
                    alarmImage.setVisibility(View.INVISIBLE);
                }
                TextView durationText = (TextView) durationLayout.findViewById(R.id.edit_visit_detail__alarm_duration);
                fragment.showReminderDelay(durationText, alarmsAsList.get(index));
                durationText.setEnabled(true);
                // Each row carries its reminder as its tag, which the row's listeners and the
                // delay picker can read back.
                row.setTag(alarmsAsList.get(index));
                fragment.alarmsContainer.addView(row);
                fragment.alarmsContainer.requestLayout();
                fragment.alarmRows.add(row);
                fragment.alarmViewCount++;
            }
        }
    }

    /**
     * Must run after rootView is inflated because it looks up the tooltip layout; the four
     * reminder choices are built from localized strings, and the last one also carries a numeric
     * argument and an action id string.
     */
    static void initLicenceOptions(EventEditFragment fragment) {
        fragment.alarmChoices = new ArrayList<>();
        fragment.alarmChoices.add(new LicenceFeature(LabelUtils.format(fragment.getResources()
                .getString(R.string.reminder_on_time), -1), true));
        fragment.alarmChoices.add(new LicenceFeature(LabelUtils.format(fragment.getResources()
                .getString(R.string.reminder_before), -1), true));
        fragment.alarmChoices.add(new LicenceFeature(LabelUtils.format(fragment.getResources()
                .getString(R.string.reminder_after), -1), true));
        fragment.alarmChoices.add(new LicenceFeature(LabelUtils.format(fragment.getResources()
                .getString(R.string.reminder_select_date), -1), 1,
                fragment.getResources().getString(R.string.action_id__reminder__relative_or_fix_time)));
        fragment.confidentialityOptions = LicenceManager.getInstance().getConfidentialityOptions();
        fragment.licenceItemsSecond = LicenceManager.getInstance().getLicenceItemsSecond();
        fragment.licenceItemsSixth = LicenceManager.getInstance().getLicenceItemsSixth();
        // The getInstance result is discarded; the feature lists come from static getters.
        LicenceManager.getInstance();
        fragment.availableFeatures = LicenceManager.getAvailableFeatures();
        LicenceManager.getInstance();
        fragment.availabilityMethodOptions = LicenceManager.getAvailabilityMethodOptions();
        LicenceManager.getInstance();
        fragment.availabilityOptions = LicenceManager.getAvailabilityOptions();
        fragment.tooltipLayout = (ToolTipRelativeLayout) fragment.rootView.findViewById(R.id.tooltipframelayout_detailView);
        fragment.tooltipLayout.setOnTouchListener(new TooltipTouchListener(fragment));
    }

    /**
     * The confirm button is always wired; the attendance button, label and editor listeners are
     * attached only when canEditAttendance allows it.
     */
    static void initAttendanceListeners(EventEditFragment fragment) {
        fragment.confirmAttendanceButton.setOnClickListener(new ConfirmAttendanceClickListener(fragment, fragment.rootView,
                fragment.getResources()
                .getString(R.string.action_id__invitee_attendance__confirm_attendance_for_invitees)));
        if (fragment.canEditAttendance()) {
            fragment.attendanceButton.setOnClickListener(new AttendanceButtonClickListener(fragment));
            fragment.attendanceLabel.setOnClickListener(new AttendanceLabelClickListener(fragment));
            fragment.attendanceEditText.setOnEditorActionListener(new AttendanceEditorActionListener(fragment));
        } else {
            // The button is made invisible, not gone, so the layout around it keeps its place.
            fragment.attendanceButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Inflates the back face of a participant row and gives each of its four actions a listener
     * bound to the same address-book entry.
     */
    static View createParticipantBackView(EventEditFragment fragment, AddressBookPersonEntry entry) {
        View view = fragment.getActivity().getLayoutInflater()
                .inflate(R.layout.edit_visit_participant_row_item_back, null);
        TextView nameText = (TextView) view.findViewById(R.id.participant_back_tv);
        View infoLayout = view.findViewById(R.id.info_layout);
        View callLayout = view.findViewById(R.id.call_layout);
        View chatLayout = view.findViewById(R.id.chat_layout);
        View mailLayout = view.findViewById(R.id.mail_layout);
        infoLayout.setOnClickListener(new ParticipantInfoClickListener(fragment, entry));
        callLayout.setOnClickListener(new ParticipantCallClickListener(fragment, entry));
        chatLayout.setOnClickListener(new ParticipantChatClickListener(fragment, entry));
        mailLayout.setOnClickListener(new ParticipantMailClickListener(fragment, entry));
        String label;
        // The current user's own entry shows the localized word for "me"; others show the name, or
        // the email when the name is null or empty.
        if (UserAccountManager.isCurrentUserEmail(entry.getEmail())) {
            label = fragment.getResources().getString(R.string.lang_me);
        } else {
            label = entry.getName();
            if (label == null || label.length() <= 0) {
                label = entry.getEmail();
            }
        }
        nameText.setText(label);
        return view;
    }

    /** Pads a value below ten with a leading zero. */
    static String twoDigits(int value) {
        // For example 7 gives "07" and 12 gives "12".
        return value < 10 ? "0" + String.valueOf(value) : String.valueOf(value);
    }

    static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Seeds the picker with the event's start or end time, so it opens on the current hour and
     * minute, and uses the 24-hour setting from TimeSettings.
     */
    static void showTimePicker(EventEditFragment fragment, View view, boolean isStart) {
        GregorianCalendar calendar = new GregorianCalendar();
        if (isStart) {
            calendar.setTime(fragment.event.getStart());
        } else {
            calendar.setTime(fragment.event.getEnd());
        }
        TimePickerDialog.newInstance(new TimeSetListener(fragment, calendar, isStart, view),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                TimeSettings.is24HourMode()).show(fragment.getActivity().getSupportFragmentManager(), "EventDetailFragment");
    }

    /**
     * Mirrors setEventLocation for the destination: the name and note are refreshed only for a
     * non-null place, and a null note leaves the note field unchanged.
     */
    static void setEventDestination(EventEditFragment fragment, EvgenieUserLocation location) {
        fragment.event.setDestination(location);
        if (fragment.event.getDestination() != null) {
            fragment.destinationName.setText(fragment.event.getEventData().buildDestinationTaggedName());
            if (fragment.event.getDestination().getNote() != null) {
                fragment.destinationNoteEdit.setText(fragment.event.getDestination().getNote());
            }
        }
    }

    /**
     * The text is handed to the yes listener only; the no listener gets just the fragment.
     */
    static void showSaveChangesDialog(EventEditFragment fragment, String text) {
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.dialog_title__save_changes_title)
                .setMessage(R.string.dialog_title__save_changes_message)
                .setPositiveButton(R.string.dialog_yes, new SaveChangesYesListener(fragment, text))
                .setNegativeButton(R.string.dialog_no, new SaveChangesNoListener(fragment)).show();
    }

    /**
     * Always returns true after setting the flag.
     */
    static boolean markConflictDialogOpened(EventEditFragment fragment) {
        fragment.conflictDialogOpened = true;
        return true;
    }

    /**
     * Always returns false after clearing the flag.
     */
    static boolean stopGpsListening(EventEditFragment fragment) {
        fragment.gpsListening = false;
        return false;
    }

    static com.haarman.supertooltips.c clearConfidentialityTooltip(EventEditFragment fragment) {
        fragment.confidentialityTooltip = null;
        return null;
    }

    static com.haarman.supertooltips.c clearAlarmTooltip(EventEditFragment fragment) {
        fragment.alarmTooltip = null;
        return null;
    }

    static void triggerParticipantUpdate(EventEditFragment fragment) {
        fragment.updateParticipants(true);
    }

    static com.haarman.supertooltips.c clearParticipantTooltip(EventEditFragment fragment) {
        fragment.participantTooltip = null;
        return null;
    }

    static com.haarman.supertooltips.c clearAvailabilityMethodTooltip(EventEditFragment fragment) {
        fragment.availabilityMethodTooltip = null;
        return null;
    }

    static com.haarman.supertooltips.c clearAvailabilityStateTooltip(EventEditFragment fragment) {
        fragment.availabilityStateTooltip = null;
        return null;
    }

    static com.haarman.supertooltips.c clearLifeTooltip(EventEditFragment fragment) {
        fragment.lifeTooltip = null;
        return null;
    }

    static EditionResult computeResultFor(EventEditFragment fragment, boolean flag) {
        return fragment.computeResult(flag);
    }

    /**
     * Builds an invisible WebView with JavaScript on and a bridge object exposed to the page as
     * "Android", then loads generated map HTML for the two coordinates; any failure is logged and
     * the screen goes on without the map.
     */
    static void loadMapView(EventEditFragment fragment, double latitude, double longitude) {
        try {
            WebView browser = new WebView(fragment.getActivity());
            browser.setVisibility(View.INVISIBLE);
            browser.getSettings().setJavaScriptEnabled(true);
            browser.addJavascriptInterface(fragment.new StreetviewBridge(fragment.getActivity()), "Android");
            browser.setWebViewClient(new MapPageClient(fragment));
            browser.loadDataWithBaseURL("http://maps.google.com/",
                    fragment.buildMapHtml(new Object[]{latitude, longitude}), "text/html", "UTF-8",
                    "http://maps.google.com/");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Assumes the host activity is a PermissionCheckerActivity; any other host makes the cast
     * throw. The flag goes to the listener to tell it which place, location or destination, the
     * permission is for.
     */
    static void requestLocationPermission(EventEditFragment fragment, boolean forLocation) {
        ((PermissionCheckerActivity) fragment.getActivity()).requestPermission("android.permission.ACCESS_FINE_LOCATION",
                new LocationPermissionListener(fragment, forLocation));
    }

    static void openParentEventSelection(EventEditFragment fragment) {
        // CLEAR_TOP is added so an existing instance of the selection screen is reused instead of
        // stacked.
        Intent intent = new Intent().setClass(fragment.getActivity(), SelectParentEventActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The current event's id is passed only when an event is loaded; the result comes back
        // under request code 2.
        if (fragment.event != null) {
            intent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_CHILD_ID", fragment.event.getId());
        }
        fragment.startActivityForResult(intent, 2);
    }

    /**
     * The picker opens on the event's current duration in minutes, and the listener handles the
     * chosen value.
     */
    static void showDurationDialog(EventEditFragment fragment) {
        DurationListener listener = new DurationListener(fragment);
        String title = fragment.getResources().getString(R.string.duration_dialog_title);
        fragment.showDurationPicker(fragment.event.getDurationInMinutes(), title, listener);
    }
}
