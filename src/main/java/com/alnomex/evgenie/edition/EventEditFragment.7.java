/*
 * Shows one event and lets the user edit it, moving between an editing mode and a read-only
 * display built from the same views. The working copy lives in event, and originalEvent holds the
 * stored version it is compared against. saveEdits copies the text fields into event, locks the
 * views and then rebuilds the invitee list, the action menu and the header. The invitee list is
 * rebuilt from event, narrowed by the search text and by what the current user may see, and drawn
 * as one pager row per person. A GPS listener and a background task refresh the address shown once
 * a position is known.
 */
package com.alnomex.evgenie.edition;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.rey.material.widget.ProgressView;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.licence.ActionLicenceRules;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.DeviceParticipation;
import com.alnomex.evgenie.model.EnumDeviceParticipation;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.model.EvgenieDevice;
import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.model.InviteeList;
import com.alnomex.evgenie.permissions.PermissionCheckerActivity;
import com.alnomex.evgenie.utils.ConnectivityReceiver;
import com.alnomex.evgenie.utils.EvEditText;
import com.alnomex.evgenie.utils.UiHelper;
import java.util.ArrayList;
import java.util.Observer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventEditFragment extends Fragment
        implements View.OnClickListener, com.haarman.supertooltips.c.a_2,
        ConnectivityReceiver.ConnectivityListener, Observer {

    /**
     * Shared by the nested task and listener classes, which log their caught exceptions through
     * it.
     */
    static final Logger logger = LoggerFactory.getLogger(EventEditFragment.class);

    /**
     * Current invitee search text; refreshInvitees reapplies it so a reload keeps the user's
     * filter, and an empty value shows the whole visible list.
     */
    String searchText = "";

    /**
     * Set by the GPS listener and read back by it to decide whether a position may update the
     * address and location display.
     */
    private boolean gpsFixed;
    TextView locationName;
    private TextView calendarLabel;
    private TextView categoryLabel;
    TextView destinationName;

    /**
     * True while the fields are in edit mode; saveEdits clears it, and setupActionButtons reads it
     * to pick the icon, label and click action of the top action area.
     */
    boolean editable = false;
    boolean editingVisit = false;
    /**
     * Set while a new event is being built; it hides the floating action menu, lets only the
     * recurrence field look editable, and makes the action area call saveEvent instead of
     * saveEdits.
     */
    boolean creating = false;

    TextView addressText;
    EvEditText titleEdit;
    private EditText noteEdit;
    private EditText personalNoteEdit;
    private TextView personalNoteView;
    private TextView eventNoteText;
    EvEditText locationNoteEdit;
    EvEditText destinationNoteEdit;
    private ImageView colorIcon;
    private ImageView addParentLinkImage;
    private TextView repeatView;
    ArrayList<View> alarmRows;
    TextView recurrenceText;
    private TextView categoryValueText;
    ImageView actionIcon;
    private TextView actionText;
    TextView eventTypeView;
    private TextView priorityLabel;
    private ImageView alarmIcon;

    private boolean backArrowHidden;
    /**
     * When set, it replaces every other click action of the action text, whatever the editable and
     * creating flags say.
     */
    private View.OnClickListener closeClickListener;

    private String activityName;

    /**
     * Most recent position the GPS listener works with; while it is null the listener leaves
     * gpsFixed as it was.
     */
    Location lastLocation;

    private View placeContent;
    private View endRow;
    private View destinationRow;
    private View checklistRow;
    private View endRow2;
    private View endDateLayout;
    private View endTimeLayout;
    private View attachmentRow;
    ViewGroup rootView;

    EvEvent event;
    /**
     * Stored version of the event; the action area compares its event data and user data with
     * event's to see whether anything changed, and the reload callback refetches it by id.
     */
    EvEvent originalEvent;

    FloatingActionMenu actionMenu;
    private FloatingActionButton cloneButton;
    private FloatingActionButton eugenieButton;
    private FloatingActionButton fabShare;
    private FloatingActionButton contributionButton;
    private FloatingActionButton devicesButton;
    private FloatingActionButton fabMap;

    /**
     * Every entry of the event's invitees whose role is an invitee; filterInvitees builds the
     * shown subset from it without changing it.
     */
    private InviteeList inviteeList;
    private LinearLayout inviteeContainer;
    private TextView countLabel;
    private ImageView countIcon;

    private View progressContainer;

    private ProgressView progressView;
    RelativeLayout contentLayout;

    /**
     * Tracks whether GPS has a usable fix and, while it does, redraws the address and location
     * display from lastLocation on every satellite status event.
     */
    private final class GpsStatusListener implements GpsStatus.Listener {
        @Override
        public final void onGpsStatusChanged(int event) {
            switch (event) {
                // The first fix always counts as fixed, even before any location has been stored.
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    gpsFixed = true;
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // the fix is considered lost when the last location is older than 3 seconds
                    if (lastLocation != null) {
                        // With lastFixTime 2500 ms behind the elapsed-realtime clock the fix
                        // holds, and at 3200 ms it is dropped; elapsedRealtime keeps counting
                        // through deep sleep and ignores wall-clock changes.
                        gpsFixed = (SystemClock.elapsedRealtime() - lastFixTime < 3000);
                    }

                    // Both conditions are needed because gpsFixed can still be true from the
                    // first-fix event while lastLocation is null.
                    if (gpsFixed && lastLocation != null) {
                        hideCoordinatesAlertIfNoGps();
                        refreshAddress(lastLocation);
                        refreshLocationDisplay();
                    }

                    break;
            }
        }
    }

    /**
     * Untyped AsyncTask whose useful step is onPostExecute, which Android runs on the main thread,
     * so the address views can be touched there.
     */
    private final class LocationUpdateTask extends AsyncTask {

        private LocationUpdateTask() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            return null;
        }

        @Override
        protected final void onPostExecute(Object object) {
            try {
                // The map must be available and the event must have both coordinates; the two
                // getters return boxed values, so a null latitude or longitude ends the check here
                // rather than failing later.
                if (isMapAvailable()
                    && event != null
                    && event.getLocation() != null
                    && event.getLocation().getLatitude() != null
                    && event.getLocation().getLongitude() != null) {
                    refreshAddressAt(event.getLocation().getLatitude(), event.getLocation().getLongitude());
                }
            } catch (Exception e) {
                EventEditFragment.logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Ends edit mode: it writes the title, note and personal note into event, makes every field
     * read-only and rebuilds the dependent views. Afterward event holds the edits, but nothing is
     * compared with originalEvent or stored here; the action area's click handler decides that.
     */
    final void saveEdits() {
        event.setTitle(titleEdit.getText().toString());
        event.setNote(noteEdit.getText().toString());
        event.setPersonalNote(personalNoteEdit.getText().toString());
        titleEdit.setEditable(false);
        // 8 is View.GONE, so the colour, parent-link and alarm icons no longer take space in the
        // read-only layout.
        colorIcon.setVisibility(8);
        addParentLinkImage.setVisibility(8);
        alarmIcon.setVisibility(8);
        locationNoteEdit.setEditable(false);
        if (event.getLocation() != null) {
            event.getLocation().setNote(locationNoteEdit.getText().toString());
        }
        destinationRow.setVisibility(8);
        destinationNoteEdit.setEditable(false);
        // A missing destination is created before its note is copied, so an event without a
        // destination leaves here with an empty one holding the destination note text.
        if (event.getDestination() == null) {
            event.setDestination(EvgenieUserLocation.create());
        }
        event.getDestination().setNote(destinationNoteEdit.getText().toString());
        setAlarmsEditable(false);
        // Each alarm row's duration field gets a listener that opens the alarm duration picker;
        // rows that are null are skipped.
        if (alarmRows != null) {
            for (int i = 0; i < alarmRows.size(); i++) {
                if (alarmRows.get(i) != null) {
                    alarmRows.get(i)
                        .findViewById(R.id.edit_visit_detail__time_layout__content_alarm_duration)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                showAlarmDurationPicker();
                            }
                        });
                }
            }
        }
        // The note editors are swapped for plain text views with the same text (0 is
        // View.VISIBLE), so the read-only screen shows the values just saved.
        eventNoteText.setText(noteEdit.getText().toString());
        eventNoteText.setVisibility(0);
        noteEdit.setVisibility(8);
        personalNoteView.setText(personalNoteEdit.getText().toString());
        personalNoteView.setVisibility(0);
        personalNoteEdit.setVisibility(8);
        applyEditableBackgrounds(false);
        // Must be cleared before setupActionButtons so the action area gets the edit icon and the
        // non-editing click action.
        editable = false;
        refreshInvitees();
        setupActionButtons();
        refreshEventViews();
        lockInstantFields();
        refreshInvitees();
        refreshHeader();
        // The menu is shown again after editing unless the event is read-only, mirroring what
        // setupActionButtons does outside creation.
        if (actionMenu != null && !isReadOnly()) {
            actionMenu.setVisibility(0);
        }
    }

    /**
     * First fill of the invitee list, drawn with no search text.
     */
    private void initInvitees() {
        inviteeList = new InviteeList();
        loadInvitees();
        filterInvitees("");
    }

    final void refreshInvitees() {
        loadInvitees();
        filterInvitees(searchText);
    }

    /**
     * Rebuilds inviteeList from event's invitees, keeping entries whose role exists and is an
     * invitee. If an exception is thrown it is logged and the list keeps only the entries added
     * before the failure.
     */
    private void loadInvitees() {
        try {
            inviteeList = new InviteeList();
            for (AddressBookPersonEntry invitee : event.getInvitees()) {
                if (invitee.getParticipantRole() != null && invitee.getParticipantRole().isInvitee()) {
                    inviteeList.add(invitee);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Builds the list to display, updates the count label and icon, then redraws one pager row per
     * entry. Matching is a case-insensitive substring test on name or nickname, so "jo" keeps a
     * name "John" or a nickname "Jojo". A user who may not see the list only ever gets their own
     * attendee entry, whatever the filter.
     */
    private void filterInvitees(String searchFilter) {
        InviteeList availableInvitees = new InviteeList();
        boolean canSeeInviteeList = canSeeInviteeList();

        if (searchFilter != null && searchFilter.length() > 0) {
            if (canSeeInviteeList) {
                for (int i = 0; i < inviteeList.size(); i++) {
                    // Because && binds tighter than ||, each side tests its own null before
                    // matching, so an entry with no name can still match on its nickname.
                    if (inviteeList.get(i).getName() != null
                            && inviteeList.get(i).getName().toLowerCase().contains(searchFilter.toLowerCase())
                            || inviteeList.get(i).getNickname() != null
                            && inviteeList.get(i).getNickname().toLowerCase().contains(searchFilter.toLowerCase())) {
                        availableInvitees.add(inviteeList.get(i));
                    }
                }
            } else {
                AddressBookPersonEntry attendee = event.getInvitees().findAttendee(AccountFacade.getCurrentUserId());
                if (attendee != null) {
                    availableInvitees.add(attendee);
                }
            }
        } else {
            if (canSeeInviteeList) {
                // The full list is cloned so the rows come from a separate list object rather than
                // from inviteeList itself.
                availableInvitees = (InviteeList) inviteeList.clone();
            } else {
                AddressBookPersonEntry attendee = event.getInvitees().findAttendee(AccountFacade.getCurrentUserId());
                if (attendee != null) {
                    availableInvitees.add(attendee);
                }
            }
        }

        // The count label may not exist yet; when it does, 0 gives the grey outline icon, 1 the
        // singular text, and 3 gives the plural text formatted with 3.
        if (countLabel != null) {
            String txt;
            if (availableInvitees.size() == 0) {
                txt = k().getString(R.string.invitees_count_0);
                countIcon.setImageResource(R.drawable.ic_people_outline_grey_500_24dp);
            } else if (availableInvitees.size() == 1) {
                txt = k().getString(R.string.invitees_count_1);
                countIcon.setImageResource(R.drawable.ic_people_blue_500_24dp);
            } else {
                txt = k().getString(R.string.invitees_count_more, availableInvitees.size());
                countIcon.setImageResource(R.drawable.ic_people_blue_500_24dp);
            }
            countLabel.setText(txt);
        }

        // Old rows are removed first, so repeated refreshes never stack duplicate rows; the parent
        // is asked to lay out again because the container's height changes.
        inviteeContainer.removeAllViews();
        for (int i = 0; i < availableInvitees.size(); i++) {
            AddressBookPersonEntry invitee = availableInvitees.get(i);
            View row = j().getLayoutInflater().inflate(R.layout.edit_visit_participant_row_item_full, null);
            ViewPager pager = (ViewPager) row.findViewById(R.id.viewPager);
            pager.a(new ParticipantRowPagerAdapter(this, pager, invitee));
            inviteeContainer.addView(row);
        }
        inviteeContainer.getParent().requestLayout();
    }

    /**
     * True only when the current user is an attendee of the event and either holds an admin role
     * or has been granted sight of the invitee list; a user who is not an attendee always gets
     * false.
     */
    private boolean canSeeInviteeList() {
        AddressBookPersonEntry attendee = event.getInvitees().findAttendee(AccountFacade.getCurrentUserId());
        if (attendee != null) {
            return attendee.getParticipantRole() != null && attendee.getParticipantRole().isAdmin() || attendee.getCanSeeInviteeList();
        }
        return false;
    }

    /**
     * isChanged true replaces the matching entry in the event's invitees, false removes it; either
     * way the list is redrawn with the current search text.
     */
    public final void updateInvitee(AddressBookPersonEntry addressBookPerson, boolean isChanged) {
        if (isChanged) {
            event.getInvitees().replace(addressBookPerson);
        } else {
            event.getInvitees().remove(addressBookPerson);
        }
        refreshInvitees();
    }

    /**
     * Writes the device participation summary into categoryLabel and makes the label open the
     * participation dialog. A null list means every device takes part. Otherwise only devices that
     * DeviceManager knows and that are marked YES are listed, by nickname or, when the nickname is
     * null or empty, by the short device label.
     */
    private void refreshDevicesText() {
        String txt;
        int i;
        if (event == null || event.getUserData().getDevicesParticipationList() == null) {
            txt = k().getString(R.string.all_devices_participate);
        } else {
            i = 0;
            String lst = "";
            for (DeviceParticipation deviceParticipation : event.getUserData().getDevicesParticipationList()) {
                EvgenieDevice device = DeviceManager.getDevice(deviceParticipation.getDeviceUuid());
                if (device != null && deviceParticipation.getDeviceParticipation() == EnumDeviceParticipation.YES) {
                    String deviceLabel = device.getNickName();
                    if (deviceLabel == null || "".equals(deviceLabel)) {
                        deviceLabel = device.getDeviceInfo().composeShortLabel();
                    }
                    lst = (lst + deviceLabel) + ", ";
                    i++;
                }
            }
            // Strips the separator left after the last name, so "Phone, Tablet, " becomes "Phone,
            // Tablet".
            if (lst.endsWith(", ")) {
                lst = lst.substring(0, lst.length() - 2);
            }
            // When no device is listed, the no-device text is used instead of an empty list, so a
            // list whose devices are all unknown or marked other than YES reads as none
            // participating.
            txt = i > 0 ? k().getString(R.string.device_participating_list, lst) : k().getString(R.string.no_device_participating);
        }
        categoryLabel.setText(txt);
        categoryLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                showDeviceParticipationDialog();
            }
        });
    }

    /**
     * Returns null when the event has no invitation, as well as whatever response the invitation
     * holds.
     */
    final EnumInvitationResponse getMyResponse() {
        EventInvitation invitation = EventInvitations.findInvitation(event);
        return invitation != null ? invitation.getInvitationResponse() : null;
    }

    // Editable fields get a spinner-like background, read-only ones a transparent one
    private void applyEditableBackgrounds(boolean set) {
        if (set) {
            addressText.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            destinationName.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            locationName.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            checklistRow.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            endRow2.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            endDateLayout.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            endTimeLayout.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            attachmentRow.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            if (alarmRows != null) {
                for (int i = 0; i < alarmRows.size(); i++) {
                    if (alarmRows.get(i) != null) {
                        alarmRows.get(i)
                            .findViewById(R.id.edit_visit_detail__time_layout__content_alarm_duration)
                            .setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
                    }
                }
            }
            // The recurrence field only looks editable while a new event is being created, but the
            // read-only branch below always resets it.
            if (creating) {
                recurrenceText
                    .setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            }
            calendarLabel.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            repeatView.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            categoryValueText.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            priorityLabel.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            eventTypeView.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            categoryLabel.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
        } else {
            addressText.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            destinationName.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            locationName.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            checklistRow.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            endRow2.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            endDateLayout.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            endTimeLayout.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            attachmentRow.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            if (alarmRows != null) {
                for (int i = 0; i < alarmRows.size(); i++) {
                    if (alarmRows.get(i) != null) {
                        alarmRows.get(i)
                            .findViewById(R.id.edit_visit_detail__time_layout__content_alarm_duration)
                            .setBackgroundResource(android.R.drawable.screen_background_light_transparent);
                    }
                }
            }
            recurrenceText.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            calendarLabel.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            repeatView.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            categoryValueText.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            priorityLabel.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            eventTypeView.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            // Unlike the other fields, the category label keeps a pressable selector in read-only
            // mode, since refreshDevicesText leaves it clickable to open the device dialog.
            categoryLabel
                .setBackgroundResource(R.drawable.view_click_background_selector_gray);
        }
    }

    /**
     * Shows or hides the floating action menu, wires its buttons and sets the icon, label and
     * click action of the top action area from the editable, creating and closeClickListener
     * state.
     */
    private void setupActionButtons() {
        if (creating || isReadOnly()) {
            actionMenu.setVisibility(8);
        } else {
            rootView.clearFocus();
            actionMenu.setVisibility(0);

            // Buttons are looked up and wired only on the first call that reaches here; later
            // calls keep the listeners and enabled states set then, even if the archived flag has
            // since changed.
            if (cloneButton == null) {
                cloneButton = (FloatingActionButton) rootView.findViewById(R.id.fabClone);
                eugenieButton = (FloatingActionButton) rootView.findViewById(R.id.fabEugenie);
                fabShare = (FloatingActionButton) rootView.findViewById(R.id.fabSaveModel);
                contributionButton = (FloatingActionButton) rootView.findViewById(R.id.fabContribution);
                devicesButton = (FloatingActionButton) rootView.findViewById(R.id.fabDevices);
                fabMap = (FloatingActionButton) rootView.findViewById(R.id.fabLifecycle);

                // Each button is wired only when the licence rules allow its action id and is
                // disabled otherwise; the save-model button checks the same template action id as
                // the eugenie button.
                if (ActionLicenceRules.isActionAllowed(EvgenieApplication.getAppContext().getResources().getString(R.string.action_id__clone_event))) {
                    cloneButton.setOnClickListener(new CloneEventClickListener(this));
                } else {
                    cloneButton.setEnabled(false);
                }

                if (ActionLicenceRules.isActionAllowed(
                        EvgenieApplication.getAppContext().getResources()
                                .getString(R.string.action_id__event_template_management__save_as_a_template))) {
                    eugenieButton.setOnClickListener(new EugenieClickListener(this));
                } else {
                    eugenieButton.setEnabled(false);
                }

                if (ActionLicenceRules.isActionAllowed(EvgenieApplication.getAppContext().getResources()
                        .getString(R.string.action_id__event_template_management__save_as_a_template))) {
                    fabShare.setOnClickListener(new SaveModelClickListener(this));
                } else {
                    fabShare.setEnabled(false);
                }

                if (ActionLicenceRules.isActionAllowed(EvgenieApplication.getAppContext().getResources()
                        .getString(R.string.action_id_event_more_admin_options_contributions))) {
                    contributionButton.setOnClickListener(new ContributionClickListener(this));
                } else {
                    contributionButton.setEnabled(false);
                }

                // Device participation and lifecycle also require the event not to be archived,
                // and lifecycle further needs admin data on the event.
                if (ActionLicenceRules.isActionAllowed(EvgenieApplication.getAppContext().getResources()
                        .getString(R.string.action_id_event_more_admin_options_save_dev_part))
                        && !event.isArchived()) {
                    devicesButton.setOnClickListener(new DevicesClickListener(this));
                } else {
                    devicesButton.setEnabled(false);
                }

                if (ActionLicenceRules.isActionAllowed(EvgenieApplication.getAppContext().getResources()
                        .getString(R.string.action_id_event_more_admin_options_life_cycle))
                        && !event.isArchived()) {
                    if (event != null && event.getEventAdminData() != null) {
                        fabMap.setOnClickListener(new LifecycleClickListener(this));
                    } else {
                        fabMap.setEnabled(false);
                    }
                } else {
                    fabMap.setEnabled(false);
                }
            }
        }

        // In edit mode the action area shows a check icon with the cancel text and no back arrow;
        // otherwise it shows the edit icon with either nothing or the activity name beside a back
        // arrow.
        if (editable) {
            actionIcon.setImageResource(R.drawable.ic_check_white_36dp);
            actionText.setText(k().getString(R.string.edit_visit__cancel));
            actionText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            actionIcon.setImageResource(R.drawable.ic_edit_white_36dp);
            if (backArrowHidden) {
                actionText.setText("");
                actionText.setCompoundDrawables(null, null, null, null);
            } else {
                actionText.setText(activityName);
                actionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_back_white_18dp, 0, 0, 0);
            }
        }

        // A close listener set from outside wins over both built-in actions; the keyboard is
        // hidden right away here rather than on click.
        if (closeClickListener != null) {
            UiHelper.hideKeyboard(j(), rootView);
            actionText.setOnClickListener(closeClickListener);
        } else if (editable) {
            actionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    UiHelper.hideKeyboard(j(), rootView);
                    // In editing mode a new event goes straight to saveEvent. An existing one is
                    // first closed out by saveEdits, then its event and user data are compared
                    // with originalEvent's: unchanged data calls saveEvent only when editingVisit
                    // is set, changed data is passed to sync with the current title.
                    if (creating) {
                        EventEditFragment.this.saveEvent();
                    } else {
                        saveEdits();
                        if (event.getEventData().equals(originalEvent.getEventData()) &&
                                event.getUserData().equals(originalEvent.getUserData())) {
                            if (editingVisit) {
                                saveEvent();
                            }
                        } else {
                            sync(titleEdit.getText().toString());
                        }
                    }
                }
            });
        } else {
            actionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    UiHelper.hideKeyboard(j(), rootView);
                    saveEvent();
                }
            });
        }
    }

    /**
     * Both views are checked because they may not be bound yet; calling this before the views
     * exist does nothing.
     */
    private void hideProgress() {
        if (progressView != null && progressContainer != null) {
            progressContainer.setVisibility(8);
            progressView.stop();
        }
    }

    final void showProgress() {
        if (progressView != null && progressContainer != null) {
            progressContainer.setVisibility(0);
            progressView.start();
        }
    }

    /**
     * Events whose nature is "Instant" lose their place, address, end and destination controls,
     * and saveEdits calls this after every save so they stay locked.
     */
    private void lockInstantFields() {
        if (event.getNature().equals("Instant")) {
            placeContent.setClickable(false);
            addressText.setEnabled(false);
            endRow.setClickable(false);
            destinationName.setEnabled(false);
        }
    }

    /**
     * The returned callback refetches originalEvent from DataAccess by its id, hides the progress
     * view and, only when reload is true, calls saveEvent again so the screen works against the
     * refreshed copy.
     */
    private Refreshable createReloadCallback(final boolean reload) {
        return new Refreshable() {
            @Override
            public final void refresh() {
                originalEvent = DataAccess.getInstance().getEvent(originalEvent.getId());
                hideProgress();
                if (reload) {
                    EventEditFragment.this.saveEvent();
                }
            }
        };
    }

    /**
     * The host activity must be a PermissionCheckerActivity or the cast fails. Only a granted
     * permission continues to onLocationPermissionGranted; denied and blocked results are silently
     * ignored.
     */
    final void requestLocationPermission() {
        ((PermissionCheckerActivity) j()).checkPermission("android.permission.ACCESS_FINE_LOCATION", new PermissionCheckerActivity.PermissionCallback() {
            @Override
            public final void onPermissionDenied() {
            }

            @Override
            public final void onPermissionGranted() {
                onLocationPermissionGranted();
            }

            @Override
            public final void onPermissionBlocked() {
            }
        });
    }

    /**
     * Reports whether the GPS provider is switched on in the system settings, which says nothing
     * about whether a fix exists; that is what gpsFixed tracks.
     */
    final boolean isGpsEnabled() {
        return ((LocationManager) j().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
