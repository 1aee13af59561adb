/*
 * Drives a screen for viewing and editing one calendar event held in event, filling the
 * availability, date/time and overlap views from it. On save, values still sitting in views are
 * copied into that object, which is then handed to the template store or the native controller.
 * originalEvent serves as the stored baseline and is reloaded after a save. The creating and
 * editable flags choose the save path and which widgets show. Map images load through AsyncTasks
 * only while the connectivity receiver reports a connection, and a GPS status listener stops
 * location updates once a recent fix arrives.
 */
package com.alnomex.evgenie.edition;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.GpsStatus;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.licence.view.UpgradeSnackbar;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumAvailability;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventReminder;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.model.EventTemplate;
import com.alnomex.evgenie.model.InviteeList;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.ConnectivityReceiver;
import com.alnomex.evgenie.utils.GeneralUtils;
import com.alnomex.evgenie.utils.UiHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Observer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fragment registers itself as the click, connectivity and Observer listener, so callbacks
 * from all of these arrive on this one instance and share its fields.
 */
public class EventEditFragment extends Fragment implements View.OnClickListener, com.haarman.supertooltips.c.a_2, ConnectivityReceiver.ConnectivityListener, Observer {

    static final Logger logger = LoggerFactory.getLogger(EventEditFragment.class);
    /**
     * Response picked by the user but not yet stored; applyChanges writes it into the user's
     * invitation only when it is non-null.
     */
    EnumInvitationResponse invitationResponse;
    ViewGroup rootView;
    com.haarman.supertooltips.c availabilityStateTooltip;
    EvEvent event;
    /**
     * Baseline copy of the event as last stored, kept separate from the edited object so state
     * transitions can be compared when saving.
     */
    EvEvent originalEvent;
    Location lastLocation;
    private TextView startDateText;
    private TextView endDateText;
    private TextView durationText;
    private TextView startTimeText;
    private TextView endTimeText;
    /**
     * Static, so every instance shares the last display size stored here; fetchStaticMap uses the
     * larger of the two as the map width.
     */
    private static int displayWidth;
    private static int displayHeight;
    RelativeLayout contentLayout;
    /**
     * When false, availability is shown as a read-only summary sentence; when true, the label,
     * detail and free-text widgets are shown instead.
     */
    boolean editable = false;
    /**
     * Chooses between first-time creation and update in saveEvent, and is reset to true when
     * creation fails so the user can retry.
     */
    boolean creating = false;
    private String eventId;
    RelativeLayout alarmsLayout;
    private boolean gpsFixed;
    private EditText availabilityOtherEdit;
    private TextView availabilityLabel;
    private TextView availabilityDetailTv;
    private TextView availabilityResultText;
    private TextView otherEventsText;
    private View availabilityIndicator;
    private View emailRow;
    private AsyncTask mapTask;
    /**
     * Each row's tag holds the EvEventReminder it edits; applyChanges relies on that tag to match
     * the text back to the alarm.
     */
    ArrayList<View> alarmRows;
    private InviteeList inviteeList;
    private AsyncTask geocodeTask;
    private ConnectivityReceiver connectivityReceiver;

    /**
     * Starts the image task only when connected and the event has both coordinates; any failure to
     * start is logged and the map stays empty.
     */
    final void loadMapAsync() {
        if (isConnected() && event != null && event.getLocation() != null && event.getLocation().getLatitude() != null && event.getLocation().getLongitude() != null) {
            try {
                geocodeTask = new ImageLoadTask().execute(event);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Starts a task whose background step does nothing, so showMap runs later on the UI thread in
     * onPostExecute.
     */
    private void refreshMap() {
        try {
            mapTask = new LocationUpdateTask().execute();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Ranking used when several overlapping events exist: a larger value wins, so the highest
     * level found picks the indicator colour.
     */
    static final class OverlapLevel {

        public static final int FIRST = 0x1;
        public static final int BLUE = 0x2;
        public static final int ORANGE = 0x3;
        public static final int FOURTH = 0x4;
        private static final int[] VALUES = {FIRST, BLUE, ORANGE, FOURTH};

        /**
         * Returns a copy, so callers cannot change the internal array.
         */
        public static int[] values() {
            return VALUES.clone();
        }

        protected OverlapLevel() {
        }
    }

    /**
     * Marks GPS as fixed on the first fix, then on each satellite status update checks whether the
     * last fix is still recent.
     */
    private final class GpsStatusListener implements GpsStatus.Listener {

        @Override
        public final void onGpsStatusChanged(int event) {
            switch (event) {
                case 3: // first fix
                    gpsFixed = true;
                    break;
                case 4: // satellite status
                    if (lastLocation != null)
                        gpsFixed = SystemClock.elapsedRealtime() - lastFixTime < 3000L;
                    // Applies the location and stops updates, so after one fresh fix no further
                    // status events trigger this.
                    if (gpsFixed && lastLocation != null) {
                        handleGpsFix();
                        updateLocation(lastLocation);
                        stopLocationUpdates();
                    }
                    break;
            }
        }
    }

    /**
     * Moves edits that live only in views into event before saving: invitees, alarm titles, the
     * free-text availability and the user's invitation response.
     */
    private void applyChanges() {
        event.getInvitees().addAll(inviteeList);
        if (event.getAlarms() != null && alarmRows != null) {
            int i = 0;
            // Walks alarmRows by index. Rows that are null or carry no reminder tag are skipped,
            // and an exception on one row is logged without stopping the rest.
            do {
                if (i >= alarmRows.size())
                    break;
                if (alarmRows.get(i) != null)
                    try {
                        TextView tv = (TextView) ((View) alarmRows.get(i)).findViewById(R.id.descriptionTv);
                        TextView edit = (TextView) ((View) alarmRows.get(i)).findViewById(R.id.descriptionEdt);
                        String title = edit.getText().toString();
                        EvEventReminder alarm = (EvEventReminder) ((View) alarmRows.get(i)).getTag();
                        if (alarm != null) {
                            tv.setText(title);
                            // Keeps the alarm's own baseline and passes the typed text as its new
                            // title, so only the description changes.
                            event.getAlarms().updateAlarm(alarm, null, title, alarm.getBaseline());
                        }
                    } catch (Exception exception) {
                        logger.error(exception.getMessage(), exception);
                    }
                i++;
            } while (true);
        }
        // The free-text field is read only for the "other" availability; for every other mode, any
        // text left in it is ignored.
        if (event.getAvailability() == EnumAvailability.AVAILABLE_ONLY_BY_OTHER) {
            event.setAvailableBy(availabilityOtherEdit.getText().toString());
            saveEdits();
        }
        // Looks up the current user's invitation by the invitee entry's email; if either is
        // missing, the chosen response is dropped silently.
        if (invitationResponse != null) {
            AddressBookPersonEntry inviteeEntry = getInviteeEntry();
            if (inviteeEntry != null) {
                EventInvitation invitation = (EventInvitation) EventInvitations.getInvitationsByEmail(event).get(inviteeEntry.getEmail());
                if (invitation != null)
                    EventInvitations.setResponse(invitation, invitationResponse);
            }
        }
    }

    /**
     * Applies view edits, then takes one of three paths: template mode, native creation, or native
     * update. Every exception is logged and swallowed, so callers never see a failure.
     */
    private void saveEvent(final boolean refresh) {
        try {
            applyChanges();
            if (isModelMode()) {
                if (creating) {
                    DataAccess.getInstance().saveEventTemplate((EventTemplate) event);
                    try {
                        // A clone rather than the same reference, so later edits to event do not
                        // alter the baseline.
                        originalEvent = (EvEvent) event.clone();
                    } catch (Exception exception) {
                        logger.error(exception.getMessage(), exception);
                    }
                    creating = false;
                } else {
                    DataAccess.getInstance().deleteEventTemplate((EventTemplate) event);
                }
            } else {
                if (creating) {
                    showProgress();
                    // Callback for native creation. The no-argument form shows an upgrade message,
                    // while the boolean form either reloads both copies or restores editing.
                    final ListRefreshListener refreshListener = new ListRefreshListener() {

                        @Override
                        public final void onRefresh() {
                            UpgradeSnackbar.showUpgradeMessage(rootView, getResources().getString(R.string.action_id__simultaneous_event_owner___number_of_event_creation_unlimited));
                        }

                        @Override
                        public final void onRefresh(final boolean success) {
                            try {
                                if (success) {
                                    creating = false;
                                    // Both copies are looked up by originalEvent's id, which is
                                    // set from createOrUpdateEvent's return value, so this
                                    // callback depends on that assignment having happened.
                                    event = EventController2.findEvent(originalEvent.getId());
                                    originalEvent = EventController2.findEvent(originalEvent.getId());
                                } else {
                                    // On failure, editing is restored and creating is set back to
                                    // true so a second save tries creation again.
                                    setupEditable();
                                    creating = true;
                                    Toast.makeText(getActivity(), getResources().getString(R.string.event_creation_fail), Toast.LENGTH_SHORT).show();
                                }
                                setupActionButtons();
                            } catch (Exception exception) {
                                logger.error(exception.getMessage(), exception);
                            }
                            hideProgress();
                        }
                    };
                    EvEvent naturalEvent = EventNativeController.getInstance().createOrUpdateEvent(getActivity(), refreshListener, event);
                    // A null result means creation failed at once, so the UI is reset here because
                    // the callback cannot be relied on.
                    if (naturalEvent == null) {
                        setupEditable();
                        creating = true;
                        hideProgress();
                        Toast.makeText(getActivity(), getResources().getString(R.string.event_creation_fail), Toast.LENGTH_SHORT).show();
                    } else {
                        originalEvent = naturalEvent;
                    }
                } else {
                    // For a recurring event, the dialog's choice listener asks which occurrences
                    // to change, and no update is started directly here.
                    if (event.getRecurrence() != null && event.getRecurrence().length() > 0) {
                        try {
                            String options[] = getActivity().getResources().getStringArray(R.array.recurrence_action_options_array);
                            android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(getActivity());
                            alertBuilder.setTitle(getResources().getString(R.string.dialog_title_update) + event.getTitle());
                            alertBuilder.setSingleChoiceItems(options, -1, new RecurrenceChoiceListener(EventEditFragment.this));
                            alertBuilder.setOnCancelListener(new RecurrenceCancelListener(EventEditFragment.this));
                            alertBuilder.create().show();
                        } catch (Exception ex) {
                            logger.error(ex.getMessage(), ex);
                        }
                    } else if (event.getNature().equals("Planned") && originalEvent.getState().intValue() == 200 && event.getState().intValue() == 300 && !EventInvitations.areInvitationsSent(event)) {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                        builder.setTitle(getResources().getString(R.string.dialog_title_invite));
                        builder.setMessage(getResources().getString(R.string.dialog_message_invite));
                        builder.setPositiveButton(R.string.button_yes, new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showProgress();
                                EventNativeController.getInstance().updateEventFromFragment(EventEditFragment.this, createReloadCallback(refresh), event, true, false, false);
                                EventInvitations.sendInvitations(event);
                            }
                        });
                        builder.setNegativeButton(R.string.button_no, new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showProgress();
                                EventNativeController.getInstance().updateEventFromFragment(EventEditFragment.this, createReloadCallback(refresh), event, true, false, false);
                            }
                        });
                        builder.create().show();
                    } else {
                        showProgress();
                        // A false return means the update did not start, so editing is restored
                        // and the progress indicator hidden here.
                        if (!EventNativeController.getInstance().updateEventFromFragment(EventEditFragment.this, createReloadCallback(refresh), event, true, false, false)) {
                            setupEditable();
                            hideProgress();
                        }
                    }
                    // The id is taken from the event on first use, then the baseline is reloaded;
                    // if the event can no longer be found, the screen shows a message and
                    // finishes.
                    if (eventId == null)
                        eventId = event.getId();
                    originalEvent = EventController2.findEvent(eventId);
                    if (originalEvent == null) {
                        showErrorAndExit(getResources().getString(R.string.toast_visit_not_found));
                    }
                }
                showResponseMissingSnackbar();
                // When hosted by a calendar activity, that activity is moved to the event's start
                // date so the user sees the saved result.
                if (getActivity() instanceof com.alnomex.evgenie.calendar_v2.CalendarActivityCallbacks)
                    ((com.alnomex.evgenie.calendar_v2.CalendarActivityCallbacks) getActivity()).showDate(event.getStart());
            }
            // Runs on every path, including template mode, so the buttons always match the new
            // creating state and the keyboard is hidden.
            setupActionButtons();
            UiHelper.hideSoftKeyboardFromView(getActivity(), rootView);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Shows either editable availability widgets or a read-only sentence, then bolds that
     * sentence's first word and refreshes the overlap indicator.
     */
    private void updateAvailabilityViews() {
        if (editable) {
            availabilityResultText.setVisibility(View.GONE);
            availabilityLabel.setVisibility(View.VISIBLE);
            // Tapping the label replaces any open availability tooltip with a fresh one; the
            // keyboard is hidden first.
            availabilityLabel.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View v) {
                    hideKeyboard(rootView);
                    removeToolTip(availabilityStateTooltip);
                    showAvailabilityTooltip();
                }
            });
            String label = "";
            if (event.getAvailability() == EnumAvailability.AVAILABLE) {
                availabilityDetailTv.setVisibility(View.GONE);
                availabilityOtherEdit.setVisibility(View.GONE);
                label = getString(R.string.edit_visit__detail_activity_availability__available);
            } else if (event.getAvailability() == EnumAvailability.BUSY) {
                availabilityDetailTv.setVisibility(View.GONE);
                availabilityOtherEdit.setVisibility(View.GONE);
                label = getString(R.string.edit_visit__detail_activity_availability__busy);
            } else if (event.getAvailability() == EnumAvailability.AVAILABLE_ONLY_BY_EMAIL) {
                label = getString(R.string.edit_visit__detail_activity_availability__availablebut);
                availabilityDetailTv.setVisibility(View.VISIBLE);
                availabilityOtherEdit.setVisibility(View.GONE);
                String availableBy = getString(R.string.edit_visit__detail_activity_availability__onlybymail);

                availabilityDetailTv.setText(availableBy);
            } else if (event.getAvailability() == EnumAvailability.AVAILABLE_ONLY_BY_PHONE) {
                label = getString(R.string.edit_visit__detail_activity_availability__availablebut);
                availabilityDetailTv.setVisibility(View.VISIBLE);
                availabilityOtherEdit.setVisibility(View.GONE);
                String availableBy = getString(R.string.edit_visit__detail_activity_availability__onlybyphone);

                availabilityDetailTv.setText(availableBy);
            } else if (event.getAvailability() == EnumAvailability.AVAILABLE_ONLY_BY_OTHER) {
                label = getString(R.string.edit_visit__detail_activity_availability__availablebut);
                availabilityDetailTv.setVisibility(View.VISIBLE);
                availabilityOtherEdit.setVisibility(View.VISIBLE);
                String availableBy = getString(R.string.edit_visit__detail_activity_availability__other);

                availabilityDetailTv.setText(availableBy);
                availabilityOtherEdit.setText(event.getAvailableBy());
            } else {
                // A null or unrecognised availability is written back into the event as AVAILABLE,
                // so it also changes the saved value.
                event.setAvailability(EnumAvailability.AVAILABLE);
                label = getString(R.string.edit_visit__detail_activity_availability__available);
                availabilityDetailTv.setVisibility(View.GONE);
                availabilityOtherEdit.setVisibility(View.GONE);
            }

            availabilityLabel.setText(label);
        } else {
            availabilityResultText.setVisibility(View.VISIBLE);
            availabilityResultText.setOnClickListener(new View.OnClickListener() {

                // In read-only mode, tapping the summary switches the screen into editing.
                @Override
                public final void onClick(View v) {
                    setupEditable();
                }
            });
            String result = "";
            if (event.getAvailability() == EnumAvailability.AVAILABLE) {
                result = getString(R.string.edit_visit__detail_activity_availability__available);
            } else if (event.getAvailability() == EnumAvailability.BUSY) {
                result = getString(R.string.edit_visit__detail_activity_availability__busy);
            } else if (event.getAvailability() == EnumAvailability.AVAILABLE_ONLY_BY_EMAIL) {
                result = getString(R.string.edit_visit__detail_activity_availability__available) + " (" + getString(R.string.edit_visit__detail_activity_availability__onlybymail) + ")";
            } else if (event.getAvailability() == EnumAvailability.AVAILABLE_ONLY_BY_PHONE) {
                result = getString(R.string.edit_visit__detail_activity_availability__available) + " (" + getString(R.string.edit_visit__detail_activity_availability__onlybyphone) + ")";
            } else if (event.getAvailability() == EnumAvailability.AVAILABLE_ONLY_BY_OTHER) {
                result = getString(R.string.edit_visit__detail_activity_availability__available) + " (" + event.getAvailableBy() + ")";
            } else {
                event.setAvailability(EnumAvailability.AVAILABLE);
                result = getString(R.string.edit_visit__detail_activity_availability__available);
            }
            // The period is appended after every choice, so a one-word result such as "Busy."
            // contains no space.
            result = result + ".";

            availabilityResultText.setText(result);
            availabilityLabel.setVisibility(View.GONE);
            availabilityDetailTv.setVisibility(View.GONE);
            availabilityOtherEdit.setVisibility(View.GONE);
        }

        // Show the first word in bold.
        TextView resultText = availabilityResultText;
        String text = resultText.getText().toString();

        // The span runs from 0 to the first space. For "Busy." the index is -1 and nothing is
        // bolded; for text starting with a space the index is 0 and nothing is bolded either.
        int indexOfSecondWord = text.indexOf(" ");
        if (indexOfSecondWord > 0) {
            SpannableString boldFirstWord = new SpannableString(text);
            boldFirstWord.setSpan(new StyleSpan(Typeface.BOLD), 0, indexOfSecondWord, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            resultText.setText(boldFirstWord);
        }
        updateOtherEventsInfo();
    }

    /**
     * Scans stored events in the edited time range, ranks each one by the user's response, keeps
     * the highest rank, and joins all titles with commas.
     */
    private void updateOtherEventsInfo() {
        try {
            Date start = event.getStart();
            Date end = event.getEnd();
            int currentLevel = OverlapLevel.FIRST;
            String otherEventNames = null;

            for (EvEvent evEvent : EventRepositoryHolder.getInstance().getEventsBetween(start, end)) {
                // Skip the event being edited.
                if (!evEvent.getId().equals(event.getId())) {
                    int level;

                    // Get a sensible overlap level of the overlapping event.
                    EventInvitation invitation = EventInvitations.getUserInvitation(evEvent);

                    // No invitation, or a PRESENT answer, counts as the strongest clash; MAYBE and
                    // no response rank lower, REMOTE sits between, and declines rank lowest.
                    if (invitation == null) {
                        level = OverlapLevel.FOURTH;
                    } else if (EnumInvitationResponse.PRESENT.equals(invitation.getInvitationResponse())) {
                        level = OverlapLevel.FOURTH;
                    } else if (EnumInvitationResponse.MAYBE.equals(invitation.getInvitationResponse())) {
                        level = OverlapLevel.BLUE;
                    } else if (EnumInvitationResponse.REMOTE.equals(invitation.getInvitationResponse())) {
                        level = OverlapLevel.ORANGE;
                    } else if (EnumInvitationResponse.NO_BUT_KEEP_ME_POSTED.equals(invitation.getInvitationResponse())) {
                        level = OverlapLevel.FIRST;
                    } else if (EnumInvitationResponse.NO_RESPONSE.equals(invitation.getInvitationResponse())) {
                        level = OverlapLevel.BLUE;
                    } else if (EnumInvitationResponse.NO_PARTICIPATION.equals(invitation.getInvitationResponse())) {
                        level = OverlapLevel.FIRST;
                    } else {
                        level = OverlapLevel.BLUE;
                    }

                    // Same as level > currentLevel. For example, overlaps answered MAYBE (2) and
                    // REMOTE (3) leave currentLevel at 3, giving the orange circle.
                    if (level - 1 > currentLevel - 1) {
                        currentLevel = level;
                    }

                    if (otherEventNames != null) {
                        otherEventNames = otherEventNames + ", " + evEvent.getTitle();
                    } else {
                        otherEventNames = evEvent.getTitle();
                    }
                }
            }
            // FIRST and any unmatched value fall to the green default. That default covers both no
            // overlaps (names null) and overlaps the user declined.
            switch (currentLevel) {
                case OverlapLevel.FOURTH:
                    availabilityIndicator.setBackgroundResource(R.drawable.circle_red);
                    otherEventsText.setText("Other events in this time range: " + otherEventNames);
                    break;
                case OverlapLevel.BLUE:
                    availabilityIndicator.setBackgroundResource(R.drawable.circle_blue);
                    otherEventsText.setText("Other events in this time range: " + otherEventNames);
                    break;
                case OverlapLevel.ORANGE:
                    availabilityIndicator.setBackgroundResource(R.drawable.circle_orange);
                    otherEventsText.setText("Other events in this time range: " + otherEventNames);
                    break;

                default:
                    availabilityIndicator.setBackgroundResource(R.drawable.circle_green);
                    if (otherEventNames == null) {
                        otherEventsText.setText(R.string.no_other_event_time_range);
                    } else
                        otherEventsText.setText(getResources().getString(R.string.other_event_time_range, otherEventNames));
                    break;
            }
        } catch (Exception ex) {
            // On any exception the indicator and text keep their previous values.
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Jumps the calendar widget 24 months ahead and back to the same date, forcing it to scroll
     * and redraw. The caller's Calendar is changed in place and returned to the same month.
     */
    private static void refreshCalendarView(DatePicker picker, Calendar calendar) {
        if (Build.VERSION.SDK_INT >= 11) {
            CalendarView widget = picker.getCalendarView();
            if (widget != null) {
                calendar.add(Calendar.MONTH, 24);
                widget.setDate(calendar.getTimeInMillis(), false, true);
                calendar.add(Calendar.MONTH, -24);
                widget.setDate(calendar.getTimeInMillis(), false, true);
            }
        }
    }

    /**
     * Pass false when only times changed, to skip reformatting the two date labels; duration and
     * the overlap summary are always recomputed.
     */
    final void updateTimeViews(boolean updateDate) {
        if (updateDate) {
            startDateText.setText(UiHelper.capitalizeAt(DateFormats.formatLongDate(event.getStart()), -1));
            endDateText.setText(UiHelper.capitalizeAt(DateFormats.formatLongDate(event.getEnd()), -1));
        }
        startTimeText.setText(getResources().getString(R.string.edit_visit__detail_activity_time_at) + " " + DateFormats.formatTime(event.getStart()));
        endTimeText.setText(getResources().getString(R.string.edit_visit__detail_activity_time_at) + " " + DateFormats.formatTime(event.getEnd()));
        durationText.setText(GeneralUtils.formatShortDuration(event.getDurationInMinutes()));
        updateOtherEventsInfo();
    }

    private final class LocationUpdateTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected final Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {
            try {
                // Checks the same conditions as loadMapAsync again, because connectivity or the
                // event may have changed since the task was started.
                if (isConnected() && event != null && event.getLocation() != null && event.getLocation().getLatitude() != null && event.getLocation().getLongitude() != null)
                    showMap(event.getLocation().getLatitude(), event.getLocation().getLongitude());
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }

  /**
   * Requests a static map image centred on the coordinates with a marker there, using a blocking
   * HTTP call, so it must not run on the main thread. Returns null if the request or decoding
   * fails.
   */
  private Bitmap fetchStaticMap(double lat, double lng) {
        // The width is the larger display dimension, so one image fits both orientations; the
        // height comes from the map dimension resource.
        String urlStr = "http://maps.google.com/maps/api/staticmap?center=" + lat + "," + lng + "&zoom=15&size=" + Math.max(displayWidth, displayHeight) + "x" + (int) getResources().getDimension(R.dimen.edit_visit_detail_activity__map_height) + "&markers=color:blue%7C" + lat + "," + lng + "&sensor=false";
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet get = new HttpGet(urlStr);
        Bitmap bitmap = null;

        try {
            HttpResponse response = httpClient.execute(get);
            HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();
            byte rawImageBytes[] = GeneralUtils.readAllBytes(inputStream);
            // The body is buffered fully into memory, then decoded scaled to the activity's screen
            // width.
            bitmap = AppUtils.decodeThumbnail(new ByteArrayInputStream(rawImageBytes), AppUtils.getScreenWidth(getActivity()));
            inputStream.close();
        } catch (Exception exception) {
            logger.error(exception.getMessage(), exception);
        }
        return bitmap;
    }

    final boolean isConnected() {
        // Reports false until a receiver has been assigned, so map loading is skipped before then.
        return connectivityReceiver != null ? connectivityReceiver.isConnected() : false;
    }

    private void showErrorAndExit(final String message) {
        // The exception is created only to log a stack trace of where the exit was triggered.
        Exception e = new Exception();

        logger.error(e.getMessage(), e);

        final Activity activity = getActivity();

        // When the fragment is detached there is no activity, and nothing is shown or finished.
        if (activity != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }

}
