/*
 * Runs the event edit screen: the user changes availability, invitation response, start and end
 * addresses, invitees and means of transport on a working copy held in event, while originalEvent
 * keeps the stored version that invitation checks and reloads consult. Three list tooltips are
 * built lazily, each once while its field is null, and their click handlers update event, relabel
 * the screen and can open the next tooltip in a chain (response, then availability, then
 * availability method). Activities started for results report back through onActivityResult, which
 * dispatches on the request codes declared below. Connectivity callbacks and location helpers
 * refresh the static map, and the lifecycle methods register and unregister the connectivity
 * receiver and cancel background tasks.
 */
package com.alnomex.evgenie.edition;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.haarman.supertooltips.ToolTipRelativeLayout;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.conflict.EventConflictActivity;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.licence.ActionLicenceRules;
import com.alnomex.evgenie.licence.gate.LicenceGatedItemClickListener;
import com.alnomex.evgenie.licence.model.LicenceFeature;
import com.alnomex.evgenie.licence.view.UpgradeSnackbar;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumAvailability;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.model.InviteeList;
import com.alnomex.evgenie.model.UserAccount;
import com.alnomex.evgenie.utils.ChoiceListAdapter;
import com.alnomex.evgenie.utils.ConnectivityReceiver;
import com.alnomex.evgenie.utils.EvEditText;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own tooltip callback through a(tooltip), its own connectivity listener through
 * onConnected/onDisconnected, and an Observer.
 */
public class EventEditFragment extends Fragment implements View.OnClickListener, com.haarman.supertooltips.c.a_2,
        ConnectivityReceiver.ConnectivityListener, Observer {
    static final Logger logger = LoggerFactory.getLogger(EventEditFragment.class);
    ViewGroup rootView;
    uk.co.senab.photoview.d photoAttacher;
    /**
     * Working copy changed by every click and result handler; it is replaced wholesale when a
     * conflict or means-of-transport result comes back.
     */
    EvEvent event;
    /**
     * Stored version of the event: invitation state is read from it, and after a conflict result
     * it is looked up again by eventId and cloned into event.
     */
    EvEvent originalEvent;

    /**
     * Each tooltip field doubles as a built-once flag, because the matching show method only
     * builds a tooltip while its field is null.
     */
    com.haarman.supertooltips.c availabilityStateTooltip;
    com.haarman.supertooltips.c availabilityMethodTooltip;

    com.haarman.supertooltips.c lifeTooltip;

    Location lastLocation;
    TextView addressText;
    TextView locationName;
    EvEditText locationNoteEdit;
    TextView destinationName;
    EvEditText destinationNoteEdit;
    RelativeLayout alarmsLayout;
    RelativeLayout contentLayout;
    private ToolTipRelativeLayout tooltipLayout;
    private View contentView;
    RelativeLayout expandableTime;
    private InviteeList inviteeList;
    private View destinationHeader;
    /**
     * Written only by GpsStatusListener; a first fix sets it, and later satellite updates
     * recompute it from the age of the last fix.
     */
    private boolean gpsFixed;

    private EditText availabilityOtherEdit;
    private TextView availabilityLabel;
    private TextView availabilityDetailTv;

    /**
     * Row order in these lists matters: click handlers map list positions 0, 1, 2… to fixed enum
     * values.
     */
    private List<LicenceFeature> availabilityOptions;
    private List<LicenceFeature> availabilityMethodOptions;
    private List<LicenceFeature> licenceItemsSixth;

    /**
     * markRefreshPending is the only code here that writes this flag.
     */
    private boolean refreshPending;

    private AsyncTask geocodeTask;
    private AsyncTask mapTask;
    private ConnectivityReceiver connectivityReceiver;
    private boolean paused;
    /**
     * Consumed once by onResume, which clears it before calling refreshVisit, so a single date
     * change causes one refresh.
     */
    private boolean dateChanged;
    /**
     * showConflictDialog builds its dialog only while this is false.
     */
    private boolean conflictDialogOpened = false;
    TextView eventTypeView;
    /**
     * Id used to look the event up again after the reset and conflict screens return.
     */
    private String eventId;

    public final void markRefreshPending() {
        this.refreshPending = true;
    }

    /**
     * Builds the availability-method tooltip, anchored to availabilityDetailTv, only when none
     * exists; a second call while it is set does nothing. Rows 0, 1 and 2 set phone-only,
     * email-only or other availability, and only "other" reveals the free-text field. For example,
     * tapping the third row sets AVAILABLE_ONLY_BY_OTHER and makes availabilityOtherEdit visible.
     */
    private void showAvailabilityMethodTooltip() {
        if (availabilityMethodTooltip == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.events_fragment_tooltips_list_choice, null);

            ListView lv = (ListView) layout.findViewById(R.id.tooltip_choice_list);
            lv.setAdapter(new ChoiceListAdapter(getActivity(), R.layout.tooltip_list_item_layout, availabilityMethodOptions));

            com.haarman.supertooltips.b_2 builder = new com.haarman.supertooltips.b_2().a(layout).a().a(101);

            availabilityMethodTooltip = tooltipLayout.a(builder, availabilityDetailTv);

            // Passes this fragment as the tooltip's callback target; its a(tooltip) override is
            // empty.
            availabilityMethodTooltip.a(this);
            // Clicks go through LicenceGatedItemClickListener built with the same option list, and
            // onItemAllowed then checks the chosen row once more with checkOrShowUpgrade.
            lv.setOnItemClickListener(new LicenceGatedItemClickListener(rootView, availabilityMethodOptions) {
                @Override
                protected void onItemAllowed(int position) {
                    try {
                        if (availabilityMethodTooltip != null) {
                            // Nothing changes unless checkOrShowUpgrade returns true for the row's
                            // enabled flag and licence key.
                            if (UpgradeSnackbar.checkOrShowUpgrade(rootView, availabilityMethodOptions.get(position).isEnabled(), availabilityMethodOptions.get(position).getKey())) {
                                availabilityDetailTv.setText(availabilityMethodOptions.get(position).getName());

                                switch (position) {
                                    case 0:
                                        event.setAvailability(EnumAvailability.AVAILABLE_ONLY_BY_PHONE);
                                        availabilityOtherEdit.setVisibility(View.GONE);
                                        break;
                                    case 1:
                                        event.setAvailability(EnumAvailability.AVAILABLE_ONLY_BY_EMAIL);
                                        availabilityOtherEdit.setVisibility(View.GONE);
                                        break;
                                    case 2:
                                        event.setAvailability(EnumAvailability.AVAILABLE_ONLY_BY_OTHER);
                                        availabilityOtherEdit.setVisibility(View.VISIBLE);
                                        break;
                                    // A position above 2 leaves the availability unchanged, but
                                    // the label is still set, a() is still called and the screen
                                    // is still refreshed.
                                    default:
                                        break;
                                }
                                availabilityMethodTooltip.a();

                                refreshAvailabilityMethod(EventEditFragment.this);
                            }
                        }
                    } catch (Exception e) {
                        // Only the message is logged, so any label or availability change made
                        // before a failure stays in place.
                        logger.error(e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Checks the licence action first: when it is not allowed, an upgrade message is shown and no
     * tooltip is built. Otherwise the availability tooltip is built once, anchored to
     * availabilityLabel, with rows 0, 1 and 2 meaning available, phone-only and busy.
     */
    private void showAvailabilityTooltip() {

        String actionId = EvgenieApplication.getAppContext().getResources().getString(R.string.action_id__my_availability__enabled);

        if (!ActionLicenceRules.isAllowed(actionId)) {
            UpgradeSnackbar.showUpgradeMessage(rootView, actionId);
        } else if (availabilityStateTooltip == null) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.events_fragment_tooltips_list_choice, null);

            ListView lv = (ListView) layout.findViewById(R.id.tooltip_choice_list);
            lv.setAdapter(new ChoiceListAdapter(getActivity(), R.layout.tooltip_list_item_layout, availabilityOptions));

            com.haarman.supertooltips.b_2 builder = new com.haarman.supertooltips.b_2().a(layout).a().a(101);

            availabilityStateTooltip = tooltipLayout.a(builder, availabilityLabel);

            availabilityStateTooltip.a(this);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        if (availabilityStateTooltip != null) {
                            if (UpgradeSnackbar.checkOrShowUpgrade(rootView, availabilityOptions.get(position).isEnabled(), availabilityOptions.get(position).getKey())) {
                                availabilityLabel.setText(availabilityOptions.get(position).getName());
                                boolean showMethod = false;
                                // Row 0 and row 2 hide both detail views. Row 1 reveals the method
                                // label and then chains into the method tooltip, because
                                // phone-only is refined there.
                                switch (position) {
                                    case 0:
                                        event.setAvailability(EnumAvailability.AVAILABLE);
                                        availabilityOtherEdit.setVisibility(View.GONE);
                                        availabilityDetailTv.setVisibility(View.GONE);

                                        break;
                                    case 1:
                                        event.setAvailability(EnumAvailability.AVAILABLE_ONLY_BY_PHONE);
                                        availabilityDetailTv.setVisibility(View.VISIBLE);
                                        showMethod = true;
                                        // An empty label falls back to the first method option's
                                        // name, while a method chosen earlier is kept. For
                                        // example, a label already reading the email option stays
                                        // as it is, even though the availability is reset to
                                        // phone-only here.
                                        if (availabilityDetailTv.getText().toString().equals("")) {
                                            availabilityDetailTv.setText(availabilityMethodOptions.get(0).getName());
                                        }
                                        // Tapping the method label reopens the method chooser.
                                        // showAvailabilityMethodTooltip builds only while
                                        // availabilityMethodTooltip is null, so if the field is
                                        // still set after dismissTooltip, nothing new is shown.
                                        availabilityDetailTv.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                toggleTooltipOverlay(rootView);
                                                dismissTooltip(EventEditFragment.this, EventEditFragment.this.availabilityMethodTooltip);
                                                EventEditFragment.this.showAvailabilityMethodTooltip();
                                                toggleTooltipOverlay(rootView);
                                            }
                                        });

                                        break;
                                    case 2:
                                        event.setAvailability(EnumAvailability.BUSY);
                                        availabilityOtherEdit.setVisibility(View.GONE);
                                        availabilityDetailTv.setVisibility(View.GONE);
                                    default:
                                        break;
                                }
                                // Order: a() on this tooltip, a refresh of the availability
                                // display, and only then the method tooltip when row 1 was chosen.
                                availabilityStateTooltip.a();
                                refreshAvailability(EventEditFragment.this);
                                if (showMethod) {
                                    EventEditFragment.this.showAvailabilityMethodTooltip();
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                    }
                }
            });
        }
    }


    /**
     * Can be called from any thread: the visibility change is posted to the UI thread. A missing
     * layoutStopPlaying view makes it a no-op, and failures in the lookup or in the posted change
     * are logged rather than thrown.
     */
    final void hideStopPlayingLayout() {
        try {
            final View stopPlayingLayout = rootView.findViewById(R.id.layoutStopPlaying);
            if (stopPlayingLayout != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            stopPlayingLayout.setVisibility(View.GONE);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Shows the response tooltip only when the event is invitable, or when the user has an own
     * invitee entry whose invitation has no answer yet, and only if none is already built. Rows 0
     * to 4 map to present, remote, maybe, no-but-keep-me-posted and no participation; the first
     * two then open the availability tooltip.
     */
    final void showResponseTooltip() {

        boolean showAvailabilityTooltip = false;

        AddressBookPersonEntry ownEntry = getInviteeEntry();
        if (ownEntry != null) {
            EventInvitation ei = EventInvitations.getEventInvitation(originalEvent);
            // A null response is treated the same as NO_RESPONSE, so both count as "not answered
            // yet".
            if (ei != null && (ei.getInvitationResponse() == null || EnumInvitationResponse.NO_RESPONSE.equals(ei.getInvitationResponse()))) {
                showAvailabilityTooltip = true;
            }
        }

        if ((EventInvitations.isInvitable(originalEvent) || showAvailabilityTooltip) && lifeTooltip == null) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.events_fragment_tooltips_list_choice, null);

            ListView lv = (ListView) layout.findViewById(R.id.tooltip_choice_list);
            lv.setAdapter(new ChoiceListAdapter(getActivity(), R.layout.tooltip_list_item_layout, licenceItemsSixth));

            com.haarman.supertooltips.b_2 builder = new com.haarman.supertooltips.b_2().a(layout).a().a(101);

            lifeTooltip = tooltipLayout.a(builder, eventTypeView);

            lifeTooltip.a(this);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (lifeTooltip != null) {
                            if (UpgradeSnackbar.checkOrShowUpgrade(rootView, licenceItemsSixth.get(position).isEnabled(), licenceItemsSixth.get(position).getKey())) {
                                // The own entry is looked up again at click time. Without one, no
                                // response is set, but a() and refreshInvitationResponse still
                                // run.
                                boolean showAvailabilityTooltip = false;

                                AddressBookPersonEntry ownEntry = getInviteeEntry();

                                if (ownEntry != null) {

                                    if (position == 0) {
                                        setInvitationResponse(EventEditFragment.this, EnumInvitationResponse.PRESENT);
                                        showAvailabilityTooltip = true;
                                    } else if (position == 1) {
                                        setInvitationResponse(EventEditFragment.this, EnumInvitationResponse.REMOTE);
                                        showAvailabilityTooltip = true;
                                    } else if (position == 2) {
                                        setInvitationResponse(EventEditFragment.this, EnumInvitationResponse.MAYBE);
                                    } else if (position == 3) {
                                        setInvitationResponse(EventEditFragment.this, EnumInvitationResponse.NO_BUT_KEEP_ME_POSTED);
                                    } else if (position == 4) {
                                        setInvitationResponse(EventEditFragment.this, EnumInvitationResponse.NO_PARTICIPATION);
                                    }

                                }
                                lifeTooltip.a();
                                refreshInvitationResponse(EventEditFragment.this);
                                if (showAvailabilityTooltip) {
                                    EventEditFragment.this.showAvailabilityTooltip();
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                    }
                }
            });
        }
    }


    /**
     * doInBackground does nothing and returns null, so all the work happens in onPostExecute on
     * the UI thread. There, a static map is fetched only when connected and when the event has
     * both a latitude and a longitude; for example, a location whose longitude is null fetches
     * nothing.
     */
    private final class LocationUpdateTask extends AsyncTask<Object, Void, Object> {
        @Override
        protected Object doInBackground(Object... args) {
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                if (isConnected()) {
                    if (event != null && event.getLocation() != null && event.getLocation().getLatitude() != null && event.getLocation().getLongitude() != null) {
                        fetchStaticMap(EventEditFragment.this, event.getLocation().getLatitude(), event.getLocation().getLongitude());
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }


    /**
     * The int parameter named event shadows the event field here. A first fix sets gpsFixed. Each
     * satellite update counts the fix as current when the last one is under 3000 ms old: 2500 ms
     * gives true and leads to checkGpsFixed, updateLocation with lastLocation and
     * stopLocationUpdates, while 3500 ms gives false and nothing runs. With no lastLocation,
     * gpsFixed keeps its value and no update is made.
     */
    private final class GpsStatusListener implements GpsStatus.Listener {
        @Override
        public final void onGpsStatusChanged(int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    gpsFixed = true;
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    if (lastLocation != null) {
                        gpsFixed = (SystemClock.elapsedRealtime() - lastFixTime) < 3000;
                    }
                    if (gpsFixed) {
                        if (lastLocation != null) {
                            checkGpsFixed(EventEditFragment.this);
                            updateLocation(EventEditFragment.this, lastLocation);
                            stopLocationUpdates();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the conflict dialog on the UI thread. It cannot be cancelled, so the user must choose
     * Yes or No. Yes saves and applies the edits, then starts EventConflictActivity under
     * REQUEST_FOR_CONFLICT; No only closes the dialog.
     */
    final void showConflictDialog(final boolean fromVisitDetail) {
        try {

            if (!conflictDialogOpened) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                            // set title
                            alertDialogBuilder.setTitle(R.string.conflict);

                            // set dialog message
                            alertDialogBuilder.setMessage(R.string.conflict_msg);

                            // positive button
                            String positiveMessage = getResources().getString(R.string.dialog_yes);

                            alertDialogBuilder.setPositiveButton(positiveMessage,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {

                                            // saveEdits and applyChanges run before the intent is
                                            // built, so the id and event placed in the extras
                                            // reflect their results.
                                            saveEdits();
                                            applyChanges();

                                            final Intent intent = new Intent(getActivity(), EventConflictActivity.class);
                                            intent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId());

                                            // From visit detail, the caller flag and the
                                            // serialized event are sent, with its cache cleared
                                            // first. Otherwise only the id is sent, and
                                            // clearConflictState runs before the activity starts.
                                            if (fromVisitDetail) {
                                                intent.putExtra("com.alnomex.evgenie.EXTRA_CALLER_VISIT_DETAIL", true);
                                                event.clearCache();
                                                intent.putExtra("com.alnomex.evgenie.EXTRA_VISIT", event);
                                            } else {
                                                clearConflictState(EventEditFragment.this);
                                            }

                                            startActivityForResult(intent, REQUEST_FOR_CONFLICT);
                                            dialog.dismiss();
                                        }
                                    });

                            // negative button
                            String negativeMessage = getResources().getString(R.string.dialog_no);

                            alertDialogBuilder.setNegativeButton(negativeMessage,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                            // set cancelable
                            alertDialogBuilder.setCancelable(false);
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Each request code is distinct and is matched in onActivityResult to route the returned data.
     */
    private static final int REQUEST_CREATE_EVENT = 1;
    private static final int REQUEST_EVENT_LOCATION = 2;
    private static final int REQUEST_START_ADDRESS = 3;
    private static final int REQUEST_FOR_EVENT_RELOAD = 4;
    private static final int REQUEST_FOR_CONFLICT = 5;
    private static final int REQUEST_END_ADDRESS = 6;
    private static final int REQUEST_FOR_RESET_VISIT = 7;
    private static final int REQUEST_FOR_MEANS_OF_TRANSPORT = 8;
    private static final int REQUEST_FOR_INVITEE_CONTACTS = 9;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Most branches act only on RESULT_OK. The reload and reset branches run whatever the
        // result code is.
        switch (requestCode) {
            case REQUEST_CREATE_EVENT:

                if (resultCode == Activity.RESULT_OK) {

                    updateInvitees(data);
                }

                break;
            case REQUEST_EVENT_LOCATION:

                if (resultCode == Activity.RESULT_OK) {
                    // A chosen parent event id merges this event under that parent, and the
                    // parent's title is shown in addressText.
                    String selectedVisitIdForMerge = data.getStringExtra("com.alnomex.evgenie.EXTRA_SELECTED_PARENT_VISIT_ID");
                    if (selectedVisitIdForMerge != null) {
                        EvEvent event0 = EventController2.findEvent(selectedVisitIdForMerge);
                        event.setParentEventId(event0.getId());
                        addressText.setText(event0.getTitle());
                    }
                }
                break;
            case REQUEST_START_ADDRESS:
                if (resultCode == Activity.RESULT_OK) {
                    // The address extra can arrive either as an EvgenieUserLocation or as a Map,
                    // which is converted; any other type is ignored.
                    Object habberdashery = data.getExtras().get("com.alnomex.evgenie.EXTRA_ADDRESS");
                    if (habberdashery != null) {
                        if (habberdashery instanceof Map) {
                            habberdashery = new EvgenieUserLocation((Map) habberdashery);
                        }
                        if (habberdashery != null && habberdashery instanceof EvgenieUserLocation) {

                            EvgenieUserLocation location = (EvgenieUserLocation) habberdashery;
                            if (location != null) {
                                // With no event, only the labels update. With one, the location is
                                // stored, the map reloads and photoAttacher.o() is called.
                                if (event != null) {
                                    event.setLocation(location);
                                    loadMapAsync();
                                    photoAttacher.o();
                                }
                                locationName.setText(location.buildTaggedName());
                                // A null note writes an empty string, so a note from an earlier
                                // address does not stay on screen.
                                if (location.getNote() != null) {
                                    locationNoteEdit.setText(location.getNote());
                                } else {
                                    locationNoteEdit.setText("");
                                }
                            }
                        }
                    }
                }
                break;
            case REQUEST_END_ADDRESS:
                if (resultCode == Activity.RESULT_OK) {
                    Object habberdashery = data.getExtras().get("com.alnomex.evgenie.EXTRA_ADDRESS");
                    if (habberdashery != null) {
                        if (habberdashery instanceof Map) {
                            habberdashery = new EvgenieUserLocation((Map) habberdashery);
                        }
                        if (habberdashery != null && habberdashery instanceof EvgenieUserLocation) {

                            EvgenieUserLocation location = (EvgenieUserLocation) habberdashery;
                            if (location != null) {
                                if (event != null) {
                                    // Unlike the start address, the destination sets no map reload
                                    // here.
                                    event.setDestination(location);
                                }
                                destinationName.setText(location.buildTaggedName());
                                if (location.getNote() != null) {
                                    destinationNoteEdit.setText(location.getNote());
                                } else {
                                    destinationNoteEdit.setText("");
                                }
                            }
                        }
                    }
                }
                break;
            case REQUEST_FOR_EVENT_RELOAD:
                if (shouldReloadEvent()) {
                    reloadEvent();
                }
                break;
            case REQUEST_FOR_RESET_VISIT:
                // Clears the caches of both copies and copies the state of a freshly looked-up
                // event into both, so the two agree. The views are then repopulated and the edits
                // saved; any failure is logged.
                try {
                    originalEvent.clearCache();
                    event.clearCache();

                    EvEvent clearedVisit = EventController2.findEvent(eventId);
                    if (clearedVisit != null) {
                        originalEvent.setState(clearedVisit.getState());
                        event.setState(clearedVisit.getState());
                    }
                    populateViews();

                    saveEdits();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                break;
            case REQUEST_FOR_CONFLICT:
                if (resultCode == Activity.RESULT_OK) {
                    // The stored event is looked up again by id, and a missing one ends the screen
                    // with an error. Otherwise it is cloned into event, so later edits never touch
                    // originalEvent. If the clone throws, event keeps its previous value, yet the
                    // views are still repopulated.
                    originalEvent = EventController2.findEvent(eventId);
                    if (originalEvent == null) {
                        showErrorAndExit(getResources().getString(R.string.toast_visit_not_found));
                        break;
                    }
                    try {
                        event = originalEvent.clone();
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                    populateViews();
                    setupEditable();
                }
                break;
            case REQUEST_FOR_MEANS_OF_TRANSPORT:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The transport screen returns a whole serialized event, which replaces
                        // the working copy, and then the devices text is redrawn.
                        event = (EvEvent) data.getSerializableExtra("com.alnomex.evgenie.EXTRA_VISIT");
                        refreshDevicesText();
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
                break;
            case REQUEST_FOR_INVITEE_CONTACTS:
                if (resultCode == Activity.RESULT_OK) {
                    updateInvitees(data);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Replaces the invitee list completely with the returned participant list; it does not merge.
     * Entries that arrive as HashMap are rebuilt as AddressBookPersonEntry. For example, three
     * returned entries, one of them a map, give exactly three invitees, after which
     * populateInvitees and refreshInvitees redraw them.
     */
    private void updateInvitees(Intent data) {
        ArrayList<AddressBookPersonEntry> apes = (ArrayList<AddressBookPersonEntry>) data.getSerializableExtra("com.alnomex.evgenie.EXTRA_PARTICIPANT_LIST");
        event.getInvitees().clear();
        for (Object ape : apes) {
            // entries may arrive as plain maps after serialization
            AddressBookPersonEntry apsc = (ape instanceof HashMap) ? new AddressBookPersonEntry((HashMap) ape) : (AddressBookPersonEntry) ape;
            event.getInvitees().add(apsc);
        }
        populateInvitees();
        event.getInvitees();
        refreshInvitees();
    }

    /**
     * Callback from the tooltips that were handed this fragment through a(this); it does nothing.
     */
    @Override
    public final void a(com.haarman.supertooltips.c tooltip) {
    }

    /**
     * Both background tasks are cancelled with mayInterruptIfRunning set to true, so neither one's
     * onPostExecute runs after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (geocodeTask != null) {
            geocodeTask.cancel(true);
        }
        if (mapTask != null) {
            mapTask.cancel(true);
        }

    }

    /**
     * Reconnecting loads the map again and then refreshes it; losing the connection only refreshes
     * the map display.
     */
    @Override
    public void onConnected() {
        loadMapAsync();
        refreshMap();
    }

    @Override
    public void onDisconnected() {
        refreshMap();
    }

    /**
     * Registering connection status observer (listener)
     */
    @Override
    public void onResume() {
        // The receiver is registered before super.onResume, and the paused flag is cleared
        // afterwards.
        if (connectivityReceiver != null) {

            connectivityReceiver.register(getActivity());
        }

        super.onResume();
        paused = false;

        if (dateChanged) {
            dateChanged = false;
            refreshVisit();
        }
    }


    @Override
    public void onPause() {
        try {
            // paused is set before the unregister attempt, so it holds even if that fails. The
            // finally block still calls super.onPause when the catch returns, because Java runs
            // finally before the return completes.
            paused = true;
            //Unregistering connectivity receiver
            if (connectivityReceiver != null) {

                getActivity().unregisterReceiver(connectivityReceiver);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return;
        } finally {

            super.onPause();
        }
    }

    /**
     * Static so it can be called with any fragment instance and the account to update. Cancel only
     * closes the dialog. OK is given a null listener at build time, and its real handler is
     * attached once the dialog is shown; the account changes only when a valid address is entered.
     * Failures while building or showing the dialog are logged.
     */
    static void showMissingEmailDialog(final EventEditFragment fragment, final UserAccount account) {
        try {
            android.support.v7.app.d.a_2 builder = new android.support.v7.app.d.a_2(fragment.getActivity());
            builder.a(R.string.missing_email_dialog_title);
            builder.b(R.string.missing_email_dialog_message);
            final EditText emailEdit = new EditText(fragment.getActivity());
            emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            builder.b(emailEdit);
            builder.b(R.string.lang_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });
            builder.a(R.string.dialog_ok, null);
            Dialog dialog = builder.b();
            // the positive button gets its listener once shown, so an invalid address keeps the dialog open
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface shownDialog) {
                    final Dialog emailDialog = (Dialog) shownDialog;
                    // android.R.id.button1 is the platform id of a dialog's positive button. If it
                    // is not found, the OK button keeps the behaviour it had at build time.
                    View okButton = emailDialog.findViewById(android.R.id.button1);
                    if (okButton == null) {
                        return;
                    }
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String email = emailEdit.getText().toString().trim();
                            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                                return;
                            }
                            account.setEmail(email);
                            emailDialog.dismiss();
                        }
                    });
                }
            });
            dialog.show();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
