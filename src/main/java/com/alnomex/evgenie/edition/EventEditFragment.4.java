/*
 * Shows an event and switches it into edit mode. An untouched originalEvent and a working copy in
 * event are built or loaded, the views are filled from the working copy, and the controls are then
 * unlocked. The DatabaseManager singleton is observed from a(Bundle) until w(). A change to the
 * same event id either reloads the screen or, while the fragment is paused, only sets a flag. GPS
 * listeners keep the last known location until a recent fix is confirmed, then apply it and remove
 * themselves. Saved state carries the working event and whether the conflict dialog was open.
 */
package com.alnomex.evgenie.edition;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.github.clans.fab.FloatingActionMenu;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.licence.gate.LicenceGatedClickListener;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EnumReminderBaseline;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvEventReminder;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.model.ModelFactory;
import com.alnomex.evgenie.observerevent.EventDataExternalChangeEvent;
import com.alnomex.evgenie.utils.ConnectivityReceiver;
import com.alnomex.evgenie.utils.EvEditText;
import com.alnomex.evgenie.utils.GeneralUtils;
import com.alnomex.evgenie.utils.UiHelper;
import com.alnomex.evgenie.utils.avatar.AvatarLoader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own click listener, tooltip callback, connectivity listener and database Observer,
 * so callbacks from all of these arrive on this one instance and share its fields.
 */
public class EventEditFragment extends Fragment implements View.OnClickListener, com.haarman.supertooltips.c.a_2, ConnectivityReceiver.ConnectivityListener, Observer {

    /**
     * Almost every method catches Exception and logs it here instead of rethrowing, so a failure
     * leaves the screen partly updated rather than crashing it.
     */
    static final Logger logger = LoggerFactory.getLogger(EventEditFragment.class);
    TextView addressText;
    EvEditText titleEdit;
    TextView locationName;
    TextView destinationName;
    EvEditText locationNoteEdit;
    EvEditText destinationNoteEdit;
    private TextView startDateText;
    private TextView endDateText;
    private TextView durationText;
    private TextView startTimeText;
    private TextView endTimeText;
    TextView recurrenceText;
    private TextView eventNoteText;
    private TextView personalNoteView;
    private ImageView colorIcon;
    private LinearLayout moderatorContainer;
    private LinearLayout coOwnersLayout;
    ImageView avatarView;
    /**
     * Becomes true only in setupEditable, after the views are switched to edit mode. refreshVisit
     * reads it to choose between the conflict dialog and a silent reload.
     */
    boolean editable = false;
    /**
     * Set on every path of createOrLoadEvent, including when a cached event is reused.
     */
    boolean creating = false;
    uk.co.senab.photoview.d photoAttacher;
    /**
     * Last position the GPS listener can apply once a fix counts as valid. While it is null, no
     * location is ever applied.
     */
    Location lastLocation;
    /**
     * w() calls stopLocationUpdates only when this is true.
     */
    boolean gpsListening;
    private EditText noteEdit;
    private EditText personalNoteEdit;
    private ImageView addParentLinkImage;
    private View destinationRow;
    private ImageView alarmIcon;
    private View checklistRow;
    private View endRow2;
    private View endDateLayout;
    private View endTimeLayout;
    private LocationListener locationListener;
    private GpsStatusListener gpsFixListener;
    /**
     * Written only by GpsStatusListener: event code 3 sets it, and event code 4 recomputes it from
     * the age of the last fix.
     */
    private boolean gpsFixed;
    /**
     * Each non-null row gets its own click listener in setupEditable, and that listener looks the
     * row up again by index when clicked.
     */
    ArrayList<View> alarmRows;
    private Bitmap photoBitmap;
    /**
     * While true, update() only records the change in dateChanged instead of refreshing the views.
     */
    private boolean paused;
    /**
     * Saved in d(Bundle) and read back in a(Bundle) under the same extra key, so both methods must
     * keep the key string in sync.
     */
    private boolean conflictDialogOpened = false;
    /**
     * Marks an external change that arrived while the fragment was paused, so the view can be
     * refreshed later.
     */
    private boolean dateChanged;
    /**
     * When true, createOrLoadEvent keeps the existing working event instead of replacing it with a
     * fresh clone of originalEvent.
     */
    private boolean isRestored;
    private Snackbar responseSnackbar;
    ViewGroup rootView;
    FloatingActionMenu actionMenu;
    /**
     * Working copy that the views display and edit. originalEvent stays as it was loaded or
     * created.
     */
    EvEvent event;
    EvEvent originalEvent;
    /**
     * Start date handed to the factories. createOrLoadEvent overwrites it when the intent carries
     * a positive start time.
     */
    private Date defaultDate;
    com.haarman.supertooltips.c confidentialityTooltip;

    View alarmRow;
    EventDetailLockableScrollView scrollView;
    /**
     * Created lazily the first time an Instant event needs a deferred call, then reused.
     */
    private Handler handler;
    RelativeLayout contentLayout;
    private View contactRow;
    private View ownerLayout;
    private View creatorLayout;
    private View organizerLayout;

    /**
     * Shows a response prompt only for an event that already has an id and whose invitation still
     * has no response. Any failure is logged and no prompt appears.
     */
    private void showResponseMissingSnackbar() {
        try {
            if (responseSnackbar != null && responseSnackbar.d()) {
                responseSnackbar.c();
            }

            // An event without an id has no invitation to look up, so nothing is shown for it.
            if (event.getId() != null) {
                EventInvitation eventInvitation = EventInvitations.getEventInvitation(event);
                // The constant is on the left of equals, so an invitation with a null response
                // simply doesn't match instead of throwing.
                if (eventInvitation != null && EnumInvitationResponse.NO_RESPONSE.equals(eventInvitation.getInvitationResponse())) {
                    // -2: shown until dismissed
                    responseSnackbar = Snackbar.a(rootView.findViewById(R.id.coordinatorLayout),
                            Html.fromHtml("<font color=\"#ffffff\">" + k().getString
                                    (R.string.response_missing) + "</font>"), -2)
                            .a(R.string.choose_response, new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    EventEditFragment.this.chooseResponse();
                                }
                            });

                    responseSnackbar.b();
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public final void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        DatabaseManager db = DatabaseManager.getInstance();
        db.addObserver(this);

        if (savedInstanceState != null) {
            conflictDialogOpened = savedInstanceState
                    .getBoolean("com.alnomex.evgenie.EXTRA_CONFLICT_DIALOG_OPENED", false);
        }
    }

    @Override
    public final void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }

    @Override
    public final void d(Bundle outState) {
        super.d(outState);
        try {
            if (event != null) {
                event.clearCache();
                outState.putSerializable("com.alnomex.evgenie.EXTRA_VISIT", event);
            }

            outState.putBoolean("com.alnomex.evgenie.EXTRA_CONFLICT_DIALOG_OPENED",
                    conflictDialogOpened);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public final void w() {
        try {
            DatabaseManager.getInstance().deleteObserver(this);

            if (photoBitmap != null) {
                photoBitmap.recycle();
            }
            if (gpsListening) {
                stopLocationUpdates();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            super.w();
        }
    }

    /**
     * Each listener is removed and then nulled, so a repeated call skips whatever is already gone.
     */
    private void stopLocationUpdates() {
        try {
            LocationManager lm = (LocationManager) j().getSystemService(Context.LOCATION_SERVICE);
            if (locationListener != null) {
                lm.removeUpdates(locationListener);
                locationListener = null;
            }
            if (gpsFixListener != null) {
                lm.removeGpsStatusListener(gpsFixListener);
                gpsFixListener = null;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        try {
            if (data instanceof EventDataExternalChangeEvent) {
                if (((EventDataExternalChangeEvent) data).getEventId().equals(event.getId())) {
                    try {
                        // A visible screen refreshes at once. A paused one only sets dateChanged,
                        // so no view work happens while it is hidden.
                        if (!paused) {
                            // The detail is visible, refresh the view
                            refreshVisit();
                        } else {
                            // The detail is not visible, remember to refresh it later
                            dateChanged = true;
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * In edit mode the user's unsaved changes are kept and a conflict dialog is shown instead.
     * Otherwise both originalEvent and the working event are reloaded by id.
     */
    private void refreshVisit() {
        try {
            if (editable) {
                showConflictDialog(true);
            } else {
                originalEvent = EventController2.findEvent(event.getId());

                // An event that no longer exists cannot be shown, so the screen reports the error
                // and exits.
                if (originalEvent == null) {
                    showErrorAndExit(k().getString(R.string.toast_visit_not_found));
                } else {
                    event = EventController2.findEvent(originalEvent.getId());
                    // The refresh goes through runOnUiThread, so views are touched on the UI
                    // thread no matter which thread delivered the change.
                    j().runOnUiThread(new RefreshRunnable(this));
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Reads the EXTRA_IS_MODEL flag from the host intent. An absent extra means false.
     */
    final boolean isModelMode() {
        return j().getIntent().getBooleanExtra("com.alnomex.evgenie.EXTRA_IS_MODEL", false);
    }

    /**
     * Picks the source of originalEvent in this order: model mode, then a cached event, then the
     * intent, then defaults from defaultDate alone. It then fills the views and switches them to
     * edit mode, in that order.
     */
    private void createOrLoadEvent(Intent intent, int mode, int dt, EvEvent cachedEvent) {
        creating = true;
        if (isModelMode()) {
            // In model mode the intent's start time is passed along as it is, while a missing
            // intent passes -1 and true instead.
            if (intent != null) {
                this.originalEvent = ModelFactory.createNewModelDetail(mode, defaultDate, false,
                        intent.getLongExtra("com.alnomex.evgenie.EXTRA_START_DATE", -1));
            } else {
                this.originalEvent = ModelFactory.createNewModelDetail(mode, defaultDate, true, -1);
            }
        } else if (cachedEvent != null) {
            originalEvent = cachedEvent;
        } else if (intent != null) {
            long eventStartDate = intent.getLongExtra(
                    "com.alnomex.evgenie.EXTRA_START_DATE", -1);
            // The extra defaults to -1, so a missing or non-positive start time keeps the current
            // defaultDate.
            if (eventStartDate > 0) {
                // Drop the seconds and milliseconds
                eventStartDate = eventStartDate / 60000 * 60000;
                defaultDate = new Date(eventStartDate);
            }
            this.originalEvent = EvEventFactory.createNewEvent(mode, defaultDate, dt);
        } else {
            originalEvent = EvEventFactory.createNewEvent(mode, defaultDate, dt);
        }

        // After a restore the working event from saved state is kept. Otherwise the working copy
        // starts as a clone of originalEvent.
        if (!isRestored) {
            event = originalEvent.clone();
        }
        populateViews();

        setupEditable();

        // Instant events get extra handling, posted through the handler so it runs in a later pass
        // of the message loop rather than inside this call.
        if ("Instant".equals(event.getNature())) {
            if (handler == null) {
                handler = new Handler();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleInstantEvent();
                }
            });
        }
    }

    /**
     * The photo helper is set up on avatarView first, then every text field is filled from the
     * working event inside one runnable run on the UI thread.
     */
    final void populateViews() {
        photoAttacher = new uk.co.senab.photoview.d(avatarView);
        photoAttacher.a(ImageView.ScaleType.CENTER_CROP);
        photoAttacher.k();
        photoAttacher.j();
        photoAttacher.i();
        photoAttacher.n();

        j().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                loadMapAsync();

                refreshBasicFields();

                titleEdit.setText(event.getTitle());

                // A parent id whose parent event cannot be found is cleared on the working event,
                // so a dangling link is not kept.
                if (event.getParentEventId() != null) {
                    EvEvent parent = EventController.getInstance().getParentEvent(event);
                    if (parent != null) {
                        addressText.setText(parent.getTitle());
                    } else {
                        event.setParentEventId(null);
                    }
                }

                locationName.setText(event.getEventData().buildLocationTaggedName());

                // A missing location or a missing note both leave the location note field empty.
                if (event.getLocation() != null
                        && event.getLocation().getNote() != null) {
                    locationNoteEdit.setText(event.getLocation().getNote());
                } else {
                    locationNoteEdit.setText("");
                }

                // Without a destination the name is blanked, and the destination note field keeps
                // whatever text it already had.
                if (event.getDestination() != null) {
                    destinationName.setText(event.getEventData().buildDestinationTaggedName());

                    if (event.getDestination().getNote() != null) {
                        destinationNoteEdit.setText(event.getDestination().getNote());
                    } else {
                        destinationNoteEdit.setText("");
                    }
                } else {
                    destinationName.setText("");
                }

                startDateText.setText(UiHelper.capitalizeAt(DateFormats.formatLongDate(event.getStart()), -1));
                endDateText.setText(UiHelper.capitalizeAt(DateFormats.formatLongDate(event.getEnd()), -1));
                durationText.setText(GeneralUtils.formatShortDuration(event.getDurationInMinutes()));

                startTimeText.setText(k().getString(R.string.edit_visit__detail_activity_time_at)
                        + " " + DateFormats.formatTime(event.getStart()));
                endTimeText.setText(k().getString(R.string.edit_visit__detail_activity_time_at) + " "
                        + DateFormats.formatTime(event.getEnd()));

                // A null or empty recurrence string is shown as the single-visit label.
                if (event.getRecurrence() != null
                        && event.getRecurrence().length() > 0) {
                    recurrenceText.setText(EventController.getInstance().getRecurrence2(event).toString());
                } else {
                    recurrenceText.setText(k().getString(R.string.edit_visit__recurrence_single_visit));
                }

                refreshRecurrence();

                eventNoteText.setText(event.getNote());

                noteEdit.setText(event.getNote());

                // With the rich-text licence action allowed the note field takes focus normally.
                // Otherwise it cannot take focus, and taps go to a gated listener whose
                // allowed-click action does nothing.
                if (com.alnomex.evgenie.licence.ActionLicenceRules.isAllowed(EvgenieApplication.getAppContext()
                        .getResources().getString(R.string.action_id__event_note__rich_text_format))) {
                    noteEdit.setFocusable(true);
                } else {
                    noteEdit.setFocusable(false);
                    noteEdit.setClickable(true);
                    noteEdit.setOnClickListener(new LicenceGatedClickListener(rootView,
                            EvgenieApplication.getAppContext().getResources().getString
                                    (R.string.action_id__event_note__rich_text_format)) {

                        @Override
                        protected void onAllowedClick(View v) {
                            // NOP
                        }
                    });
                }

                personalNoteView.setText(event.getPersonalNote());
                personalNoteEdit.setText(event.getPersonalNote());

                initInvitees();
                initInvitees();

                refreshLocationFields();

                setInvitationResponse(getMyResponse());

                refreshDevicesText();

                refreshNoteFields();

                populateInvitees();
            }
        });
    }

    /**
     * Archived events only get a toast and return from inside the try, which also skips the two
     * trailing refresh calls. Every other path, including one that ends in a logged exception,
     * reaches those calls.
     */
    final void setupEditable() {
        try {
            if (event.isArchived()) {
                showArchivedToast();
                return;
            } else {
                refreshInvitees();

                titleEdit.setEditable(true);
                colorIcon.setVisibility(View.VISIBLE);

                addParentLinkImage.setVisibility(View.VISIBLE);

                locationNoteEdit.setEditable(true);

                alarmIcon.setVisibility(View.VISIBLE);

                destinationNoteEdit.setEditable(true);
                destinationRow.setVisibility(View.VISIBLE);
                setTravelVisible(false);

                // index is a final copy of i for each row, so every listener opens the alarm
                // duration dialog for its own row. Null rows get no listener.
                if (alarmRows != null) {
                    for (int i = 0; i < alarmRows.size(); i++) {
                        if (alarmRows.get(i) != null) {
                            final int index = i;
                            alarmRows.get(i).findViewById(R.id.edit_visit_detail__time_layout__content_alarm_duration).setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                clearFocus(rootView);
                                                openAlarmDurationDialog(alarmRows.get(index));
                                            } catch (Exception e) {
                                                logger.error(e.getMessage(), e);
                                            }
                                        }
                                    });
                        }
                    }
                }

                eventNoteText.setVisibility(View.GONE);
                noteEdit.setVisibility(View.VISIBLE);

                personalNoteView.setVisibility(View.GONE);

                personalNoteEdit.setVisibility(View.VISIBLE);

                applyEditBackgrounds(true);

                // Set after the views are switched and before setupActionButtons and
                // updateAvailabilityViews, so those later steps already see edit mode.
                editable = true;

                setupActionButtons();

                updateAvailabilityViews();

                // For an Instant event the checklist, end date and time, and alarm duration
                // controls stop responding. The start fields are disabled and the alarm duration
                // text is cleared.
                if (event.getNature().equals("Instant") && editable) {
                    View alarmDurationLayout = alarmRow
                            .findViewById(R.id.edit_visit_detail__time_layout__content_alarm_duration);
                    TextView alarmDurationText = (TextView) alarmDurationLayout
                            .findViewById(R.id.edit_visit_detail__alarm_duration);

                    checklistRow.setClickable(false);

                    endRow2.setClickable(false);

                    endDateLayout.setClickable(false);
                    endTimeLayout.setClickable(false);

                    alarmDurationLayout.setClickable(false);

                    startDateText.setEnabled(false);
                    startTimeText.setEnabled(false);

                    alarmDurationText.setEnabled(false);
                    alarmDurationText.setText("");
                }

                lockInstantFields();

                if (actionMenu != null) {
                    actionMenu.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        refreshInvitees();
        updateAlarmRows();
    }

    final void showArchivedToast() {
        Toast.makeText(j(), R.string.cant_edit_event_is_archived, Toast.LENGTH_LONG).show();
    }

    /**
     * Chooses the text and icon from the baseline and the trigger sign. An ABSOLUTE trigger is
     * read as minutes and turned into a date. Otherwise 0 means on time, a negative trigger means
     * before and a positive one means after.
     */
    private void setReminderText(TextView tv, EvEventReminder reminder) {
        int trig = reminder.getTrigger();
        String reminderText;
        Drawable d;

        if (EnumReminderBaseline.ABSOLUTE.equals(reminder.getBaseline())) {
            // Multiplying by 60000L makes the product a long. For example, 28,333,333 minutes
            // gives 1,699,999,980,000 ms, which would overflow an int multiplication.
            reminderText = DateFormats.formatMediumDate(new Date(trig * 60000L), true);
            d = i().getResources().getDrawable(R.drawable.ic_today_grey_500_18dp);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicWidth());
            tv.setCompoundDrawables(d, null, null, null);

        } else if (trig == 0) {
            reminderText = k().getString(R.string.reminder_on_time);
            d = i().getResources().getDrawable(R.drawable.ic_alarm_grey_500_18dp);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicWidth());
            tv.setCompoundDrawables(d, null, null, null);

        } else if (trig < 0) {
            // The signed trigger is passed to the formatter as it is, so a trigger of -30 formats
            // 30 minutes with its sign for the "before" text.
            String durationText = GeneralUtils.formatDurationWithMinutes(trig, true);
            reminderText = k().getString(R.string.reminder_duration_before,
                    durationText);
            d = i().getResources().getDrawable(R.drawable.ic_restore_grey_500_18dp);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicWidth());
            tv.setCompoundDrawables(d, null, null, null);

        } else {
            String durationText = GeneralUtils.formatDurationWithMinutes(trig, true);
            reminderText = k().getString(R.string.reminder_duration_after,
                    durationText);
            d = i().getResources().getDrawable(R.drawable.ic_update_grey_500_18dp);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicWidth());
            tv.setCompoundDrawables(d, null, null, null);
        }

        tv.setText(reminderText);
    }

    /**
     * A Travel event shows the contact row and, when animate is true, scrolls to it and plays the
     * repeat animation. Any other type clears the destination on the working event and removes the
     * row from rootView.
     */
    private void setTravelVisible(boolean animate) {
        if ("Travel".equals(event.getType())) {
            contactRow.setVisibility(View.VISIBLE);
            if (animate) {
                scrollView.smoothScrollTo(0, contactRow.getTop());
                Animation anim = AnimationUtils.loadAnimation(j(),
                        R.anim.fade_repeat_x3);
                contactRow.startAnimation(anim);
            }

        } else {
            event.setDestination(null);
            rootView.removeView(contactRow);
        }
    }

    private void populateInvitees() {
        bindPersonEntry(ownerLayout, event.getInvitees().getOwner());

        bindPersonEntry(creatorLayout, event.getInvitees().getCreator());

        bindPersonEntry(organizerLayout, event.getInvitees().getOrganizer());

        // The moderator container is emptied only when there are moderators, so with none its
        // existing children stay in place.
        Map<String, AddressBookPersonEntry> moderators = event.getInvitees().getModerators();
        if (moderators.size() > 0) {
            moderatorContainer.removeAllViews();
        }

        for (final AddressBookPersonEntry entry : moderators.values()) {
            View layout = j().getLayoutInflater().inflate(R.layout.visit_detail_manager_item, null);

            bindPersonEntry(layout, entry);
            moderatorContainer.addView(layout);
        }

        Map<String, AddressBookPersonEntry> coOwners = event.getInvitees().getCoOwners();
        // Co-owners are always rebuilt. An empty map produces one placeholder row with the
        // no-co-owner text and no avatar.
        if (coOwners.size() == 0) {
            coOwnersLayout.removeAllViews();

            View layout = j().getLayoutInflater().inflate(R.layout.visit_detail_manager_item, null);
            bindPersonView(layout, null, k().getString(R.string.no_coowner));

            coOwnersLayout.addView(layout);
        } else {
            coOwnersLayout.removeAllViews();

            for (final AddressBookPersonEntry entry : coOwners.values()) {
                View layout = j().getLayoutInflater().inflate(R.layout.visit_detail_manager_item, null);

                bindPersonEntry(layout, entry);
                coOwnersLayout.addView(layout);
            }
        }
    }

    /**
     * Uses the generic missing text when the entry is null.
     */
    private void bindPersonEntry(View layout, AddressBookPersonEntry entry) {
        bindPersonView(layout, entry, k().getString(R.string.missing));
    }

    /**
     * For a null entry the fallback text is shown, the avatar is hidden and no click listener is
     * attached to the icon.
     */
    private void bindPersonView(View view, final AddressBookPersonEntry entry, String missingPersonText) {
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
        ImageView avatarImg = (ImageView) view.findViewById(R.id.avatarImg);

        if (entry != null) {
            textView.setText(UiHelper.formatParticipant(entry));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPersonOptions(entry);
                }
            });

            avatarImg.setVisibility(View.VISIBLE);
            AvatarLoader.loadAvatar(entry.getEmail(), avatarImg);
        } else {
            textView.setText(missingPersonText);
            avatarImg.setVisibility(View.GONE);
        }
    }

    /**
     * Confirms a GPS fix and then applies lastLocation exactly once, since stopLocationUpdates
     * unregisters this listener as well.
     */
    private final class GpsStatusListener implements GpsStatus.Listener {
        public final void onGpsStatusChanged(int event) {
            switch (event) {
                case 3:
                    gpsFixed = true;
                    break;

                // With a location known, a fix counts only if it is under 3000 ms old. For
                // example, 2500 ms gives true and 3500 ms gives false. With no location, gpsFixed
                // keeps its previous value.
                case 4:
                    if (lastLocation != null) {
                        // Fix is considered still valid for 3 seconds
                        gpsFixed = SystemClock.elapsedRealtime() - lastFixTime < 3000;
                    }

                    // The flag is refreshed before the location is applied, and listeners are
                    // removed last, so the update runs before the listener goes away.
                    if (gpsFixed && lastLocation != null) {
                        refreshGpsFlag();
                        updateLocation(lastLocation);
                        stopLocationUpdates();
                    }

                    break;
            }
        }
    }
}
