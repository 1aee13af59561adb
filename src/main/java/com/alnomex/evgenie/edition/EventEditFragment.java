/*
 * Shows one event (EvEvent) for viewing, editing or creation, and keeps the working copy in event,
 * which the dialogs here change directly. Most helpers are static and take the fragment as an
 * argument, then reach into its fields. Date pickers, the duration setter, the response chooser
 * and the participant editor each write their result straight into event, into invitationResponse
 * or into an AddressBookPersonEntry. Participant rows built by createParticipantView open the
 * action and editor dialogs. Location arrives by two routes: the GPS status listener draws a map
 * snapshot once a recent fix exists, and LocationUpdateTask draws the map picture from the event's
 * stored coordinates when the device is connected.
 */
package com.alnomex.evgenie.edition;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.ProgressView;
import com.alnomex.evgenie.DatePickerFactory;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventConfidentiality;
import com.alnomex.evgenie.config.ConfigEventLife;
import com.alnomex.evgenie.config.ConfigEventNature;
import com.alnomex.evgenie.config.ConfigEventState;
import com.alnomex.evgenie.config.ConfigEventType;
import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.conflict.EventConflictActivity;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.controller.EventPermissions;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.device.DeviceParticipationActivity;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.licence.ActionLicenceRules;
import com.alnomex.evgenie.licence.gate.LicenceGatedClickListener;
import com.alnomex.evgenie.licence.gate.LicenceGatedItemClickListener;
import com.alnomex.evgenie.licence.gate.LicenceOptions;
import com.alnomex.evgenie.licence.model.LicenceFeature;
import com.alnomex.evgenie.licence.view.UpgradeSnackbar;
import com.alnomex.evgenie.lifecycle.action.MilestoneHelper;
import com.alnomex.evgenie.map.MapNavigationActivity;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.DeviceParticipation;
import com.alnomex.evgenie.model.DocumentPullEvent;
import com.alnomex.evgenie.model.EnumAvailability;
import com.alnomex.evgenie.model.EnumDeviceParticipation;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EnumParticipationType;
import com.alnomex.evgenie.model.EnumPullState;
import com.alnomex.evgenie.model.EnumReminderBaseline;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;
import com.alnomex.evgenie.model.EvEventReminder;
import com.alnomex.evgenie.model.EventDeviceData;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.model.EventTemplate;
import com.alnomex.evgenie.model.EvgenieDevice;
import com.alnomex.evgenie.model.EvgenieUserLocation;
import com.alnomex.evgenie.model.InviteeList;
import com.alnomex.evgenie.model.ModelFactory;
import com.alnomex.evgenie.model.Recurrence;
import com.alnomex.evgenie.model.RoleValueLabel;
import com.alnomex.evgenie.model.UserAccount;
import com.alnomex.evgenie.observerevent.EventDataExternalChangeEvent;
import com.alnomex.evgenie.permissions.PermissionCheckerActivity;
import com.alnomex.evgenie.resources.ResourceFacade;
import com.alnomex.evgenie.speech.EventSpeaker;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.CamembertDrawable;
import com.alnomex.evgenie.utils.CamembertShape;
import com.alnomex.evgenie.utils.ChoiceListAdapter;
import com.alnomex.evgenie.utils.ConnectivityReceiver;
import com.alnomex.evgenie.utils.EvEditText;
import com.alnomex.evgenie.utils.GeneralUtils;
import com.alnomex.evgenie.utils.SingleCamembertView;
import com.alnomex.evgenie.utils.UiHelper;
import com.alnomex.evgenie.utils.avatar.AvatarLoader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import mirko.android.datetimepicker.time.TimePickerDialog;
import com.alnomex.evgenie.model.EvEventRole;

/**
 * Fragment for displaying an event in edition or creation mode.
 */
public class EventEditFragment extends Fragment implements View.OnClickListener,
        ToolTipView.OnToolTipViewClickedListener, ConnectivityReceiver.ConnectivityListener, Observer {

    /**
     * Tracks the GPS fix: once a recent fix is available, the map snapshot is updated and location updates stop.
     */
    private final class GpsStatusListener implements GpsStatus.Listener {
        /**
         * Called with GpsStatus event codes. Only satellite-status events can lead to a map
         * update; the first-fix event just sets gpsFixed, which a later satellite-status event
         * re-evaluates.
         */
        @Override
        public final void onGpsStatusChanged(int event) {
            // The first fix marks gpsFixed at once, even before any lastLocation exists, but no
            // snapshot is drawn until a satellite-status event finds both a fix and a location.
            if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
                gpsFixed = true;
            } else if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                if (lastLocation != null) {
                    // A fix counts as current only if it is under 3000 ms old on the
                    // elapsedRealtime clock. For example, lastFixTime 10000 with now 12500 gives
                    // 2500, which is fixed; now 13500 gives 3500, which is not. lastFixTime must
                    // therefore be recorded on the same SystemClock.elapsedRealtime scale.
                    gpsFixed = SystemClock.elapsedRealtime() - lastFixTime < 3000L;
                }

                // Both a current fix and a known location are required, because the snapshot is
                // drawn from lastLocation.
                if (gpsFixed && lastLocation != null) {
                    // The steps run in this order: detach this status listener, draw the snapshot
                    // from the last location, then stop location updates.
                    EventEditFragment.stopGpsListening(EventEditFragment.this);
                    EventEditFragment.onLocationRetrieved(EventEditFragment.this, lastLocation);
                    stopLocationUpdates();
                }
            }
        }
    }

    /**
     * Updates the map picture from the event location.
     */
    private final class LocationUpdateTask extends AsyncTask {
        /**
         * Does no background work; everything happens in onPostExecute, which AsyncTask runs on
         * the main thread, where views may be touched.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            try {
                // Without a connection the task ends here and the map picture stays as it was.
                if (!isConnected()) {
                    return;
                }

                // The event, its location and both coordinates must all be non-null before they
                // are passed on. A location with only one coordinate is ignored.
                if (event != null && event.getLocation() != null
                        && event.getLocation().getLatitude() != null && event.getLocation().getLongitude() != null) {
                    EventEditFragment.loadMapView(EventEditFragment.this, event.getLocation().getLatitude(),
                            event.getLocation().getLongitude());
                }

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

	/**
	 * Static, so all instances share one value; each onCreateView that gets past view setup
	 * overwrites it from the activity's default display.
	 */
	private static int				displayWidth;
    private static int displayHeight;

	/**
	 * Every exception caught in this class is logged here with its message and stack trace, and
	 * the code then carries on or returns the view instead of rethrowing.
	 */
	static final Logger				logger												= LoggerFactory.getLogger(EventEditFragment.class);

    /**
     * The latest known position, read by GpsStatusListener when deciding whether to draw the
     * snapshot.
     */
    Location lastLocation;
	ViewGroup						expandablePersonalNote;
    private View detailHeader;
    private View eventOuterLayout;
    ImageView typeColorImage;
    private TextView titleLabel;
    EvEditText titleEdit;
    TextView startDateText;
    TextView startTimeText;
    EvEditText locationNoteEdit;
    TextView endDateText;
    EvEditText destinationNoteEdit;
    private TextView durationText;
    private TextView recurrenceLabel;
    private TextView categoryValueText;
    TextView locationName;
	TextView						linkedToText;
    TextView participationText;
    TextView destinationName;
    private EditText noteEdit;
    private TextView personalNoteText;
    private EditText availabilityOtherState;
    private View toolbar;
    private ImageView placeGeolocImage;
    private ImageView deleteParentLinkImage;
	View							participantSearchLayout;
    private ImageView settingIcon;
    private View timeHeader;
    RelativeLayout expandableTime;
    private View participationHeader;
    RelativeLayout expandableMyParticipation;
    private View inviteHeader;
    RelativeLayout expandableInvite;
    private View infosHeader;
    ViewGroup expandableInfo;
    private View availabilityHeader;
    ViewGroup expandableAvailability;
    private View managerHeader;
    LinearLayout expandableManager;
    private View alarmsHeader;
    RelativeLayout expandableAlarms;
    private View attachHeader;
    RelativeLayout expandableDeviceParticipation;
    private View notesHeader;
	/**
	 * Set true on the first fix and then recomputed on each satellite status update from the age
	 * of the last fix, so it can return to false when fixes stop arriving.
	 */
	private boolean					gpsFixed;
    private TextView availabilityLabel;
    EditText participantSearchEdit;
    View searchParticipantsButton;
    private TextView confidentialityLabel;
    private SingleCamembertView confidentialityChart;
    private TextView lifeLabel;
    private SingleCamembertView lifeChart;
    private TextView exposureLabel;
    private SingleCamembertView exposureChart;
    private TextView responseLabel;
    private SingleCamembertView stateChart;
    private TextView availabilityDetailText;
    private View availabilityRow;
    private View availabilityResultRow;
    private TextView availabilityResultText;
    View availabilityIndicator;
    TextView originParticipationText;
    TextView missedParticipationText;
    private View ownerLayout;
    private View creatorLayout;
    private EditText otherResponseEdit;
    private TextView ownerText;
    private TextView creatorText;
    private TextView organizerText;
    private TextView otherEventsText;
    private View organizerLayout;
    private View deviceParticipationHeader;
    private View placeClickable;
    View alarmRow;
    private View devicesParticipationLayout;
    private View startDateLayout;
    private View startTimeLayout;
    private View endDateLayout;
    private View endTimeLayout;
    private View recurrenceLayout;
    TextView recurrenceView;
    private View natureLayout;
    private View exposureLayout;
    private View confLayout;
    private View categoryLayout;
	View							addAlarmAction;
    View notifRow;
    LinearLayout alarmsContainer;
    private View touchHandlerView;
    private View linkLayout;
    private View startDateRow;
    private View typeLayout;
    private View travelDestinationLayout;
    private LinearLayout moderatorContainer;
    private LinearLayout coOwnersLayout;
    private View managersLayout;
    View attendanceRow;
    /**
     * Time of the last fix. GpsStatusListener compares it with SystemClock.elapsedRealtime against
     * a 3000 ms window.
     */
    long lastFixTime;
    private List<LicenceFeature> confidentialityOptions;
    /**
     * Entries for the life tooltip; a picked position is also used as an index into the configured
     * lives, so both lists must be in the same order.
     */
    private List<LicenceFeature> lifeOptions;
    private List<LicenceFeature> exposureOptions;
    private List<LicenceFeature> natureOptions;
    private boolean backArrowHidden;
    private View.OnClickListener sectionClickListener;
	/**
	 * True once an event has come back from saved state. It stops the later clone of originalEvent
	 * from overwriting that restored working copy.
	 */
	private boolean					isRestored;
    /**
     * Marks an external change that arrived while the fragment was paused, so the view can be
     * refreshed later.
     */
    private boolean dateChanged;
	/**
	 * Selects the compact layout and also suppresses the missing-email and missing-name snackbars
	 * for new events.
	 */
	private boolean					compactLayout;

	/**
	 * Name of the activity that launched this screen
	 */
	private String					activityName;
    private LocationListener locationListener;
    /**
     * Rebuilt together with alarmViewCount by buildAlarmRows, so after a rebuild the count equals
     * the list size and the number of reminders on the event.
     */
    ArrayList<View> alarmRows;
    int alarmViewCount;
    ImageView mapPicture;
    private ImageView zoomImage;
    private AsyncTask geocodeTask;
    private AsyncTask mapTask;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Response chosen in showResponseDialog. It is only replaced when OK is pressed with an item
     * selected.
     */
    EnumInvitationResponse invitationResponse;
    /**
     * Written by the script bridge; it picks the street view icon and whether fellowImage is
     * clickable.
     */
    private boolean gpsSubscribed;
    private boolean defaultEventAssigned;
    /**
     * While true, update() only records the change in dateChanged instead of refreshing the views.
     */
    private boolean paused;
    private View responseOutLayout;
    private Snackbar responseSnackbar;
    private Date originalStart;
    ViewGroup expandableConcern;
    EventDetailLockableScrollView scrollView;
    /**
     * Working copy of the event. The date pickers, setDurationMinutes and the add-participants
     * extras all read or write this object.
     */
    EvEvent event;
	/**
	 * The event as loaded from arguments, DataStore or EventController. It stays null when the
	 * screen creates a new event.
	 */
	EvEvent							originalEvent;
    private String pendingText;
    ToolTipView alarmTooltip;
    ToolTipView alarmTooltip2;
    ToolTipView startTip;
    ToolTipView participantTooltip;

    /**
     * Each tooltip field doubles as a built-once flag, because the matching show method only
     * builds a tooltip while its field is null.
     */
    ToolTipView availabilityStateTooltip;
    ToolTipView availabilityMethodTooltip;
    /**
     * Non-null only while that list is open; handlers set a field back to null after calling remove()
     * so the next click builds a new list.
     */
    ToolTipView confidentialityTooltip;
    ToolTipView lifeTooltip;
    private ToolTipRelativeLayout tooltipLayout;
    private ArrayList<LicenceFeature> availableFeatures;

    /**
     * Row order in these lists matters: click handlers map list positions 0, 1, 2… to fixed enum
     * values.
     */
    private List<LicenceFeature> availabilityOptions;
    private List<LicenceFeature> availabilityMethodOptions;
    private GpsStatusListener gpsFixListener;
    /**
     * Bitmap currently shown in mapImage; it is recycled before a new one replaces it.
     */
    private Bitmap photoBitmap;
    FloatingActionMenu actionMenu;
    private FloatingActionButton fabShare;
    private FloatingActionButton fabMap;
    private FloatingActionButton eugenieButton;
    private FloatingActionButton cloneButton;
    private FloatingActionButton contributionButton;
    private FloatingActionButton devicesButton;

    /**
     * Every entry of the event's invitees whose role is an invitee; filterInvitees builds the
     * shown subset from it without changing it.
     */
    private InviteeList inviteeList;
    private LinearLayout inviteeContainer;
	/**
	 * Created in onCreateView, so it is bound to the thread that inflates the view.
	 */
	private Handler					handler;
    TextView countLabel;
    private ImageView countIcon;
    /**
     * Pending choice inside the response dialog. It is reset to null each time the dialog opens,
     * so a choice left from an earlier dialog is never applied.
     */
    EnumInvitationResponse selectedResponse;
    private ProgressView progressView;
    /**
     * Cleared when a usable fix has been applied, and also by stopGpsListening.
     */
    boolean gpsListening;
    private View progressContainer;
    ViewGroup rootView;
    private View placeHeader;
    RelativeLayout expandablePlace;
    /**
     * Controls participant rows: when true they show a delete button and an edit action, and when
     * false they show an overflow action that turns the pager instead.
     */
    boolean editable = false;

	/**
	 * True only when the intent's action extra asks for editing an existing event. It is false for
	 * every other action.
	 */
	boolean							editingVisit										= false;
    /**
     * Set while a new event is being built; it hides the floating action menu, lets only the
     * recurrence field look editable, and makes the action area call saveEvent instead of
     * saveEdits.
     */
    boolean creating = false;

    /**
     * Current invitee search text; refreshInvitees reapplies it so a reload keeps the user's
     * filter, and an empty value shows the whole visible list.
     */
    String searchText = "";

	/**
	 * One flag per weekday, indexed 0 = Sunday through 6 = Saturday, which is Calendar.DAY_OF_WEEK
	 * minus one. bindRecurrenceDialog resets all seven each time it runs, so selections never
	 * carry over between dialog openings. The flags are copied into the Recurrence when weekly is
	 * confirmed.
	 */
	private boolean[] expandedSections = new boolean[7];
	/**
	 * Read from the EXTRA_SELF_MANAGED argument. When true, the event is taken from the fragment
	 * arguments; when false, it is taken from the activity's intent.
	 */
	private boolean					isReadOnly;

    /**
     * Always returns false.
     */
    static boolean isDebugEnabled() {
        return false;
    }

    /**
     * Clears focus first, then starts AddParticipantsActivity with request code 1, so its result
     * comes back to this fragment under that code.
     */
    static void openAddParticipants(EventEditFragment fragment) {
        fragment.expandableConcern.clearFocus();
        Intent intent = new Intent().setClass(fragment.getActivity(), AddParticipantsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Passes the event's password-lock flag, life value and current invitee list so the
        // participant screen starts from the event's state.
        intent.putExtra("com.alnomex.evgenie.EXTRA_CONFIDENTIALITY", fragment.event.isPasswordLocked());
        intent.putExtra("com.alnomex.evgenie.EXTRA_LIFE", fragment.event.getLife());
        intent.putExtra("com.alnomex.evgenie.EXTRA_PARTICIPANT_LIST", fragment.event.getInvitees());
        // Looks up the current user among the invitees by email. The admin lock is true only when
        // that user is found and has an invitee role; a missing entry or missing role leaves it
        // false.
        AddressBookPersonEntry entry = fragment.event.getInvitees()
                .findAttendee(AccountFacade.getMainEmail());
        // invitees cannot change the administration of the participant list
        intent.putExtra("com.alnomex.evgenie.edition.EXTRA_LOCK_ADMIN",
                entry != null && entry.getParticipantRole() != null && entry.getParticipantRole().isInvitee());
        fragment.startActivityForResult(intent, 1);
    }

    static void disableEditing(EventEditFragment fragment) {
        fragment.saveEdits();
    }

    /**
     * Truncating whole minutes from end minus start. For example, 90 seconds gives 1, and an end
     * before the start gives a negative value. Note that the end date is the first argument.
     */
    static int minutesBetween(Date end, Date start) {
        return (int) ((end.getTime() - start.getTime()) / 60000L);
    }

    /**
     * Inflates one participant row and wires its avatar, delete and overflow actions to the given
     * entry. The pager is used only for the read-only overflow action.
     */
    static View createParticipantView(final EventEditFragment fragment, final ViewPager pager,
            final AddressBookPersonEntry entry) {
        View view = fragment.getActivity().getLayoutInflater()
                .inflate(R.layout.edit_visit_participant_row_item_front, null);
        TextView participantText = (TextView) view.findViewById(R.id.participant_tv);
        String name;
        // The current user is shown with the localized "me" string. Others are shown by name, or
        // by email when the name is null or empty.
        if (AccountFacade.isActiveEmail(entry.getEmail())) {
            name = fragment.getResources().getString(R.string.lang_me);
        } else {
            name = entry.getName();
            if (name == null || name.length() <= 0) {
                name = entry.getEmail();
            }
        }
        // The label starts as the "undefined" string and is replaced only when the entry has a
        // role. ParticipantRoles may still return null, which leads to the "(---)" form below.
        String roleLabel = fragment.getResources().getString(R.string.undefined);
        if (entry.getParticipantRole() != null) {
            roleLabel = EventPermissions.buildRoleLabel(entry.getParticipantRole());
        }
        ImageView deleteImage = (ImageView) view.findViewById(R.id.deleteImg);
        ImageView avatarImage = (ImageView) view.findViewById(R.id.avatarImg);
        ImageView overflowImage = (ImageView) view.findViewById(R.id.participant_over_flow_imageView);
        if (roleLabel == null) {
            // The plain-text setText is immediately replaced by the HTML version: the name in the
            // invited color, then the role in parentheses in gray.
            participantText.setText(name + " (---)");
            participantText.setText(Html.fromHtml("<font color="
                    + fragment.getResources().getColor(R.color.editVisitDetail_Black_invited) + ">"
                    + name + "</font><font color="
                    + fragment.getResources().getColor(R.color.appTheme_GrayText) + "> (---)</font>"));
        } else {
            participantText.setText(name + " (" + roleLabel + ")");
            participantText.setText(Html.fromHtml("<font color="
                    + fragment.getResources().getColor(R.color.editVisitDetail_Black_invited) + ">"
                    + name + "</font><font color="
                    + fragment.getResources().getColor(R.color.appTheme_GrayText) + "> (" + roleLabel
                    + ")</font>"));
        }
        // The default avatar drawable is set before AvatarLoader is asked for this email's avatar,
        // so the image view is never left empty.
        avatarImage.setImageResource(R.drawable.avatar_);
        AvatarLoader.loadAvatar(entry.getEmail(), avatarImage);
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showParticipantActions(fragment, entry);
            }
        });
        // In edit mode the delete icon removes the participant, and the overflow icon turns into
        // an edit icon that opens the editor with editing allowed.
        if (fragment.editable) {
            deleteImage.setVisibility(View.VISIBLE);
            deleteImage.setOnClickListener(new DeleteInviteeClickListener(fragment, entry));
            overflowImage.setImageResource(R.drawable.ic_action_edit_blue);
            overflowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showParticipantEditor(fragment, entry, true);
                }
            });
        } else {
            // In read-only mode the overflow icon flips the pager to page index 1 with animation,
            // and delete is hidden.
            overflowImage.setImageResource(R.drawable.ic_overflow_blue);
            overflowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(1, true);
                }
            });
            deleteImage.setVisibility(View.GONE);
        }
        return view;
    }

    static String formatAddress(Address address) {
        String text = "";
        for (int index = 0; index < address.getMaxAddressLineIndex(); index++) {
            text = text + address.getAddressLine(index) + ", ";
        }
        return text + address.getAddressLine(address.getMaxAddressLineIndex());
    }

    /**
     * Replaces the year, month and day of the date while keeping its hour and minute, and zeroes
     * seconds and milliseconds in the default time zone. The month is Calendar's zero-based value.
     * For example, 14:35:20.500 becomes 14:35:00.000 on the chosen day.
     */
    static Date setDate(Date date, int year, int month, int day) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    static void clearFocus(View view) {
        view.clearFocus();
    }

    /**
     * Offers five responses in a fixed order. The index clicked in the dialog is the index into
     * that list, and each label comes from the enum's toString.
     */
    static void showResponseDialog(final EventEditFragment fragment) {
        fragment.selectedResponse = null;
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.select_response);
        final List<EnumInvitationResponse> list = new ArrayList<>();
        list.add(EnumInvitationResponse.PRESENT);
        list.add(EnumInvitationResponse.REMOTE);
        list.add(EnumInvitationResponse.MAYBE);
        list.add(EnumInvitationResponse.NO_BUT_KEEP_ME_POSTED);
        list.add(EnumInvitationResponse.NO_PARTICIPATION);
        CharSequence[] items = new CharSequence[list.size()];
        for (int index = 0; index < list.size(); index++) {
            items[index] = list.get(index).toString();
        }
        // The initial checked index of -1 means nothing is preselected. A click only records the
        // choice; it takes effect on OK.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fragment.selectedResponse = list.get(which);
            }
        });
        builder.setPositiveButton(fragment.getActivity().getResources().getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pressing OK without a selection keeps the previous invitationResponse.
                        if (fragment.selectedResponse != null) {
                            fragment.invitationResponse = fragment.selectedResponse;
                        }
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(fragment.getActivity().getResources().getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Opens the street-view URI for the coordinates only when connected. Otherwise it shows a
     * short toast and starts nothing.
     */
    static void openStreetView(EventEditFragment fragment, double latitude, double longitude) {
        if (fragment.isConnected()) {
            String uri = "google.streetview:cbll=" + latitude + "," + longitude + "&cbp=1,99.56,,1,-5.27&mz=21";
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } else {
            Toast.makeText(fragment.getActivity(),
                    fragment.getString(R.string.edit_visit__toast_msg__no_internet_connection), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Sets the end to start plus the given minutes. For example, a start of 10:00 with 90 gives
     * 11:30, and 0 makes the end equal the start. Negative values are ignored and leave the end
     * unchanged.
     */
    static void setDurationMinutes(EventEditFragment fragment, int minutes) {
        if (minutes >= 0) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(fragment.event.getStart());
            calendar.add(Calendar.MINUTE, minutes);
            fragment.event.setEnd(calendar.getTime());
        }
    }

    static void dispatchViewClick(EventEditFragment fragment, View view) {
        fragment.onClick(view);
    }

    /**
     * Seeds the picker from the event's end or start, depending on isStart, and applies the choice
     * only through the OK button.
     */
    static void showDatePicker(final EventEditFragment fragment, final View view, final boolean isStart) {
        fragment.expandableConcern.clearFocus();
        GregorianCalendar calendar = new GregorianCalendar();
        if (!isStart) {
            calendar.setTime(fragment.event.getEnd());
        } else {
            calendar.setTime(fragment.event.getStart());
        }
        // Left empty because the positive button set below replaces the default handler and reads
        // the picker itself.
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                // the date is applied by the positive button
            }
        };
        final DatePickerDialog dialog = DatePickerFactory.createDatePickerDialog(fragment.getActivity(), dateSetListener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getActivity().getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Reads the year, month and day directly from the picker. setDate keeps
                        // the existing time of day, so only the calendar day changes.
                        DatePicker picker = dialog.getDatePicker();
                        if (isStart) {
                            fragment.event.setStart(setDate(fragment.event.getStart(), picker.getYear(),
                                    picker.getMonth(), picker.getDayOfMonth()));
                        } else {
                            fragment.event.setEnd(setDate(fragment.event.getEnd(), picker.getYear(),
                                    picker.getMonth(), picker.getDayOfMonth()));
                        }
                        clearFocus(view);
                        fragment.updateTimeViews(true);
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, fragment.getActivity().getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.dismiss();
                    }
                });
        // Disabling cancel on outside touch means only the two buttons close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The end picker's minimum is set after show(), from the start's milliseconds. Picking a
        // new start does not move the end; only the end picker is bounded this way.
        if (!isStart) {
            // the end date cannot be before the start date
            try {
                dialog.getDatePicker().setMinDate(fragment.event.getStart().getTime());
                Calendar end = Calendar.getInstance();
                end.setTime(fragment.event.getEnd());
                refreshCalendarView(dialog.getDatePicker(), end);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Builds a titleless dialog and lets setupRecurrenceDialog wire the content and the target
     * text view before the content is attached.
     */
    static void showRecurrenceDialog(EventEditFragment fragment, TextView view) {
        Dialog dialog = new Dialog(fragment.getActivity());
        // Android requires requestFeature to be called before any content is set, so this has to
        // come before setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View contentView = fragment.getActivity().getLayoutInflater()
                .inflate(R.layout.edit_visit_recurrence_dialog, null);
        fragment.bindRecurrenceDialog(dialog, contentView, view);
        dialog.setContentView(contentView);
        dialog.show();
    }

    /**
     * Delegates to the fragment's reminder dialog for the given text view and reminder.
     */
    static void editReminder(EventEditFragment fragment, TextView view, EvEventReminder reminder) {
        fragment.setReminderText(view, reminder);
    }

    /**
     * Removes every tooltip except the given one, then hides the keyboard.
     */
    static void dismissOtherTooltips(EventEditFragment fragment, ToolTipView keptTooltip) {
        // Each tooltip is compared by identity with keptTooltip, removed, and its field set to
        // null so later checks treat it as gone. Passing null removes all eight.
        if (fragment.availabilityStateTooltip != null && fragment.availabilityStateTooltip != keptTooltip) {
            fragment.availabilityStateTooltip.remove();
            fragment.availabilityStateTooltip = null;
        }
        if (fragment.alarmTooltip != null && fragment.alarmTooltip != keptTooltip) {
            fragment.alarmTooltip.remove();
            fragment.alarmTooltip = null;
        }
        if (fragment.alarmTooltip2 != null && fragment.alarmTooltip2 != keptTooltip) {
            fragment.alarmTooltip2.remove();
            fragment.alarmTooltip2 = null;
        }
        if (fragment.startTip != null && fragment.startTip != keptTooltip) {
            fragment.startTip.remove();
            fragment.startTip = null;
        }
        if (fragment.participantTooltip != null && fragment.participantTooltip != keptTooltip) {
            fragment.participantTooltip.remove();
            fragment.participantTooltip = null;
        }
        if (fragment.availabilityMethodTooltip != null && fragment.availabilityMethodTooltip != keptTooltip) {
            fragment.availabilityMethodTooltip.remove();
            fragment.availabilityMethodTooltip = null;
        }
        if (fragment.confidentialityTooltip != null && fragment.confidentialityTooltip != keptTooltip) {
            fragment.confidentialityTooltip.remove();
            fragment.confidentialityTooltip = null;
        }
        if (fragment.lifeTooltip != null && fragment.lifeTooltip != keptTooltip) {
            fragment.lifeTooltip.remove();
            fragment.lifeTooltip = null;
        }
        // The keyboard is hidden on every call, even when no tooltip was removed.
        UiHelper.hideSoftKeyboardFromView(fragment.getActivity(), fragment.expandableConcern);
    }

    /**
     * Shows a dialog with call, SMS and email rows for the entry. Each row starts an external
     * intent built from the entry's phone number or email.
     */
    static void showParticipantActions(EventEditFragment fragment, final AddressBookPersonEntry entry) {
        final EventEditFragment owner = fragment;
        View view = fragment.getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_participant_actions, null);
        View callLayout = view.findViewById(R.id.callLayout);
        View smsLayout = view.findViewById(R.id.smsLayout);
        View emailLayout = view.findViewById(R.id.emailLayout);
        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only fills in the number in the dialer; it does not place the call.
                owner.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + entry.getNumber())));
            }
        });
        smsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + entry.getNumber())));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(owner.getActivity(), R.string.toast_cant_send_sms, Toast.LENGTH_LONG).show();
                }
            }
        });
        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                owner.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + entry.getEmail())));
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setView(view);
        // The title is the localized "user" label followed by the entry's name.
        builder.setTitle(fragment.getResources().getString(R.string.user) + ": " + entry.getName());
        builder.show();
    }

    /**
     * Opens a dialog for one participant. When editable is true, Save writes every field back into
     * the given entry object; otherwise every input is disabled and only a dismiss button is
     * offered.
     */
    static void showParticipantEditor(EventEditFragment fragment, final AddressBookPersonEntry entry,
            boolean editable) {
        RoleValueLabel[] labels = EventPermissions.getCoOwnerLabels();
        View view = UiHelper.createParticipantDialogView(fragment.getActivity(), entry, labels);
        final EditText nameEdit = (EditText) view.findViewById(R.id.textName);
        final EditText nicknameEdit = (EditText) view.findViewById(R.id.textNickname);
        final EditText numberEdit = (EditText) view.findViewById(R.id.textNumber);
        final EditText emailEdit = (EditText) view.findViewById(R.id.textEmail);
        final Spinner roleSpinner = (Spinner) view.findViewById(R.id.spinnerRole);
        final Spinner invitationStateSpinner = (Spinner) view.findViewById(R.id.spinnerParticipationInvitState);
        final CheckBox seeInviteesBox = (CheckBox) view.findViewById(R.id.canSeeInviteeListCheckBox);
        final CheckBox canInviteBox = (CheckBox) view.findViewById(R.id.canInviteCheckBox);
        final View receivesInvitationLayout = view.findViewById(R.id.receivesInvitationLayout);
        view.findViewById(R.id.receivesInvitationCheckBox);
        // Changing the role enables the "can see invitees" box and shows the "receives invitation"
        // row only for invitee roles.
        roleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                RoleValueLabel label = (RoleValueLabel) roleSpinner.getItemAtPosition(position);
                boolean invitee = label.isInvitee();
                seeInviteesBox.setEnabled(invitee);
                receivesInvitationLayout.setVisibility(invitee ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(fragment.getActivity());
        // In edit mode the email field is locked, yet Save still copies its text back into the
        // entry. This branch also requires the entry to already have a role.
        if (editable) {
            emailEdit.setEnabled(false);
            if (entry.getParticipantRole().isInvitee()) {
                seeInviteesBox.setEnabled(true);
            } else {
                seeInviteesBox.setEnabled(false);
            }
            // setCancelable(false) stops the back key from closing the dialog, so it ends only
            // through Save or Cancel.
            builder.setTitle(fragment.getResources().getString(R.string.edit_visit__edit_invitee__dialog_title))
                    .setCancelable(false).setView(view)
                    .setPositiveButton(fragment.getResources().getString(R.string.dialog_save),
                            // Save overwrites name, nickname, phone, email, role, participation
                            // type and both permission flags on the passed entry in place.
                            // Cancel leaves the entry untouched.
                            new SaveEditedInviteeClickListener(fragment, entry, nameEdit, nicknameEdit, numberEdit, emailEdit,
                                    seeInviteesBox, canInviteBox, roleSpinner, invitationStateSpinner))
                    .setNegativeButton(fragment.getResources().getString(R.string.dialog_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
        } else {
            // Read-only view: every input is disabled, and the single OK button, set in the
            // negative slot, only dismisses.
            nameEdit.setEnabled(false);
            nicknameEdit.setEnabled(false);
            numberEdit.setEnabled(false);
            emailEdit.setEnabled(false);
            roleSpinner.setEnabled(false);
            invitationStateSpinner.setEnabled(false);
            seeInviteesBox.setEnabled(false);
            canInviteBox.setEnabled(false);
            builder.setTitle(fragment.getResources().getString(R.string.edit_visit__info_invitee__dialog_title))
                    .setCancelable(false).setView(view)
                    .setNegativeButton(fragment.getResources().getString(R.string.dialog_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
        }
        builder.create().show();
    }

    /*
     * Backs the screen that shows and edits one event: it binds the event's labels, colours,
     * reminders, participants and places to views, and switches those views between read-only and
     * editable layouts. Most helpers are static methods that take the fragment as their first argument
     * and reach straight into its fields, so listener classes can drive the screen through them. The
     * event field is shared state that nearly every helper reads, so it must be set before any of them
     * run. Location work runs in stages: a GPS status callback waits for a fresh fix, applies it and
     * stops updates, while a separate task loads a map page for the stored coordinates.
     */

    /**
     * Positions are handled by number in showAlarmDurationTooltip: 0 sets a zero trigger, 1 and 2
     * go to updateAlarmFeature, 3 asks for an absolute date and time.
     */
    private ArrayList<LicenceFeature> alarmChoices;
    private View timeLayoutHeader;
    private TextView natureText;
    private SingleCamembertView stateCamembert;
    private SingleCamembertView confImage;
    private View typeColorView;
    private SingleCamembertView natureCamembert;
    private TextView stateLabel;
    private SingleCamembertView lifeCamembert;
    private TextView natureLabel;
    private TextView typeLabel;
    private List<LicenceFeature> licenceItemsSecond;
    /**
     * Saved in onSaveInstanceState and read back in onActivityCreated under the same extra key, so both methods must
     * keep the key string in sync.
     */
    private boolean conflictDialogOpened = false;
    private View manageParticipantsButton;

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
        fragment.filterInvitees(text);
    }

    /**
     * Builds a single-choice list whose entries are shifted by one against the saved places: with
     * two saved places the list holds three items, the map option at 0 and the places at 1 and 2.
     */
    static void showLocationDialog(EventEditFragment fragment, boolean forLocation) {
        List<EvgenieUserLocation> locations = DataAccess.getUserLocations();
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
        fragment.showDurationDialog(delay, fragment.getResources().getString(R.string.select_reminder_delay_title), listener);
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
        fragment.updateTimeViews(true);
    }

    static void saveAsModel(EventEditFragment fragment) {
        // Only an event that already has an id can become a model; an unsaved one gets a toast and
        // nothing is stored.
        if (fragment.event.getId() != null) {
            // The model is saved before the dialog appears, so both buttons run after the save;
            // the positive one opens the model list.
            try {
                EventController.saveAsTemplate(fragment.event);
            } catch (IllegalStateException e) {
                logger.error(e.getMessage(), e);
                Toast.makeText(fragment.getActivity(), R.string.error_occured, Toast.LENGTH_SHORT).show();
                return;
            }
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
        fragment.setupEditable();
    }

    /**
     * Drops the reference to the second alarm tooltip and always returns null.
     */
    static ToolTipView clearAlarmTooltip2(EventEditFragment fragment) {
        fragment.alarmTooltip2 = null;
        return null;
    }

    static void disableEditMode(EventEditFragment fragment) {
        fragment.saveEdits();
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
        ConfigEventConfidentiality confidentiality = (ConfigEventConfidentiality) EventConfigHolder.getInstance().getConfidentialities()
                .getByValue(fragment.event.getConfidentiality());
        fragment.confidentialityText.setText(ConfigItem.getLocalizedLabel(confidentiality));
        if (confidentiality != null) {
            // Each config kind fills its own slice of a camembert view: confidentiality FIRST,
            // state SECOND, nature THIRD and life FOURTH; the type colours a plain view instead.
            fragment.confImage.setColor(confidentiality.getOpaqueColor(), CamembertShape.Position.FIRST);
        }
        ConfigEventState state = (ConfigEventState) EventConfigHolder.getInstance().getStates().getByValue("" + fragment.event.getState());
        fragment.stateText.setText(ConfigItem.getLocalizedLabel(state));
        if (state != null) {
            fragment.stateChart.setColor(state.getOpaqueColor(), CamembertShape.Position.SECOND);
        }
        ConfigEventLife life = (ConfigEventLife) EventConfigHolder.getInstance().getLives().getByValue(fragment.event.getLife());
        fragment.categoryValueText.setText(ConfigItem.getLocalizedLabel(life));
        if (life != null) {
            fragment.categoryChart.setColor(life.getOpaqueColor(), CamembertShape.Position.FOURTH);
        }
        ConfigEventNature nature = (ConfigEventNature) EventConfigHolder.getInstance().getNatures().getByValue(fragment.event.getNature());
        fragment.natureText.setText(ConfigItem.getLocalizedLabel(nature));
        if (nature != null) {
            fragment.natureChart.setColor(nature.getOpaqueColor(), CamembertShape.Position.THIRD);
        }
        ConfigEventType type = (ConfigEventType) EventConfigHolder.getInstance().getTypes().getByValue(fragment.event.getType());
        fragment.typeText.setText(ConfigItem.getLocalizedLabel(type));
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
                alarmImage.setOnClickListener(new AlarmRemoveClickListener(fragment, row));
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
                fragment.setReminderText(durationText, alarmsAsList.get(index));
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
        fragment.alarmChoices.add(new LicenceFeature(fragment.getResources()
                .getString(R.string.reminder_on_time), true));
        fragment.alarmChoices.add(new LicenceFeature(fragment.getResources()
                .getString(R.string.reminder_before), true));
        fragment.alarmChoices.add(new LicenceFeature(fragment.getResources()
                .getString(R.string.reminder_after), true));
        fragment.alarmChoices.add(new LicenceFeature(fragment.getResources()
                .getString(R.string.reminder_select_date), 1,
                fragment.getResources().getString(R.string.action_id__reminder__relative_or_fix_time)));
        fragment.confidentialityOptions = LicenceOptions.getInstance().getConfidentialityOptions();
        fragment.licenceItemsSecond = LicenceOptions.getInstance().getLicenceItemsSecond();
        fragment.licenceItemsSixth = LicenceOptions.getInstance().getLicenceItemsSixth();
        fragment.availableFeatures = LicenceOptions.getAvailableFeatures();
        fragment.availabilityMethodOptions = LicenceOptions.getAvailabilityMethodOptions();
        fragment.availabilityOptions = LicenceOptions.getAvailabilityOptions();
        // lives and types in the configured order, which the life and type lists index by position
        fragment.lifeOptions = new ArrayList<>();
        for (int i = 0; i < EventConfigHolder.getInstance().getLives().size(); i++) {
            ConfigItem item = EventConfigHolder.getInstance().getLives().getItem(i);
            fragment.lifeOptions.add(new LicenceFeature(ConfigItem.getLocalizedLabel(item), item, LicenceOptions.getInstance().getDisabledReason(item)));
        }
        fragment.typeOptions = new ArrayList<>();
        for (int i = 0; i < EventConfigHolder.getInstance().getTypes().size(); i++) {
            ConfigItem item = EventConfigHolder.getInstance().getTypes().getItem(i);
            fragment.typeOptions.add(new LicenceFeature(ConfigItem.getLocalizedLabel(item), item, LicenceOptions.getInstance().getDisabledReason(item)));
        }
        fragment.tooltipLayout = (ToolTipRelativeLayout) fragment.rootView.findViewById(R.id.tooltipframelayout_detailView);
        fragment.tooltipLayout.setOnTouchListener(new TooltipTouchListener(fragment));
    }

    /**
     * The confirm button is always wired; the attendance button, label and editor listeners are
     * attached only when canEditAttendance allows it.
     */
    static void initAttendanceListeners(EventEditFragment fragment) {
        fragment.manageParticipantsButton.setOnClickListener(new ConfirmAttendanceClickListener(fragment, fragment.rootView,
                fragment.getResources()
                .getString(R.string.action_id__invitee_attendance__confirm_attendance_for_invitees)));
        if (fragment.canSeeInviteeList()) {
            fragment.searchParticipantsButton.setOnClickListener(new AttendanceButtonClickListener(fragment));
            fragment.endSearchText.setOnClickListener(new AttendanceLabelClickListener(fragment));
            fragment.participantSearchEdit.setOnEditorActionListener(new AttendanceEditorActionListener(fragment));
        } else {
            // The button is made invisible, not gone, so the layout around it keeps its place.
            fragment.searchParticipantsButton.setVisibility(View.INVISIBLE);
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
        if (AccountFacade.isActiveEmail(entry.getEmail())) {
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
                DateFormats.is24HourFormat()).show(fragment.getActivity().getSupportFragmentManager(), "EventDetailFragment");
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

    static ToolTipView clearConfidentialityTooltip(EventEditFragment fragment) {
        fragment.confidentialityTooltip = null;
        return null;
    }

    static ToolTipView clearAlarmTooltip(EventEditFragment fragment) {
        fragment.alarmTooltip = null;
        return null;
    }

    static void triggerParticipantUpdate(EventEditFragment fragment) {
        fragment.refreshInvitees();
    }

    static ToolTipView clearParticipantTooltip(EventEditFragment fragment) {
        fragment.participantTooltip = null;
        return null;
    }

    static ToolTipView clearAvailabilityMethodTooltip(EventEditFragment fragment) {
        fragment.availabilityMethodTooltip = null;
        return null;
    }

    static ToolTipView clearAvailabilityStateTooltip(EventEditFragment fragment) {
        fragment.availabilityStateTooltip = null;
        return null;
    }

    static ToolTipView clearLifeTooltip(EventEditFragment fragment) {
        fragment.lifeTooltip = null;
        return null;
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
            browser.loadDataWithBaseURL(AppUtils.getGoogleServicesUrl() + "/",
                    fragment.buildMapHtml(new Object[]{latitude, longitude}), "text/html", "UTF-8",
                    AppUtils.getGoogleServicesUrl() + "/");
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
        fragment.requestLocationPermission();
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
        fragment.showDurationDialog(fragment.event.getDurationInMinutes(), title, listener);
    }

    /*
     * Builds the screen that shows or edits one event. It inflates a full or compact layout, looks up
     * its views, wires every tap to a handler, and then finds the event in one of three places: the
     * saved instance state, the fragment arguments, or the host activity's intent. The loaded event
     * stays in originalEvent while a clone in event takes the edits, and the chosen mode
     * (setupEditable or saveEdits) runs after populateViews. Two background tasks then fill the
     * personal note fields, snackbars may offer deletion or account fixes, and a GPS listener
     * refreshes the location while its fix is recent. showProgress opens loading and a finally block
     * always closes it.
     */

	/**
	 * Last known location. The GPS listener reads it both to judge whether the fix is still fresh
	 * and to push it into the views, and it does nothing while this is null.
	 */
	Location						location;
	RelativeLayout					expandableInviteeLayout;
	ImageView						actionIcon;
	private TextView				actionText;
	private TextView				endTimeText;
	TextView						recurrenceText;
	private TextView				eventNoteText;
	private TextView				personalNoteView;
	private EditText				personalNoteEdit;
	private View					linkedToClickable;
	private ImageView				addParentLinkImage;
	private View					destinationHeader;
	RelativeLayout					expandableDestination;
	private View					myParticipationHeader;
	private View					participantsHeader;
	private TextView				endSearchText;
	private TextView				confidentialityText;
	private TextView				stateText;
	private SingleCamembertView		categoryChart;
	private SingleCamembertView		natureChart;
	private TextView				typeText;
	private TextView				devicesText;
	View							invitationPanel;
	private View					placeContent;
	private View					destinationContent;
	private EditText				availabilityOtherEdit;
	private TextView				availabilityDetailTv;
	private View					viewAvailabilityIndicator;
	private View					placeDestinationClickable;
	private View					destinationGeolocImage;
	View							contentTime;
	private View					startTimeRow;
	private View					durationRow;
	private View					stateLayout;
	private View					participantsTab;
	private View					destinationLayout;
	/**
	 * When non-null, it replaces the default close behaviour of actionText, and the label is then
	 * left as the layout defines it.
	 */
	private View.OnClickListener	closeClickListener;

	ImageView						mapImage;
	private ImageView				fellowImage;
	/**
	 * Start date for a new event, taken from the arguments only when that value is positive. It is
	 * null otherwise.
	 */
	private Date					defaultDate;
    /**
     * Id used to look the event up again after the reset and conflict screens return.
     */
    private String eventId;

	/**
	 * Every path returns the inflated view, even after a failure, and the finally block runs
	 * finishLoading on every one of them. The event source is chosen in this order: saved state,
	 * then fragment arguments when isReadOnly is set, then the activity intent.
	 */
	/**
	 * Collapses an expanded section content, or expands a collapsed one; the tag holds whether it
	 * is collapsed (no tag: expanded).
	 */
	private void handleHeaderClick(ViewGroup content) {
		if (content == null) {
			return;
		}
		if (Boolean.FALSE.equals(content.getTag())) {
			UiHelper.expand(content);
			content.setTag(Boolean.TRUE);
		} else {
			UiHelper.collapse(content);
			content.setTag(Boolean.FALSE);
		}
	}

	/**
	 * The action icon: edit mode is entered from the read-only screen; in edit mode it saves like
	 * the action label.
	 */
	private void discardOrRestore() {
		if (event.isArchived()) {
			showArchivedToast();
		} else if (editable) {
			actionText.performClick();
		} else {
			setupEditable();
		}
	}

	/**
	 * Saves what changed outside edit mode (response, devices) and closes; a series first asks
	 * which occurrences to save, and a refused save goes back to editing, so the screen then stays
	 * open.
	 */
	private void persistAndClose(boolean save, boolean close) {
		if (save) {
			saveEvent(false);
		}
		if (close && !editable && (event.getRecurrence() == null || event.getRecurrence().length() == 0)) {
			finishWithResult(this);
		}
	}

	@Override
	public final View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState 	)
	{
		// Missing arguments count as a full layout. The flag is read before inflation because it
		// picks which layout resource is used.
		compactLayout = getArguments() != null ? getArguments().getBoolean("com.alnomex.evgenie.EXTRA_COMPACT_LAYOUT", false) : false;

		final View view = compactLayout ? inflater.inflate(R.layout.edit_event_fragment_compact, container, false)
										: inflater.inflate(R.layout.edit_event_fragment, container, false);
		rootView = (ViewGroup) view;
		handler = new Handler();
		progressView = (ProgressView) view.findViewById(R.id.progress_linear_colors);
		progressContainer = view.findViewById(R.id.layoutProgressbar);
		// Created with this fragment as its listener. Registering the receiver is not done in this
		// method.
		connectivityReceiver = new ConnectivityReceiver(getActivity());
		connectivityReceiver.setListener(this);
		// Opens the loading state. The matching finishLoading lives in the outer finally block, so
		// it runs even when setup throws or returns early.
		showProgress();
		try
		{
			// On restore, the working copy comes from the bundle and isRestored is set. If
			// deserialising fails, the method returns the bare view before any lookup or wiring,
			// and finishLoading still runs.
			if (savedInstanceState != null)
			{
				try
				{
					this.isRestored = true;
					this.event = (EvEvent) savedInstanceState.getSerializable("com.alnomex.evgenie.EXTRA_VISIT");
				}
				catch (Exception e)
				{
					logger.error(e.getMessage(), e);
					return view;
				}
			}
			try
			{
				// If any lookup below returns null, the next call made on that view throws. The
				// outer catch then logs it and returns the view with the rest of setup skipped.
				detailHeader = this.rootView.findViewById(R.id.edit_visit_detail__detail_layout__header);
				expandableConcern = (ViewGroup) this.rootView.findViewById(R.id.expandableLayoutConcern);
				placeHeader = rootView.findViewById(R.id.edit_visit_detail__place_layout_header);
				expandablePlace = (RelativeLayout) this.rootView.findViewById(R.id.expandableLayoutPlace);
				destinationHeader = this.rootView.findViewById(R.id.edit_visit_detail__place_destination_layout_header);
				expandableDestination = (RelativeLayout) this.rootView.findViewById(R.id.expandableLayoutDestination);
				timeLayoutHeader = this.rootView.findViewById(R.id.edit_visit_detail__time_layout_header);
				expandableTime = (RelativeLayout) this.rootView.findViewById(R.id.expandableLayoutTime);
				infosHeader = this.rootView.findViewById(R.id.edit_visit_detail__infos_layout_header);
				expandableInfo = (RelativeLayout) this.rootView.findViewById(R.id.expandableLayoutInfo);
				availabilityHeader = this.rootView.findViewById(R.id.edit_visit_detail__availability_layout_header);
				expandableAvailability = (ViewGroup) this.rootView.findViewById(R.id.expandableLayoutAvailability);
				notesHeader = this.rootView.findViewById(R.id.edit_visit_detail__notes_layout_header);
				expandablePersonalNote = (ViewGroup) this.rootView.findViewById(R.id.expandableLayoutPersonalNote);
				managerHeader = this.rootView.findViewById(R.id.edit_visit_detail__manager_layout_header);
				expandableManager = (LinearLayout) this.rootView.findViewById(R.id.expandableLayoutManager);
				deviceParticipationHeader = this.rootView.findViewById(R.id.edit_visit_detail__deviceparticipation_layout_header);
				expandableDeviceParticipation = (RelativeLayout) this.rootView.findViewById(R.id.expandableLayoutDeviceParticipation);
				myParticipationHeader = this.rootView.findViewById(R.id.edit_visit_detail__myparticipation_layout_header);
				expandableMyParticipation = (RelativeLayout) this.rootView.findViewById(R.id.expandableLayoutMyParticipation);
				participantsHeader = this.rootView.findViewById(R.id.edit_visit_detail__participants_layout_header);
				expandableInviteeLayout = (RelativeLayout) this.rootView.findViewById(R.id.expandableLayoutInvitee);
				touchHandlerView = rootView.findViewById(R.id.touchHandlerView);
				scrollView = (EventDetailLockableScrollView) this.rootView.findViewById(R.id.edit_visit_detail_activity__scrollView);
				actionMenu = (FloatingActionMenu) rootView.findViewById(R.id.famMore);
				toolbar = rootView.findViewById(R.id.toolbar);
				// These two are looked up inside the toolbar view rather than the root view, so
				// the toolbar must be found first.
				actionIcon = (ImageView) toolbar.findViewById(R.id.actionImg);
				actionText = (TextView) toolbar.findViewById(R.id.actionTv);
				mapImage = (ImageView) this.rootView.findViewById(R.id.edit_visit_detail__map_imageView);
				titleEdit = (EvEditText) this.rootView.findViewById(R.id.edit_visit_detail__detail_layout__content_editText);
				linkedToText = (TextView) this.rootView.findViewById(R.id.linkedTo_textView);
				locationName = (TextView) this.rootView.findViewById(R.id.edit_visit_detail__place_layout__content_textView);
				locationNoteEdit = (EvEditText) this.rootView.findViewById(R.id.edit_visit_detail__place_layout__placeDescription_editText);
				destinationName = (TextView) this.rootView.findViewById(R.id.edit_visit_detail__place_destination_layout__content_textView);
				destinationNoteEdit = (EvEditText) this.rootView.findViewById(R.id.edit_visit_detail__place_destination_layout__placeDescription_editText);
				this.startDateText = (TextView) this.rootView.findViewById(R.id.edit_visit_detail__startdate);
				this.endDateText = (TextView) this.rootView.findViewById(R.id.edit_visit_detail__enddate);
				durationText = (TextView) this.rootView.findViewById(R.id.textViewDuration);
				this.startTimeText = (TextView) this.rootView.findViewById(R.id.edit_visit_detail__start_txv);
				this.endTimeText = (TextView) this.rootView.findViewById(R.id.edit_visit_detail__end_txv);
				recurrenceText = (TextView) this.rootView.findViewById(R.id.recurrence_value);
				eventNoteText = (TextView) this.rootView.findViewById(R.id.event_note_textView);
				noteEdit = (EditText) this.rootView.findViewById(R.id.event_note_editText);
				personalNoteView = (TextView) this.rootView.findViewById(R.id.edit_visit_detail__personal_notes_layout__content_textView);
				personalNoteEdit = (EditText) this.rootView.findViewById(R.id.edit_visit_detail__personal_notes_layout__content_editText);
				linkedToClickable = rootView.findViewById(R.id.linkedTo_clickableLayout);
				deleteParentLinkImage = (ImageView) this.rootView.findViewById(R.id.deleteParentLink_img);
				addParentLinkImage = (ImageView) this.rootView.findViewById(R.id.addParentLink_img);
				placeClickable = this.rootView.findViewById(R.id.place_clickableLayout);
				placeGeolocImage = (ImageView) this.rootView.findViewById(R.id.geoloc_img);
				placeDestinationClickable = rootView.findViewById(R.id.place_destination_clickableLayout);
				destinationGeolocImage = rootView.findViewById(R.id.geoloc_destination_img);
				contentTime = rootView.findViewById(R.id.contentTime);
				// The date, time and duration rows are searched only within contentTime, not
				// across the whole root view.
				startDateRow = contentTime.findViewById(R.id.event_detail_select_start_date_layout);
				startTimeRow = contentTime.findViewById(R.id.event_detail_select_start_time_layout);
				endDateLayout = contentTime.findViewById(R.id.event_detail_select_end_date_layout);
				endTimeLayout = contentTime.findViewById(R.id.event_detail_select_end_time_layout);
				durationRow = contentTime.findViewById(R.id.layoutDuration);
				alarmRow = contentTime;
				recurrenceLayout = rootView.findViewById(R.id.edit_visit_detail__time_layout_content_recurrence);
				participationText = (TextView) this.rootView.findViewById(R.id.myParticipationTv);
				confLayout = rootView.findViewById(R.id.edit_visit_detail__info_layout__content_conf);
				stateLayout = rootView.findViewById(R.id.edit_visit_detail__info_layout__content_state);
				categoryLayout = rootView.findViewById(R.id.edit_visit_detail__info_layout__content_category);
				typeLayout = rootView.findViewById(R.id.edit_visit_detail__info_layout__content_type);
				participantsTab = rootView.findViewById(R.id.edit_visit_detail__participants_tab);
				addAlarmAction = rootView.findViewById(R.id.addAlarmAction);
				alarmsContainer = (LinearLayout) rootView.findViewById(R.id.extraAlarms);
				this.destinationLayout = rootView.findViewById(R.id.edit_visit_detail__destination_layout);
				managersLayout = rootView.findViewById(R.id.edit_visit_detail__managers_layout);
				// The owner, creator, organizer, moderator and co-owner views are searched within
				// managersLayout.
				ownerLayout = managersLayout.findViewById(R.id.ownerLayout);
				creatorLayout = managersLayout.findViewById(R.id.creatorLayout);
				organizerLayout = managersLayout.findViewById(R.id.organizerLayout);
				moderatorContainer = (LinearLayout) managersLayout.findViewById(R.id.moderatorContainer);
				coOwnersLayout = (LinearLayout) managersLayout.findViewById(R.id.coownerContainer);
				countLabel = (TextView) rootView.findViewById(R.id.textViewInviteeCount);
				countIcon = (ImageView) rootView.findViewById(R.id.imageViewInviteeCount);
				inviteeContainer = (LinearLayout) rootView.findViewById(R.id.inviteeListLayout);
				manageParticipantsButton = rootView.findViewById(R.id.manageParticipants);
				participantSearchLayout = rootView.findViewById(R.id.participantSearchLayout);
				// The end label and the search field are searched within participantSearchLayout.
				endSearchText = (TextView) participantSearchLayout.findViewById(R.id.endSearchTextView);
				participantSearchEdit = (EditText) participantSearchLayout.findViewById(R.id.participantSearchEditText);
				searchParticipantsButton = rootView.findViewById(R.id.searchParticipants);
				confidentialityText = (TextView) rootView.findViewById(R.id.edit_visit_detail__info_layout__content_conf_tv2);
				confImage = (SingleCamembertView) rootView.findViewById(R.id.edit_visit_detail__info_layout__content_conf_imageView);
				stateText = (TextView) rootView.findViewById(R.id.edit_visit_detail__info_layout__content_state_tv2);
				stateChart = (SingleCamembertView) rootView.findViewById(R.id.edit_visit_detail__info_layout__content_state_imageView);
				categoryValueText = (TextView) rootView.findViewById(R.id.edit_visit_detail__info_layout__content_category_tv2);
				categoryChart = (SingleCamembertView) rootView.findViewById(R.id.edit_visit_detail__info_layout__content_category_imageView);
				natureText = (TextView) rootView.findViewById(R.id.edit_visit_detail__info_layout__content_nature_tv2);
				natureChart = (SingleCamembertView) rootView.findViewById(R.id.edit_visit_detail__info_layout__content_nature_imageView);
				typeText = (TextView) rootView.findViewById(R.id.edit_visit_detail__info_layout__content_type_tv2);
				typeColorView = rootView.findViewById(R.id.edit_visit_detail__info_layout__content_type_vertical_line);
				devicesParticipationLayout = rootView.findViewById(R.id.edit_visit_detail__devices_participation_layout);
				devicesText = (TextView) devicesParticipationLayout.findViewById(R.id.devicesTv);
				invitationPanel = rootView.findViewById(R.id.edit_visit_detail__myparticipation_layout);
				missedParticipationText = (TextView) invitationPanel.findViewById(R.id.missedPaticipationTv);
				originParticipationText = (TextView) invitationPanel.findViewById(R.id.originParticipationState);
				placeContent = rootView.findViewById(R.id.edit_visit_detail__place_layout_content);
				destinationContent = rootView.findViewById(R.id.edit_visit_detail__place_destination_layout_content);
				availabilityOtherEdit = (EditText) rootView.findViewById(R.id.edit_visit_detail__availability_content_other_editTxt);
				availabilityLabel = (TextView) rootView.findViewById(R.id.edit_visit_detail__availability_content_state_tv);
				availabilityDetailTv = (TextView) rootView.findViewById(R.id.edit_visit_detail__availability_content_onlyby_tv);
				availabilityResultText = (TextView) rootView.findViewById(R.id.edit_visit_detail__availability_content_result_tv);
				otherEventsText = (TextView) rootView.findViewById(R.id.textViewOtherEvents);
				viewAvailabilityIndicator = rootView.findViewById(R.id.viewAvailabilityIndicator);
				fellowImage = (ImageView) this.rootView.findViewById(R.id.edit_visit_detail__fellow_imageView);
				destinationRow = destinationGeolocImage;
				travelDestinationLayout = destinationLayout;
				initLicenceOptions(this);

				// linkedToClickable, deleteParentLinkImage and addParentLinkImage all lead to the same
				// doLinkTo(null) call.
				linkedToClickable.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (editable) openParentEventSelection(EventEditFragment.this); } });
				// Each section header looks up its content child at click time inside the header
				// itself, and hands that child to handleHeaderClick rather than the expandable
				// container field.
				detailHeader.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.detailHeader.findViewById(R.id.layoutContent)); }});
				placeHeader.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.placeHeader.findViewById(R.id.edit_visit_detail__place_layout_content)); }});
				destinationHeader.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.destinationHeader.findViewById(R.id.edit_visit_detail__place_destination_layout_content)); }});
				timeLayoutHeader.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.timeLayoutHeader.findViewById(R.id.edit_visit_detail__time_layout_content)); }});
				infosHeader.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.infosHeader.findViewById(R.id.edit_visit_detail__nature_layout_content2)); }});
				availabilityHeader.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.availabilityHeader.findViewById(R.id.edit_visit_detail__availability_layout_content)); }});
				notesHeader.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.notesHeader.findViewById(R.id.edit_visit_detail__personal_notes_layout_content)); }});
				managerHeader.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.managerHeader.findViewById(R.id.edit_visit_detail__manager_layout_content)); }});
				deviceParticipationHeader.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.deviceParticipationHeader.findViewById(R.id.edit_visit_detail__devices_participation_layout_content)); }});
				myParticipationHeader.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.myParticipationHeader.findViewById(R.id.edit_visit_detail__myparticipation_layout_content)); }});
				participantsHeader.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.participantsHeader.findViewById(R.id.edit_visit_detail__participants_layout_content)); }});
				deleteParentLinkImage.setOnClickListener(new UnlinkParentEventClickListener(this));
				addParentLinkImage.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openParentEventSelection(EventEditFragment.this); } });
				// The icon and the row both lead to onLocationTap, and the destination icon and
				// row below both lead to onDestinationTap, so either target works as the touch
				// area.
				placeGeolocImage.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { checkGeolocation(EventEditFragment.this); } });
				placeClickable.setOnClickListener(new ChooseLocationClickListener(this));
				destinationGeolocImage.setOnClickListener(new ChooseDestinationClickListener(this));
				placeDestinationClickable.setOnClickListener(new ChooseDestinationClickListener(this));
				// startDateRow opens the start date picker, startTimeRow the start time picker,
				// endDateLayout the end date picker, endTimeLayout the end time picker, and
				// durationRow the duration picker.
				startDateRow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (editable) showDatePicker(EventEditFragment.this, v, true); } });
				endDateLayout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (editable) showDatePicker(EventEditFragment.this, v, false); } });
				startTimeRow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (editable) showTimePicker(EventEditFragment.this, v, true); } });
				endTimeLayout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (editable) showTimePicker(EventEditFragment.this, v, false); } });
				durationRow.setOnClickListener(new ChooseDurationClickListener(this));
				// The recurrence row leads to onPullTap.
				recurrenceLayout.setOnClickListener(new ChooseRecurrenceClickListener(this));
				confLayout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (editable) EventEditFragment.this.onClick(v); } });
				stateLayout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (editable) EventEditFragment.this.onClick(v); } });
				categoryLayout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { if (editable) EventEditFragment.this.onClick(view); } });
				typeLayout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (editable) EventEditFragment.this.onClick(v); } });
				participationText.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { EventEditFragment.this.onClick(v); } });
				participantsTab.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (editable) openAddParticipants(EventEditFragment.this); } });
				addAlarmAction.setOnClickListener(new AddAlarmClickListener(this));
				// Taps on the title and on the note views open their dedicated edit handlers, not
				// inline editing.
				titleEdit.setOnClickListener(new TitleEditModeClickListener(this));
				locationNoteEdit.setOnClickListener(new LocationNoteEditModeClickListener(this));
				destinationNoteEdit.setOnClickListener(new DestinationNoteEditModeClickListener(this));
				eventNoteText.setOnClickListener(new EventNoteEditModeClickListener(this));
				personalNoteView.setOnClickListener(new PersonalNoteEditModeClickListener(this));

				// With no arguments the flag defaults to false, which sends loading down the
				// intent path.
				if (getArguments() != null)
				{
					isReadOnly = getArguments().getBoolean("com.alnomex.evgenie.EXTRA_SELF_MANAGED", false);
				}
				else
				{
					isReadOnly = false;
				}
				// Argument path. The loaded event is cloned into event only when nothing was
				// restored, so a restored working copy always wins over the arguments.
				if (isReadOnly)
				{
					this.originalEvent = (EvEvent) getArguments().getSerializable("com.alnomex.evgenie.EXTRA_VISIT");
					if (!this.isRestored && this.originalEvent != null)
					{
						this.event = this.originalEvent.clone();
					}
					// No event from either source means creating one with nature NATURE_PLANNED, delay 0, and
					// no intent or template. For example, a start date of -1 (absent) or 0 fails
					// the positive test, so defaultDate is cleared and populateViews runs right
					// after creation. A positive date sets defaultDate first and leaves
					// populateViews to createOrLoadEvent's own flow.
					if (this.event == null)
					{
						long initialStartDate = getArguments().getLong("com.alnomex.evgenie.EXTRA_START_DATE", -1L);
						if (initialStartDate > 0L)
						{
							defaultDate  = new Date(initialStartDate);
							defaultDate = this.defaultDate;
							this.event = null;
							this.createOrLoadEvent( null, EvEvent.NATURE_PLANNED, 0, null );
						}
						else
						{
							defaultDate = null;
							this.createOrLoadEvent( null, EvEvent.NATURE_PLANNED, 0, null );
							populateViews();
						}
					}
					else
					{
						// Existing event: the views are filled first, then the editable flag picks
						// between entering edit mode and saveEdits.
						populateViews();
						if (this.editable)
						{
							this.setupEditable();
						}
						else this.saveEdits();
					}
				}
				else
				{
					// Intent path. The label for the previous screen falls back to the generic
					// back string when the caller sent none.
					Intent intent = getActivity().getIntent();
					final String callerActivityName = intent.getStringExtra("com.alnomex.evgenie.VisitActivityName");
					if (callerActivityName != null)
					{
						this.activityName = callerActivityName;
					}
					else
					{
						this.activityName = getString(R.string.edit_visit__back);
					}

					// A non-null action other than creating means an existing event is opened by
					// its id. A null action or the creating action goes to the creation branch at
					// the end.
					String actionToDo = intent.getStringExtra("com.alnomex.evgenie.VisitActionToDo");
					if (actionToDo != null && !"com.alnomex.evgenie.VisitActionCreating".equals(actionToDo))
					{
						this.eventId = intent.getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID");
						// This rereads the same extra as actionToDo, so it is non-null and not the
						// creating action in this branch.
						final String actionToDo2 = intent.getStringExtra("com.alnomex.evgenie.VisitActionToDo");
						// Model mode reads the event straight from DataStore and skips the
						// pull-state and invitation bookkeeping below.
						if (isModelMode())
						{
							this.originalEvent = DataAccess.getEventTemplate(eventId);
						}
						else
						{
							// A missing event triggers showErrorAndExit here. The null check
							// further down applies to both lookups, so a model-mode miss also ends
							// in showErrorAndExit.
							this.originalEvent = EventController2.findEvent(eventId);
							if (this.originalEvent == null)
							{
								showErrorAndExit(getResources().getString(R.string.toast_visit_not_found));
							}
							else
							{
								EventDeviceData pd = EventController.getDeviceData(this.originalEvent);
								// Opening an event that arrived new or updated marks its device
								// data SYNCED. It then saves that to both CouchbaseStore and
								// DataStore with a pull event whose two id arguments are both the
								// event id and whose kind is EventData.
								if (pd.getPullState() == EnumPullState.NEW_INCOMING ||
									pd.getPullState() == EnumPullState.UPDATED)
								{
									EventDeviceData newPd = EventController.getDeviceData(this.originalEvent);
									newPd.setPullState(EnumPullState.SYNCED);
									DocumentPullEvent dpe = new DocumentPullEvent(this.originalEvent.getId(), this.originalEvent.getId(), "EventData");
									DataAccess.applyDocumentPull(newPd, dpe);
								}
								// Runs only when getInviteeEntry returns an entry. A SENT
								// invitation becomes VIEWED and is saved, while any other state is
								// left as it is.
								if (this.getInviteeEntry() != null)
								{
									 EventInvitation ei = EventInvitations.getEventInvitation(this.originalEvent);
									 if (ei != null)
									 {
										 if (ei.getState() == EventInvitation.EnumInvitationState.SENT)
										 {
											 ei.setState(EventInvitation.EnumInvitationState.VIEWED);
											 DataAccess.saveInvitation(ei);
										 }
									 }
								}
							}
						}
						if (this.originalEvent == null)
						{
							showErrorAndExit(getResources().getString(R.string.toast_visit_not_found));
						}
						else
						{
							// The clone is skipped after a restore. If cloning throws, the error
							// is logged and event keeps whatever it held, which on a first load is
							// null.
							try 
							{
								if (!this.isRestored)
								{
									this.event = this.originalEvent.clone();
								}
							}
							catch (Exception e) 
							{
								logger.error(e.getMessage(), e);
							}

							// After the views are filled, only the editing action enters edit
							// mode. Any other non-creating action sets editingVisit false and
							// calls saveEdits.
							populateViews();
							if (actionToDo2.equals("com.alnomex.evgenie.VisitActionEditing"))
							{
								this.editingVisit = true;
								this.setupEditable();
							}
							else
							{
								this.editingVisit = false;
								this.saveEdits();
							}
						}
					}
					else
					{
						// Creation path. The intent may carry an event to start from, and nature
						// and delay default to NATURE_PLANNED and 0 when absent.
						EvEvent passedEvent = (EvEvent) intent.getSerializableExtra("com.alnomex.evgenie.EXTRA_VISIT");
						this.createOrLoadEvent( intent,
								                intent.getIntExtra("com.alnomex.evgenie.EXTRA_NATURE", EvEvent.NATURE_PLANNED),
								                intent.getIntExtra("com.alnomex.evgenie.EXTRA_VISIT_DELAY", 0), passedEvent
							   );
					}
				}
				// needs the loaded event (who may search its participants)
				initAttendanceListeners(this);
				// Stored in the static fields, so every instance sees the size measured by the
				// most recent onCreateView.
				final Display display = getActivity().getWindowManager().getDefaultDisplay();
				displayWidth = display.getWidth();
				displayHeight = display.getHeight();
				// Archived events hide the action icon. A null event takes the else branch, so the
				// icon still gets its discardOrRestore listener.
				if (this.event != null && this.event.isArchived())
				{
					this.actionIcon.setVisibility(View.GONE);
				}
				else
				{
					this.actionIcon.setOnClickListener(new View.OnClickListener()	
					{
						@Override
						public void onClick(final View v) 
						{	
							discardOrRestore();
						}
		            });
				}

				// Without a custom close listener, the label is set to the close string.
				if (closeClickListener != null)
				{
					this.actionText.setOnClickListener(closeClickListener);
				}
				else
				{
					this.actionText.setText(R.string.close);
					this.actionText.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(final View v) 
						{	
							// The label saves edits when the screen is editable, and otherwise
							// calls persistAndClose with both flags true.
							if (EventEditFragment.this.editable)
							{
								EventEditFragment.this.saveEdits();
							}
							else
							{
								EventEditFragment.this.persistAndClose(true, true);
							}
						}
		            });

				}
				mapImage.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						openMapNavigation();
					}
				});
				fellowImage.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						if (event != null && event.getLocation() != null && event.getLocation().getLatitude() != null
								&& event.getLocation().getLongitude() != null) {
							openStreetView(EventEditFragment.this, event.getLocation().getLatitude(), event.getLocation().getLongitude());
						}
					}
				});
				// Reached on every load path that gets this far, whether the event was restored,
				// loaded or created.
				this.showResponseMissingSnackbar();
				UiHelper.hideSoftKeyboardFromView(getActivity(), rootView);

				// The background tap that hides the soft keyboard is wired only when an event
				// exists.
				if (this.event != null)
				{
					try
					{
						touchHandlerView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(final View v) 
							{	
								UiHelper.hideSoftKeyboardFromView(getActivity(), rootView);
							}
						});

					}
					catch (Exception e)
					{
						logger.error(e.getMessage(), e);
					}
				}

				try
				{
					// When event is null this call throws, and the local catch logs it, so neither
					// note task is started but setup continues.
					if (this.event.getId() != null)
					{
						// In the background, finds the attendee whose email matches one of the
						// active account emails and returns that entry's specific note.
						// onPostExecute runs on the UI thread and writes the note into
						// personalNoteView, and a null result leaves the view unchanged.
						new AsyncTask<Void, Void, String>() 
						{
							@Override 
							protected void onPostExecute(final String result) 
							{ 
								if (result != null)
								{
									personalNoteView.setText(result);
								}
								super.onPostExecute(result);
							}

							@Override
							protected String doInBackground(Void...params) 
							{
								try
								{
									AddressBookPersonEntry pe =  EventEditFragment.this.event.getInvitees().findAttendee(AccountFacade.getActiveEmails());
									return pe != null ? (String) pe.get("specificNote") : null;
								}
								catch (Exception e)
								{
									logger.error(e.getMessage(), e);
									return null;
								}
							}

						}.execute(new Void[0]);
					}					
				}
				catch (Exception e)
				{
					logger.error(e.getMessage(), e);
				}

				try
				{
					if (this.event.getId() != null)
					{
						// Same attendee lookup as the task above, but it returns the general note
						// into personalNoteEdit. The two tasks run independently, so either may
						// finish first.
						new AsyncTask<Void, Void, String>() 
						{
							@Override 
							protected void onPostExecute(final String result) 
							{ 
								if (result != null)
								{
									EventEditFragment.this.personalNoteEdit.setText(result);
								}
								super.onPostExecute(result);
							}

							@Override
							protected String doInBackground(Void...params) 
							{
								try
								{
									AddressBookPersonEntry pe =  EventEditFragment.this.event.getInvitees().findAttendee(AccountFacade.getActiveEmails());
									return pe != null ? (String) pe.get("note") : null;
								}
								catch (Exception e)
								{
									logger.error(e.getMessage(), e);
									return null;
								}
							}

						}.execute(new Void[0]);
					}					
				}
				catch (Exception e)
				{
					logger.error(e.getMessage(), e);
				}

				// sections start expanded
				try
				{
					expandableConcern.setTag(true);
					expandablePlace.setTag(true);
					expandableDestination.setTag(true);
					expandableTime.setTag(true);
					expandableInfo.setTag(true);
					expandableAvailability.setTag(true);
					expandablePersonalNote.setTag(true);
					expandableManager.setTag(true);
					expandableDeviceParticipation.setTag(true);
					expandableMyParticipation.setTag(true);
					expandableInviteeLayout.setTag(true);
				}
				catch (Exception e)
				{
					logger.error(e.getMessage(), e);
				}

				// Deletion prompts, map refresh and account reminders happen only on first
				// creation, never after a restore.
				if (savedInstanceState == null)
				{
					// An event with an id returns here either way: refreshMap runs unless deletion
					// is in progress. Only events without an id go on to the account checks.
					if (this.event != null && this.event.getId() != null)
					{
						if (this.event.isDeletionInProgress())
						{
							if (this.event.getId() != null)
							{
								AddressBookPersonEntry pe = this.event.getInvitees().findAttendee(AccountFacade.getActiveEmails());
								// The delete prompt appears only when the current user's attendee
								// entry has an owner role and every invitee has confirmed
								// deletion. The snackbar stays until dismissed, its text is
								// wrapped in a white font tag through Html.fromHtml, and its
								// action deletes the event.
								if(pe != null && pe.getParticipantRole().isOwner() && EventController.isDeletionComplete(this.event))
								{
									final String msg = getResources().getString(R.string.all_invitees_confirmed_event_deletion);
									Snackbar.make(rootView.findViewById(R.id.coordinatorLayout), Html.fromHtml("<font color=\"#ffffff\">" + msg + "</font>"), Snackbar.LENGTH_INDEFINITE).setAction(R.string.delete, new View.OnClickListener() { @Override public void onClick(View v) { EventNativeController.getInstance().deleteEventById(getActivity(), event.getId()); } }).show();
								}
							}
							return view;
						}
						refreshMap();
						return view;
					}
					// The account reminders are skipped in the compact layout.
					if (!compactLayout)
					{
						try
						{
							final UserAccount account = AccountFacade.getAccount();
							if (account != null)
							{
								// A missing, empty or placeholder main email shows a long snackbar
								// whose action opens account editing. In that case the name check
								// is skipped.
								if (account.getMainEmail() == null || "".equals(account.getMainEmail()) || "me@mail.example".equals(account.getMainEmail()))
								{
									final Snackbar snack = Snackbar.make(rootView.findViewById(R.id.coordinatorLayout), getResources().getString(R.string.missing_email_dialog_message), Snackbar.LENGTH_LONG);
									snack.setAction(R.string.customize, new View.OnClickListener()	
									{
										@Override
										public void onClick(final View v) 
										{	
									        	new MissingEmailClickListener(EventEditFragment.this, account).onClick(v);
										}
							        });
									snack.show();
								}
								else 
								{
									// The flag becomes true only when both names are null or blank
									// after trimming. For example, a first name of "  " and a null
									// last name show the name snackbar, while a first name of "A"
									// with a null last name does not.
									boolean nameMissing = false;
									if (account != null)
									{
										String firstName = account.getFirstName();
										String lastName =account.getLastName();
										boolean fNI = (firstName == null || "".equals(firstName.trim()));
										boolean lNI = (lastName == null || "".equals(lastName.trim()));
										nameMissing = (fNI && lNI);
									}
									if (nameMissing)
									{
										final Snackbar snack = Snackbar.make(rootView.findViewById(R.id.coordinatorLayout), getResources().getString(R.string.missing_name_dialog_message), Snackbar.LENGTH_LONG);
										snack.setAction(R.string.customize, new View.OnClickListener()	
										{
											@Override
											public void onClick(final View v) 
											{	
										        	new MissingNameClickListener(EventEditFragment.this).onClick(v);
										}});
										snack.show();
									}
								}
							}
						}
						catch (Exception e)
						{
							logger.error(e.getMessage(), e);
						}
					}
				}
				return view;
			}
			catch (Exception e)
			{
				logger.error(e.getMessage(), e);
				return view;
			}
		}
		finally
		{
			// Runs on every return from the outer try, including the early return after a failed
			// restore and the returns from the deletion and map branches.
			hideProgress();	
		}
	}

    /*
     * Shows an event and switches it into edit mode. An untouched originalEvent and a working copy in
     * event are built or loaded, the views are filled from the working copy, and the controls are then
     * unlocked. The DatabaseManager singleton is observed from onActivityCreated until onDestroyView. A change to the
     * same event id either reloads the screen or, while the fragment is paused, only sets a flag. GPS
     * listeners keep the last known location until a recent fix is confirmed, then apply it and remove
     * themselves. Saved state carries the working event and whether the conflict dialog was open.
     */
    uk.co.senab.photoview.PhotoViewAttacher photoAttacher;
    private View destinationRow;

    /**
     * Shows a response prompt only for an event that already has an id and whose invitation still
     * has no response. Any failure is logged and no prompt appears.
     */
    private void showResponseMissingSnackbar() {
        try {
            if (responseSnackbar != null && responseSnackbar.isShown()) {
                responseSnackbar.dismiss();
            }

            // An event without an id has no invitation to look up, so nothing is shown for it.
            if (event.getId() != null) {
                EventInvitation eventInvitation = EventInvitations.getEventInvitation(event);
                // The constant is on the left of equals, so an invitation with a null response
                // simply doesn't match instead of throwing.
                if (eventInvitation != null && EnumInvitationResponse.NO_RESPONSE.equals(eventInvitation.getInvitationResponse())) {
                    responseSnackbar = Snackbar.make(rootView.findViewById(R.id.coordinatorLayout),
                            Html.fromHtml("<font color=\"#ffffff\">" + getResources().getString
                                    (R.string.response_missing) + "</font>"), Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.choose_response, new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    showResponseDialog(EventEditFragment.this);
                                }
                            });

                    responseSnackbar.show();
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DatabaseManager db = DatabaseManager.getInstance();
        db.addObserver(this);

        if (savedInstanceState != null) {
            conflictDialogOpened = savedInstanceState
                    .getBoolean("com.alnomex.evgenie.EXTRA_CONFLICT_DIALOG_OPENED", false);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
    public final void onDestroyView() {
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
            super.onDestroyView();
        }
    }

    /**
     * Each listener is removed and then nulled, so a repeated call skips whatever is already gone.
     */
    void stopLocationUpdates() {
        try {
            LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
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
                    showErrorAndExit(getResources().getString(R.string.toast_visit_not_found));
                } else {
                    event = EventController2.findEvent(originalEvent.getId());
                    // The refresh goes through runOnUiThread, so views are touched on the UI
                    // thread no matter which thread delivered the change.
                    getActivity().runOnUiThread(new RefreshRunnable(this));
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
        return getActivity().getIntent().getBooleanExtra("com.alnomex.evgenie.EXTRA_IS_MODEL", false);
    }

    /**
     * Picks the source of originalEvent in this order: model mode, then a cached event, then the
     * intent, then defaults from defaultDate alone. It then fills the views and switches them to
     * edit mode, in that order.
     */
    private void createOrLoadEvent(Intent intent, int natureCode, int dayOffset, EvEvent cachedEvent) {
        creating = true;
        if (isModelMode()) {
            // In model mode the intent's start time is passed along as it is, while a missing
            // intent passes -1 and true instead.
            if (intent != null) {
                this.originalEvent = ModelFactory.createNewModelDetail(natureCode, defaultDate, false,
                        intent.getLongExtra("com.alnomex.evgenie.EXTRA_START_DATE", -1));
            } else {
                this.originalEvent = ModelFactory.createNewModelDetail(natureCode, defaultDate, true, -1);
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
            this.originalEvent = EvEventFactory.createNewEvent(natureCode, defaultDate, dayOffset);
        } else {
            originalEvent = EvEventFactory.createNewEvent(natureCode, defaultDate, dayOffset);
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
                    checkGeolocation(EventEditFragment.this);
                }
            });
        }
    }

    /**
     * The photo helper is set up on mapImage first, then every text field is filled from the
     * working event inside one runnable run on the UI thread.
     */
    final void populateViews() {
        photoAttacher = new uk.co.senab.photoview.PhotoViewAttacher(mapImage);
        photoAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                loadMapAsync();

                refreshConfigLabels(EventEditFragment.this);
                buildAlarmRows(EventEditFragment.this);

                titleEdit.setText(event.getTitle());

                // A parent id whose parent event cannot be found is cleared on the working event,
                // so a dangling link is not kept.
                if (event.getParentEventId() != null) {
                    EvEvent parent = EventController.getInstance().getParentEvent(event);
                    if (parent != null) {
                        linkedToText.setText(parent.getTitle());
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

                startTimeText.setText(getResources().getString(R.string.edit_visit__detail_activity_time_at)
                        + " " + DateFormats.formatTime(event.getStart()));
                endTimeText.setText(getResources().getString(R.string.edit_visit__detail_activity_time_at) + " "
                        + DateFormats.formatTime(event.getEnd()));

                // A null or empty recurrence string is shown as the single-visit label.
                if (event.getRecurrence() != null
                        && event.getRecurrence().length() > 0) {
                    recurrenceText.setText(EventController.getInstance().parseRecurrence(event).toString());
                } else {
                    recurrenceText.setText(getResources().getString(R.string.edit_visit__recurrence_single_visit));
                }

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

                refreshMap();

                showInvitationStatus(EventEditFragment.this, null);

                refreshDevicesText();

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
                deleteParentLinkImage.setVisibility(View.VISIBLE);

                addParentLinkImage.setVisibility(View.VISIBLE);

                locationNoteEdit.setEditable(true);

                placeGeolocImage.setVisibility(View.VISIBLE);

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
                                                showAlarmDurationTooltip(alarmRows.get(index));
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

                applyEditableBackgrounds(true);

                // Set after the views are switched and before setupActionButtons and
                // updateAvailabilityViews, so those later steps already see edit mode.
                editable = true;

                setupActionButtons();

                updateAvailabilityViews();

                // For an Instant event the start date and time, end date and time, and alarm duration
                // controls stop responding. The start fields are disabled and the alarm duration
                // text is cleared.
                if (event.getNature().equals("Instant") && editable) {
                    View alarmDurationLayout = alarmRow
                            .findViewById(R.id.edit_visit_detail__time_layout__content_alarm_duration);
                    TextView alarmDurationText = (TextView) alarmDurationLayout
                            .findViewById(R.id.edit_visit_detail__alarm_duration);

                    startDateRow.setClickable(false);

                    startTimeRow.setClickable(false);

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
        Toast.makeText(getActivity(), R.string.cant_edit_event_is_archived, Toast.LENGTH_LONG).show();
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
            d = getResources().getDrawable(R.drawable.ic_today_grey_500_18dp);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicWidth());
            tv.setCompoundDrawables(d, null, null, null);

        } else if (trig == 0) {
            reminderText = getResources().getString(R.string.reminder_on_time);
            d = getResources().getDrawable(R.drawable.ic_alarm_grey_500_18dp);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicWidth());
            tv.setCompoundDrawables(d, null, null, null);

        } else if (trig < 0) {
            // The signed trigger is passed to the formatter as it is, so a trigger of -30 formats
            // 30 minutes with its sign for the "before" text.
            String durationText = GeneralUtils.formatDurationWithMinutes(trig, true);
            reminderText = getResources().getString(R.string.reminder_duration_before,
                    durationText);
            d = getResources().getDrawable(R.drawable.ic_restore_grey_500_18dp);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicWidth());
            tv.setCompoundDrawables(d, null, null, null);

        } else {
            String durationText = GeneralUtils.formatDurationWithMinutes(trig, true);
            reminderText = getResources().getString(R.string.reminder_duration_after,
                    durationText);
            d = getResources().getDrawable(R.drawable.ic_update_grey_500_18dp);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicWidth());
            tv.setCompoundDrawables(d, null, null, null);
        }

        tv.setText(reminderText);
    }

    /**
     * A Travel event shows the destination layout and, when animate is true, scrolls to it and plays the
     * repeat animation. Any other type clears the destination on the working event and removes the
     * row from rootView.
     */
    private void setTravelVisible(boolean animate) {
        if ("Travel".equals(event.getType())) {
            travelDestinationLayout.setVisibility(View.VISIBLE);
            if (animate) {
                scrollView.smoothScrollTo(0, travelDestinationLayout.getTop());
                Animation anim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_repeat_x3);
                travelDestinationLayout.startAnimation(anim);
            }

        } else {
            event.setDestination(null);
            travelDestinationLayout.setVisibility(View.GONE);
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
            View layout = getActivity().getLayoutInflater().inflate(R.layout.visit_detail_manager_item, null);

            bindPersonEntry(layout, entry);
            moderatorContainer.addView(layout);
        }

        Map<String, AddressBookPersonEntry> coOwners = event.getInvitees().getCoOwners();
        // Co-owners are always rebuilt. An empty map produces one placeholder row with the
        // no-co-owner text and no avatar.
        if (coOwners.size() == 0) {
            coOwnersLayout.removeAllViews();

            View layout = getActivity().getLayoutInflater().inflate(R.layout.visit_detail_manager_item, null);
            bindPersonView(layout, null, getResources().getString(R.string.no_coowner));

            coOwnersLayout.addView(layout);
        } else {
            coOwnersLayout.removeAllViews();

            for (final AddressBookPersonEntry entry : coOwners.values()) {
                View layout = getActivity().getLayoutInflater().inflate(R.layout.visit_detail_manager_item, null);

                bindPersonEntry(layout, entry);
                coOwnersLayout.addView(layout);
            }
        }
    }

    /**
     * Uses the generic missing text when the entry is null.
     */
    private void bindPersonEntry(View layout, AddressBookPersonEntry entry) {
        bindPersonView(layout, entry, getResources().getString(R.string.missing));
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
                    showParticipantActions(EventEditFragment.this, entry);
                }
            });

            avatarImg.setVisibility(View.VISIBLE);
            AvatarLoader.loadAvatar(entry.getEmail(), avatarImg);
        } else {
            textView.setText(missingPersonText);
            avatarImg.setVisibility(View.GONE);
        }
    }

    /*
     * Fragment for editing an event that follows the GPS status, loads a static map once an event
     * location is known, and lets the user pick an event duration. The GPS listener and the map task
     * run on callbacks and share the fragment's fields, mainly lastLocation and gpsFixed. The duration
     * dialog splits a minute count into days, hours and minutes for three pickers. It recombines them
     * on OK and checks the result before handing control to the supplied NumberPickerDialog.
     */

	/**
	 * The pickers are looked up and filled in onShow because the dialog's views exist only once it
	 * is shown; pickerDialog receives them through init before any button can fire.
	 */
	private void showDurationDialog(final int totalDurationInMin, final String titleText, final NumberPickerDialog pickerDialog)
	{
		final android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
		dialogBuilder.setTitle(titleText);
		dialogBuilder.setView(R.layout.edit_visit_duration_dialog);
		final android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public final void onShow(final DialogInterface dialogInterface)
			{
				int durationInDays = 0;
				// With no positive duration the pickers open at 0 days, 1 hour, 0 minutes.
				int durationInHours = 1;
				int durationInMinutes = 0;

				if (totalDurationInMin > 0)
				{
					// days
					durationInDays = totalDurationInMin / 1440;

					// hours
					final int remainderMinutes = totalDurationInMin % 1440;
					durationInHours = remainderMinutes / 60;

					// minutes
					final int durationInTotalMin = remainderMinutes % 60;
					durationInMinutes = durationInTotalMin;
				}

				final NumberPicker daysPicker = (NumberPicker) dialog.findViewById(R.id.numberPickerDays);
				final NumberPicker hoursPicker = (NumberPicker) dialog.findViewById(R.id.numberPickerHour);
				final NumberPicker minutesPicker = (NumberPicker) dialog.findViewById(R.id.numberPickerMinutes);

				daysPicker.setMinValue(0);
				daysPicker.setMaxValue(99);
				daysPicker.setValue(durationInDays);

				hoursPicker.setMinValue(0);
				hoursPicker.setMaxValue(23);
				hoursPicker.setValue(durationInHours);
				hoursPicker.setFormatter(new NumberPicker.Formatter()
				{
					@Override
					public String format(final int value)
					{
						return twoDigits(value);
					}
				});

				minutesPicker.setMinValue(0);
				minutesPicker.setMaxValue(59);
				minutesPicker.setValue(durationInMinutes);
				minutesPicker.setFormatter(new NumberPicker.Formatter()
				{
					@Override
					public String format(final int value)
					{
						return twoDigits(value);
					}
				});

				final Button okButton = (Button) dialog.findViewById(R.id.durationDialogButtonOk);
				final Button cancelButton = (Button) dialog.findViewById(R.id.durationDialogButtonCancel);
				final Button resetButton = (Button) dialog.findViewById(R.id.durationDialogButtonReset);

				pickerDialog.init(dialog, daysPicker, hoursPicker, minutesPicker);

				okButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// 44,640 minutes is 31 days; a longer total needs the unlimited-duration
						// licence action, otherwise the licence prompt shows and the dialog stays
						// open.
						int minuteDuration = daysPicker.getValue() * 24 * 60 + hoursPicker.getValue() * 60 + minutesPicker.getValue();
						// A zero total is rejected with a toast and the dialog stays open.
						if (minuteDuration == 0)
						{
							Toast.makeText(getActivity(), R.string.duration_is_zero_error, Toast.LENGTH_LONG).show();
						}
						else if (minuteDuration > 44640 && !ActionLicenceRules.isAllowed(EvgenieApplication.getInstance().getResources()
								.getString(R.string.action_id__duration__event_duration_unlimited)))
						{
							UpgradeSnackbar.showUpgradeMessage(rootView, EvgenieApplication.getInstance().getResources()
									.getString(R.string.action_id__duration__event_duration_unlimited));
						}
						else
						{
							// Only a valid, permitted total is passed on; closing the dialog is
							// left to pickerDialog.
							pickerDialog.onClick(view);
						}
					}
				});

				cancelButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						dialog.dismiss();
					}
				});

				// Copies of the values the dialog opened with, so Reset restores those values
				// rather than any later edits.
				int finalDurationInDays2 = durationInDays;
				int finalDurationInHours2 = durationInHours;
				int finalDurationInMinutes2 = durationInMinutes;
				resetButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						daysPicker.setValue(finalDurationInDays2);
						hoursPicker.setValue(finalDurationInHours2);
						minutesPicker.setValue(finalDurationInMinutes2);
					}
				});
			}
		});
		dialog.show();

		final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		// The current window attributes are copied so that only the width changes.
		layoutParams.copyFrom(dialog.getWindow().getAttributes());
		layoutParams.width = (int) getResources().getDimension(R.dimen.duration_dialog_width);
		dialog.getWindow().setAttributes(layoutParams);
	}

    /*
     * Edits an EvEvent inside a support-library fragment; the code here reacts to GPS status changes
     * and builds the recurrence dialog. bindRecurrenceDialog reads the event start and seeds seven
     * weekday flags in expandedSections. It then attaches listeners that keep the dialog's confirm
     * area enabled only while the input is usable. When the confirm area is clicked with the on radio
     * checked, the spinner positions and fields are folded into a new Recurrence, stored as JSON on
     * the event and described into the caller's TextView; with off checked the event's recurrence is
     * cleared. updateDayView paints each weekday ring from expandedSections, which both methods share.
     */

	/**
	 * Wires every control of the recurrence dialog and fills recurrenceText on confirmation. The
	 * event must already be set with a start date, because its start is read at once. Most state
	 * lives in final locals captured by the listeners, plus the shared expandedSections.
	 */
	private void bindRecurrenceDialog(final Dialog d, final View layout, final TextView recurrenceText) {

		final ViewAnimator frequencyAnimator = (ViewAnimator) layout
				.findViewById(R.id.optionsViewAnimator);

		final View buttonsLayout = layout
				.findViewById(R.id.buttonsLayout);
		final TextView durationTextView = (TextView) layout
				.findViewById(R.id.frequencyDurationsTextView);
		final TextView everyTextView = (TextView) layout
				.findViewById(R.id.freqEveryTextView);

		final RadioButton onRadio = (RadioButton) layout
				.findViewById(R.id.on_radioButton);
		final RadioButton offRadio = (RadioButton) layout
				.findViewById(R.id.off_radioButton);
		
		// A one-element array so the anonymous listeners can replace the value. It starts as the
		// event start, is changed by the date picker, and is read by the confirm handler as the
		// until date and by the picker as its minimum.
		final Date[] jFrom = new Date[1];
		jFrom[0] = event.getStart();

		final Spinner repetitionSpinner = (Spinner) layout
				.findViewById(R.id.repetitionSpinner);

		// Always a new instance; the event's existing recurrence is not loaded into the fields.
		// Only whether one exists decides between on and off at the end.
		Recurrence localRecurrence = new Recurrence();

		if (repetitionSpinner != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, getResources()
							.getStringArray(R.array.recurrence_repetition_array));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			repetitionSpinner.setAdapter(adapter);
			// Starts on weekly. Positions 0 to 3 mean daily, weekly, monthly and yearly here and
			// in the confirm handler, so the string array must keep that order.
			repetitionSpinner.setSelection(1);

			repetitionSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {
							switch (pos) {
							// daily repetition
							case 0:
								frequencyAnimator.setVisibility(View.GONE);

								durationTextView.setText(getResources().getString(R.string.edit_visit__recurrence_days));
								
								setOkButtonEnabled(EventEditFragment.this, buttonsLayout, true);
								
								break;

							// weekly repetition
							case 1:
								frequencyAnimator.setVisibility(View.VISIBLE);
								// The animator pages between the week page, which holds
								// monday_view, and the month page. It moves only when the current
								// page is the wrong one: weekly moves forward to the week page,
								// monthly moves back.
								if (frequencyAnimator.getCurrentView().findViewById(R.id.monday_view) == null)
									frequencyAnimator.showNext();
								durationTextView.setText(getResources().getString(R.string.edit_visit__recurrence_weeks));

								// Weekly enables confirm only if at least one weekday flag is set.
								boolean shouldEnable = !noneSelected(expandedSections);
								setOkButtonEnabled(EventEditFragment.this, buttonsLayout, shouldEnable);
								break;

							// monthly repetition
							case 2:
								frequencyAnimator.setVisibility(View.VISIBLE);
								if (frequencyAnimator.getCurrentView()
										.findViewById(R.id.monday_view) != null)
									frequencyAnimator.showPrevious();
								durationTextView.setText(getResources().getString(R.string.edit_visit__recurrence_months));
								
								setOkButtonEnabled(EventEditFragment.this, buttonsLayout, true);
								break;

							// yearly repetition
							case 3:
								frequencyAnimator.setVisibility(View.GONE);
								durationTextView.setText(getResources().getString(R.string.edit_visit__recurrence_years));
								
								setOkButtonEnabled(EventEditFragment.this, buttonsLayout, true);
								
								break;
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
		}

		final EditText frequencyDurationEditText = (EditText) layout
				.findViewById(R.id.frequencyDurationEditText);

		// Keep the interval between 1 and 55
		frequencyDurationEditText.addTextChangedListener(new TextWatcher() {
			// Empty text disables confirm. A value of 0 is rewritten to 1 and anything above 55 to
			// 55. setText fires this watcher again with the corrected text, which then passes
			// unchanged; typing 70 becomes "55", and the second call leaves it alone.
			public void afterTextChanged(Editable s) {
				
				String duration = s.toString();

				if (duration.length() > 0) {
					
					setOkButtonEnabled(EventEditFragment.this, buttonsLayout, true);
					
					if(Integer.parseInt(duration) == 0) {
						frequencyDurationEditText.setText("1");
					}
					if(Integer.parseInt(duration) > 55) {
						frequencyDurationEditText.setText("55");
					}
				} else {
					
					setOkButtonEnabled(EventEditFragment.this, buttonsLayout, false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// WEEK VIEW / day toggles
		
		final View weekView = frequencyAnimator
				.findViewById(R.id.week_view);
		final View monthView = frequencyAnimator
				.findViewById(R.id.month_view);

		final View mondayView = weekView.findViewById(R.id.monday_view);
		final View tuesdayView = weekView.findViewById(R.id.tuesday_view);
		final View wednesdayView = weekView.findViewById(R.id.wednesday_view);
		final View thursdayView = weekView.findViewById(R.id.thursday_view);
		final View fridayView = weekView.findViewById(R.id.friday_view);
		final View saturdayView = weekView.findViewById(R.id.saturday_view);
		final View sundayView = weekView.findViewById(R.id.sunday_view);

		// RESET all 7 sections
		for (int i = 0; i < expandedSections.length; i++) {
			expandedSections[i] = false;
		}

		final String[] weekdays = getResources().getStringArray(
				R.array.recurrence_compact_weekdays_array);

		// Passing the start date flags the start's weekday, so weekly begins with the event's own
		// day selected. A Wednesday start has DAY_OF_WEEK 4, minus 1 gives 3, so
		// expandedSections[3] becomes true.
		updateDayView(sundayView, weekdays, 0, jFrom[0], true);
		updateDayView(mondayView, weekdays, 1, jFrom[0], true);
		updateDayView(tuesdayView, weekdays, 2, jFrom[0], true);
		updateDayView(wednesdayView, weekdays, 3, jFrom[0], true);
		updateDayView(thursdayView, weekdays, 4, jFrom[0], true);
		updateDayView(fridayView, weekdays, 5, jFrom[0], true);
		updateDayView(saturdayView, weekdays, 6, jFrom[0], true);

		// Monday VIEW SECTION / sections listener
		mondayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the flag, then repaints with a null date so the start-day rule cannot
				// re-select it. Confirm is re-enabled only while some day remains selected. The
				// other six day listeners follow the same pattern with their own index.
				expandedSections[1] = !expandedSections[1];

				updateDayView(mondayView, weekdays, 1, null, true);

				setOkButtonEnabled(EventEditFragment.this, buttonsLayout, !noneSelected(expandedSections));
			}
		});

		// Tuesday VIEW SECTION / sections listener
		tuesdayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expandedSections[2] = !expandedSections[2];

				updateDayView(tuesdayView, weekdays, 2, null, true);

				setOkButtonEnabled(EventEditFragment.this, buttonsLayout, !noneSelected(expandedSections));
			}
		});

		// Wednesday VIEW SECTION / sections listener
		wednesdayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expandedSections[3] = !expandedSections[3];

				updateDayView(wednesdayView, weekdays, 3, null, true);

				setOkButtonEnabled(EventEditFragment.this, buttonsLayout, !noneSelected(expandedSections));
			}
		});

		// Thursday VIEW SECTION / sections listener
		thursdayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expandedSections[4] = !expandedSections[4];

				updateDayView(thursdayView, weekdays, 4, null, true);

				setOkButtonEnabled(EventEditFragment.this, buttonsLayout, !noneSelected(expandedSections));
			}
		});

		// Friday VIEW SECTION / sections listener
		fridayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expandedSections[5] = !expandedSections[5];

				updateDayView(fridayView, weekdays, 5, null, true);

				setOkButtonEnabled(EventEditFragment.this, buttonsLayout, !noneSelected(expandedSections));
			}
		});

		// Saturday VIEW SECTION / sections listener
		saturdayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expandedSections[6] = !expandedSections[6];

				updateDayView(saturdayView, weekdays, 6, null, true);

				setOkButtonEnabled(EventEditFragment.this, buttonsLayout, !noneSelected(expandedSections));
			}
		});

		// Sunday VIEW SECTION / sections listener
		sundayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sunday uses index 0 because the flags follow Calendar order, which starts on
				// Sunday.
				expandedSections[0] = !expandedSections[0];

				updateDayView(sundayView, weekdays, 0, null, true);

				setOkButtonEnabled(EventEditFragment.this, buttonsLayout, !noneSelected(expandedSections));
			}
		});

		// MONTH VIEW // bottom section / sections listeners
		final RadioButton firstDayRadioButton = (RadioButton) monthView
				.findViewById(R.id.radioButton_everyFirstDay);
		final RadioButton monthDayRadioButton = (RadioButton) monthView
				.findViewById(R.id.radioButton_everyMonth);

		// The two month options are kept exclusive by hand: clicking one unchecks the other.
		firstDayRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clear every month day
				monthDayRadioButton.setChecked(false);
			}
		});

		monthDayRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clear every first day
				firstDayRadioButton.setChecked(false);
			}
		});
		
		String everyFirst = getResources().getString(R.string.edit_visit__recurrence_everyfirst);
		final String[] weekdaysFull = getResources().getStringArray(
				R.array.recurrence_weekdays_array);
		
		Calendar c = Calendar.getInstance();
		c.setTime(event.getStart()); // Start date
		
		String firstDayRadioButtonText = "";
		
		// Maps the start's DAY_OF_WEEK to the full weekday name, Sunday at index 0. A Thursday
		// start picks weekdaysFull[4], giving the every-first prefix, a space and that name.
		// Calendar never returns a value outside Sunday to Saturday, so the default branch only
		// repeats Sunday's label.
		switch (c.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.MONDAY:
			firstDayRadioButtonText = everyFirst + " "
					+ weekdaysFull[1];
			break;
		case Calendar.TUESDAY:
			firstDayRadioButtonText = everyFirst + " "
					+ weekdaysFull[2];
			break;
		case Calendar.WEDNESDAY:
			firstDayRadioButtonText = everyFirst + " "
					+ weekdaysFull[3];
			break;
		case Calendar.THURSDAY:
			firstDayRadioButtonText = everyFirst + " "
					+ weekdaysFull[4];
			break;
		case Calendar.FRIDAY:
			firstDayRadioButtonText = everyFirst + " "
					+ weekdaysFull[5];
			break;
		case Calendar.SATURDAY:
			firstDayRadioButtonText = everyFirst + " "
					+ weekdaysFull[6];
			break;
		case Calendar.SUNDAY:
			firstDayRadioButtonText = everyFirst + " "
					+ weekdaysFull[0];
			break;
		default:
			firstDayRadioButtonText = everyFirst + " "
					+ weekdaysFull[0];
			break;
		}
		
		firstDayRadioButton.setText(firstDayRadioButtonText);
		
		
		// frequency spinner + edit fields
		final Spinner frequencySpinner = (Spinner) layout
				.findViewById(R.id.frequencySpinner);
		final EditText frequencyEditText = (EditText) layout
				.findViewById(R.id.frequencyEditText);
		final TextView frequencyTextView = (TextView) layout
				.findViewById(R.id.frequencyTextView);
		
		// Tapping the date text opens a picker set to the current jFrom, bounded from jFrom up to
		// Recurrence.getMaxDate. Because the minimum is the date already chosen, each pick can
		// only keep the date or move it later.
		frequencyTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// date picker listener
				final Calendar c = Calendar.getInstance();
				
				c.setTime(jFrom[0]);
				
		        // set the date change listener
		        DatePickerDialog.OnDateSetListener mDateSetListener =
		                new DatePickerDialog.OnDateSetListener() {

		                    @Override
			             	public void onDateSet(DatePicker view, int year,
		                            int monthOfYear, int dayOfMonth) {
		                    	
		                    	// Calendar.set(year, month, day) leaves the hour and minute fields
		                    	// alone, so the until date keeps the start's time of day.
		                    	c.set(year, monthOfYear, dayOfMonth);
		                    	
		                    	Date result = c.getTime();
		                    	
		                    	frequencyTextView.setText(DateFormats.formatShortDate(result));
		                    	
		                    	jFrom[0] = result;
		                    }
		            };
		        
		        DatePickerDialog pickerDialog = DatePickerFactory.createDatePickerDialog(
		        		getActivity(),
		        		mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
		               c.get(Calendar.DAY_OF_MONTH));
		        
				// If bounding fails, the error is logged and the dialog is still shown without
				// those bounds.
				try {
					pickerDialog.getDatePicker().setMinDate(jFrom[0].getTime());
					pickerDialog.getDatePicker().setMaxDate(Recurrence.getMaxDate().getTime());
					c.setTime(jFrom[0]);
		        	refreshCalendarView(pickerDialog.getDatePicker(), c);
					
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
		        pickerDialog.show();
			}
		});
		
		// Keep the occurrence count between 1 and 55
		frequencyEditText.addTextChangedListener(new TextWatcher() {
			// Same rule as the interval field, applied to the occurrence count: empty disables
			// confirm, and values are clamped to between 1 and 55.
			public void afterTextChanged(Editable s) {
				
				String duration = s.toString();

				if (duration.length() > 0) {
					
					setOkButtonEnabled(EventEditFragment.this, buttonsLayout, true);
					
					if(Integer.parseInt(duration) == 0) {
						frequencyEditText.setText("1");
					}
					if(Integer.parseInt(duration) > 55) {
						frequencyEditText.setText("55");
					}
				} else {
					
					setOkButtonEnabled(EventEditFragment.this, buttonsLayout, false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		
		if (frequencySpinner != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, getResources()
							.getStringArray(R.array.recurrence_frequency_array));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			frequencySpinner.setAdapter(adapter);
			// Position 0 repeats forever, 1 ends on a date, 2 ends after a count. The confirm
			// handler reads the same positions.
			frequencySpinner.setSelection(0);

			frequencySpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {

							switch (pos) {

							// repeat forever
							case 0:
								frequencyEditText.setVisibility(View.GONE);
								frequencyTextView.setVisibility(View.GONE);
								frequencyTextView.setClickable(false);
								break;

							// set real date
							case 1:
								frequencyEditText.setVisibility(View.GONE);
								frequencyTextView.setVisibility(View.VISIBLE);
								
								// Shows the current jFrom, which is the event start until a date
								// is picked.
								frequencyTextView.setText(DateFormats.formatShortDate(jFrom[0]));
								
								frequencyTextView.setClickable(true);
								break;

							// set occurrence count
							case 2:
								frequencyEditText.setVisibility(View.VISIBLE);
								frequencyTextView.setVisibility(View.VISIBLE);
								frequencyTextView.setText(getResources().
										getString(R.string.edit_visit__recurrence_events));
								frequencyTextView.setClickable(false);
								break;
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
		}

		// Builds the recurrence from the widgets. With on checked, the type comes from the
		// repetition spinner and the interval from the interval field. An until date or a count is
		// added only for end positions 1 and 2; "forever" leaves both unset on the new Recurrence.
		buttonsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onRadio.isChecked()) {
					switch (repetitionSpinner.getSelectedItemPosition()) {
					case 0:
						localRecurrence.type = Recurrence.RecurrenceType.DAILY;
						break;
					case 1:
						localRecurrence.type = Recurrence.RecurrenceType.WEEKLY;

						// Weekday flags are copied only for weekly; Sunday comes from index 0.
						localRecurrence.monday = expandedSections[1] ;
						localRecurrence.tuesday = expandedSections[2];
						localRecurrence.wednesday = expandedSections[3];
						localRecurrence.thursday = expandedSections[4];
						localRecurrence.friday = expandedSections[5];
						localRecurrence.saturday = expandedSections[6];
						localRecurrence.sunday = expandedSections[0];
						break;
					case 2:
						localRecurrence.type = Recurrence.RecurrenceType.MONTHLY;
						break;
					case 3:
						localRecurrence.type = Recurrence.RecurrenceType.YEARLY;
						break;
					}
					localRecurrence.frequency = Integer
							.parseInt(frequencyDurationEditText.getText()
									.toString());
					switch (frequencySpinner.getSelectedItemPosition()) {
					case 1:
						localRecurrence.setUntil(jFrom[0]);
						break; // DATE
					case 2:
						localRecurrence.setTimes(Integer.parseInt(frequencyEditText.getText().toString()));
						break; // NUMBER
					}
					
					// The recurrence is set on the event before the description is built, because
					// the description is made from the event itself.
					event.setRecurrence(localRecurrence.toJSon());
					recurrenceText.setText(EventController.parseRecurrence(event).toString());
					
					// Occurrences are counted from the event start. Going over 55 only shows a
					// toast: the recurrence stays saved and the dialog still closes.
					if (localRecurrence.getOccurrenceCount(event.getStart()) > 55) {
						Toast toast = Toast.makeText(
								getActivity(),
								getResources().getString(R.string.toast_occurrence_limit),
								Toast.LENGTH_SHORT);
						toast.show();						
					}
				} else {
					// Turning recurrence off makes the event a single visit by storing a null
					// recurrence.
					recurrenceText.setText(
							getResources().getString(R.string.edit_visit__recurrence_single_visit));
					// offRadio
					event.setRecurrence(null);
				}
				// Dismissal happens in both branches, after the event has been updated.
				d.dismiss(); // dismiss, save
			}
		});

		// Enables every recurrence control and repaints the rings as active. Re-seeding with jFrom
		// flags the weekday of the current jFrom on top of any existing selection; nothing is
		// cleared.
		onRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				offRadio.setChecked(false);
				repetitionSpinner.setEnabled(true);
				frequencyDurationEditText.setEnabled(true);
				durationTextView.setEnabled(true);
				everyTextView.setEnabled(true);
				frequencySpinner.setEnabled(true);
				frequencyEditText.setEnabled(true);
				mondayView.setEnabled(true);
				tuesdayView.setEnabled(true);
				wednesdayView.setEnabled(true);
				thursdayView.setEnabled(true);
				fridayView.setEnabled(true);
				saturdayView.setEnabled(true);
				sundayView.setEnabled(true);
				firstDayRadioButton.setEnabled(true);
				monthDayRadioButton.setEnabled(true);
				frequencyTextView.setEnabled(true);
				updateDayView(sundayView, weekdays, 0, jFrom[0], true);
				updateDayView(mondayView, weekdays, 1, jFrom[0], true);
				updateDayView(tuesdayView, weekdays, 2, jFrom[0], true);
				updateDayView(wednesdayView, weekdays, 3, jFrom[0], true);
				updateDayView(thursdayView, weekdays, 4, jFrom[0], true);
				updateDayView(fridayView, weekdays, 5, jFrom[0], true);
				updateDayView(saturdayView, weekdays, 6, jFrom[0], true);
			}
		});

		// Disables every control and repaints the rings gray. The flags are kept, so switching
		// back to on shows the same days.
		offRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				onRadio.setChecked(false);
				repetitionSpinner.setEnabled(false);
				frequencyDurationEditText.setEnabled(false);
				durationTextView.setEnabled(false);
				everyTextView.setEnabled(false);
				frequencySpinner.setEnabled(false);
				frequencyEditText.setEnabled(false);
				mondayView.setEnabled(false);
				tuesdayView.setEnabled(false);
				wednesdayView.setEnabled(false);
				thursdayView.setEnabled(false);
				fridayView.setEnabled(false);
				saturdayView.setEnabled(false);
				sundayView.setEnabled(false);
				firstDayRadioButton.setEnabled(false);
				monthDayRadioButton.setEnabled(false);
				frequencyTextView.setEnabled(false);
				updateDayView(sundayView, weekdays, 0, jFrom[0], false);
				updateDayView(mondayView, weekdays, 1, jFrom[0], false);
				updateDayView(tuesdayView, weekdays, 2, jFrom[0], false);
				updateDayView(wednesdayView, weekdays, 3, jFrom[0], false);
				updateDayView(thursdayView, weekdays, 4, jFrom[0], false);
				updateDayView(fridayView, weekdays, 5, jFrom[0], false);
				updateDayView(saturdayView, weekdays, 6, jFrom[0], false);
			}
		});

		// Picks the starting mode from whether the event already recurs. performClick runs the
		// listener above and also checks the radio, since a compound button toggles when clicked.
		if (event.getRecurrence() != null) {
			onRadio.performClick();
		} else {
			offRadio.performClick();
		}
	}

	/**
	 * Change background of day_view in recurrence popup; a non-null startDate
	 * also selects the day when it falls on that weekday.
	 */
	private void updateDayView(View view, String[] weekdays, int dayIndex, 
			Date startDate, boolean isActive) {
		
		// Blue when active, gray when inactive. The ring stroke always uses this color, and a
		// selected day is also filled with it.
		int activeColor = 0;
		
		if (isActive) {
			activeColor = getResources().getColor(R.color.appThemeBlue);
		} else {
			activeColor = getResources().getColor(R.color.appTheme_GrayText);
		}
		
		final int colorWhite = getResources().getColor(R.color.appThemeWhite);
		final int colorGrayText = getResources().getColor(R.color.appTheme_GrayText);
		final int colorTransparent = getResources().getColor(R.color.appThemeTransparent);
		
		final GradientDrawable bgShape = (GradientDrawable) view
				.findViewById(R.id.dayRing).getBackground().mutate();
		
		TextView dayText = (TextView) view.findViewById(R.id.dayText);
		
		// initialValue for the first time
		if (startDate != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(startDate);

			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 aligns it
			// with dayIndex. This only ever sets a flag and never clears one.
			if (c.get(Calendar.DAY_OF_WEEK) - 1 == dayIndex) {
				expandedSections[dayIndex] = true;
			}
		}
		
		// Density is truncated to an int before scaling. Density 1.5 becomes 1, giving a 2 px
		// stroke; density 3.0 gives 6 px.
		int scale = (int) view.getResources().getDisplayMetrics().density;
			bgShape.setStroke(2 * 1 * scale, activeColor);
		
		// A selected day is filled with the active color and has white text; an unselected one is
		// transparent with gray text. The label is the same either way.
		if (expandedSections[dayIndex]) {
			bgShape.setColor(activeColor);
			dayText.setText(weekdays[dayIndex]);
			dayText.setTextColor(colorWhite);
		} else {
			bgShape.setColor(colorTransparent);
			dayText.setText(weekdays[dayIndex]);
			dayText.setTextColor(colorGrayText);
		}
	}

    /*
     * Shows one event and lets the user edit it, moving between an editing mode and a read-only
     * display built from the same views. The working copy lives in event, and originalEvent holds the
     * stored version it is compared against. saveEdits copies the text fields into event, locks the
     * views and then rebuilds the invitee list, the action menu and the header. The invitee list is
     * rebuilt from event, narrowed by the search text and by what the current user may see, and drawn
     * as one pager row per person. A GPS listener and a background task refresh the address shown once
     * a position is known.
     */

    /**
     * Ends edit mode: it writes the title, notes and reminder texts into event, makes every field
     * read-only and rebuilds the dependent views. Afterward event holds the edits, but nothing is
     * compared with originalEvent or stored here; the action area's click handler decides that.
     */
    final void saveEdits() {
        event.setTitle(titleEdit.getText().toString());
        event.setNote(noteEdit.getText().toString());
        event.setPersonalNote(personalNoteEdit.getText().toString());
        titleEdit.setEditable(false);
        // The unlink, add-link and geolocation icons are hidden, so they no longer take space in the
        // read-only layout.
        deleteParentLinkImage.setVisibility(View.GONE);
        addParentLinkImage.setVisibility(View.GONE);
        placeGeolocImage.setVisibility(View.GONE);
        locationNoteEdit.setEditable(false);
        if (event.getLocation() != null) {
            event.getLocation().setNote(locationNoteEdit.getText().toString());
        }
        destinationRow.setVisibility(View.GONE);
        destinationNoteEdit.setEditable(false);
        // A missing destination is created before its note is copied, so an event without a
        // destination leaves here with an empty one holding the destination note text.
        if (event.getDestination() == null) {
            event.setDestination(EvgenieUserLocation.create());
        }
        event.getDestination().setNote(destinationNoteEdit.getText().toString());
        applyAlarmTexts();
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
                                setupEditable();
                            }
                        });
                }
            }
        }
        // The note editors are swapped for plain text views with the same text, so the
        // read-only screen shows the values just saved.
        eventNoteText.setText(noteEdit.getText().toString());
        eventNoteText.setVisibility(View.VISIBLE);
        noteEdit.setVisibility(View.GONE);
        personalNoteView.setText(personalNoteEdit.getText().toString());
        personalNoteView.setVisibility(View.VISIBLE);
        personalNoteEdit.setVisibility(View.GONE);
        applyEditableBackgrounds(false);
        // Must be cleared before setupActionButtons so the action area gets the edit icon and the
        // non-editing click action.
        editable = false;
        updateAlarmRows();
        refreshInvitees();
        setupActionButtons();
        updateAvailabilityViews();
        lockInstantFields();
        refreshInvitees();
        showInvitationStatus(this, null);
        // The menu is shown again after editing unless the event is read-only, mirroring what
        // setupActionButtons does outside creation.
        if (actionMenu != null && !isReadOnly) {
            actionMenu.setVisibility(View.VISIBLE);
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
                AddressBookPersonEntry attendee = event.getInvitees().findAttendee(AccountFacade.getActiveEmails());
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
                AddressBookPersonEntry attendee = event.getInvitees().findAttendee(AccountFacade.getActiveEmails());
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
                txt = getResources().getString(R.string.invitees_count_0);
                countIcon.setImageResource(R.drawable.ic_people_outline_grey_500_24dp);
            } else if (availableInvitees.size() == 1) {
                txt = getResources().getString(R.string.invitees_count_1);
                countIcon.setImageResource(R.drawable.ic_people_blue_500_24dp);
            } else {
                txt = getResources().getString(R.string.invitees_count_more, availableInvitees.size());
                countIcon.setImageResource(R.drawable.ic_people_blue_500_24dp);
            }
            countLabel.setText(txt);
        }

        // Old rows are removed first, so repeated refreshes never stack duplicate rows; the parent
        // is asked to lay out again because the container's height changes.
        inviteeContainer.removeAllViews();
        for (int i = 0; i < availableInvitees.size(); i++) {
            AddressBookPersonEntry invitee = availableInvitees.get(i);
            View row = getActivity().getLayoutInflater().inflate(R.layout.edit_visit_participant_row_item_full, null);
            ViewPager pager = (ViewPager) row.findViewById(R.id.viewPager);
            pager.setAdapter(new ParticipantRowPagerAdapter(this, pager, invitee));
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
        AddressBookPersonEntry attendee = event.getInvitees().findAttendee(AccountFacade.getActiveEmails());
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
     * Writes the device participation summary into devicesText and makes the label open the
     * participation dialog. A null list means every device takes part. Otherwise only devices that
     * DeviceManager knows and that are marked YES are listed, by nickname or, when the nickname is
     * null or empty, by the short device label.
     */
    private void refreshDevicesText() {
        String txt;
        int participatingCount;
        if (event == null || event.getUserData().getDevicesParticipationList() == null) {
            txt = getResources().getString(R.string.all_devices_participate);
        } else {
            participatingCount = 0;
            String lst = "";
            for (DeviceParticipation deviceParticipation : event.getUserData().getDevicesParticipationList()) {
                EvgenieDevice device = DeviceManager.getDeviceByUuid(deviceParticipation.getDeviceUuid());
                if (device != null && deviceParticipation.getDeviceParticipation() == EnumDeviceParticipation.YES) {
                    String deviceLabel = device.getNickName();
                    if (deviceLabel == null || "".equals(deviceLabel)) {
                        deviceLabel = device.getDeviceInfo().composeShortLabel();
                    }
                    lst = (lst + deviceLabel) + ", ";
                    participatingCount++;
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
            txt = participatingCount > 0 ? getResources().getString(R.string.device_participating_list, lst) : getResources().getString(R.string.no_device_participating);
        }
        devicesText.setText(txt);
        devicesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                openParticipation(EventEditFragment.this);
            }
        });
    }

    /**
     * Returns null when the event has no invitation, as well as whatever response the invitation
     * holds.
     */
    final EnumInvitationResponse getMyResponse() {
        EventInvitation invitation = EventInvitations.getEventInvitation(event);
        return invitation != null ? invitation.getInvitationResponse() : null;
    }

    // Editable fields get a spinner-like background, read-only ones a transparent one
    private void applyEditableBackgrounds(boolean set) {
        if (set) {
            linkedToText.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            destinationName.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            locationName.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            startDateRow.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            startTimeRow.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            endDateLayout.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            endTimeLayout.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            durationRow.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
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
            confidentialityText.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            stateText.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            categoryValueText.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            typeText.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            participationText.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
            devicesText.setBackgroundResource(R.drawable.appbluetheme_spinner_background_holo_light);
        } else {
            linkedToText.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            destinationName.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            locationName.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            startDateRow.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            startTimeRow.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            endDateLayout.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            endTimeLayout.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            durationRow.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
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
            confidentialityText.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            stateText.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            categoryValueText.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            typeText.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            participationText.setBackgroundResource(android.R.drawable.screen_background_light_transparent);
            // Unlike the other fields, the devices label keeps a pressable selector in read-only
            // mode, since refreshDevicesText leaves it clickable to open the device dialog.
            devicesText
                .setBackgroundResource(R.drawable.view_click_background_selector_gray);
        }
    }

    /**
     * Shows or hides the floating action menu, wires its buttons and sets the icon, label and
     * click action of the top action area from the editable, creating and closeClickListener
     * state.
     */
    private void setupActionButtons() {
        if (creating || isReadOnly) {
            actionMenu.setVisibility(View.GONE);
        } else {
            rootView.clearFocus();
            actionMenu.setVisibility(View.VISIBLE);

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
                if (ActionLicenceRules.isAllowed(EvgenieApplication.getAppContext().getResources().getString(R.string.action_id__clone_event))) {
                    cloneButton.setOnClickListener(new CloneEventClickListener(this));
                } else {
                    cloneButton.setEnabled(false);
                }

                if (ActionLicenceRules.isAllowed(
                        EvgenieApplication.getAppContext().getResources()
                                .getString(R.string.action_id__event_template_management__save_as_a_template))) {
                    eugenieButton.setOnClickListener(new EugenieClickListener(this));
                } else {
                    eugenieButton.setEnabled(false);
                }

                if (ActionLicenceRules.isAllowed(EvgenieApplication.getAppContext().getResources()
                        .getString(R.string.action_id__event_template_management__save_as_a_template))) {
                    fabShare.setOnClickListener(new SaveModelClickListener(this));
                } else {
                    fabShare.setEnabled(false);
                }

                if (ActionLicenceRules.isAllowed(EvgenieApplication.getAppContext().getResources()
                        .getString(R.string.action_id_event_more_admin_options_contributions))) {
                    contributionButton.setOnClickListener(new ContributionClickListener(this));
                } else {
                    contributionButton.setEnabled(false);
                }

                // Device participation and lifecycle also require the event not to be archived,
                // and lifecycle further needs admin data on the event.
                if (ActionLicenceRules.isAllowed(EvgenieApplication.getAppContext().getResources()
                        .getString(R.string.action_id_event_more_admin_options_save_dev_part))
                        && !event.isArchived()) {
                    devicesButton.setOnClickListener(new DevicesClickListener(this));
                } else {
                    devicesButton.setEnabled(false);
                }

                if (ActionLicenceRules.isAllowed(EvgenieApplication.getAppContext().getResources()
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
            actionText.setText(getResources().getString(R.string.edit_visit__cancel));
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
            UiHelper.hideSoftKeyboardFromView(getActivity(), rootView);
            actionText.setOnClickListener(closeClickListener);
        } else if (editable) {
            actionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    UiHelper.hideSoftKeyboardFromView(getActivity(), rootView);
                    // In editing mode a new event takes the typed texts and goes to saveEvent. An existing one is
                    // first closed out by saveEdits, then its event and user data are compared
                    // with originalEvent's: unchanged data calls saveEvent only when editingVisit
                    // is set, changed data goes to the save-changes dialog with the current title.
                    if (creating) {
                        saveEdits();
                        EventEditFragment.this.saveEvent(false);
                    } else {
                        saveEdits();
                        if (event.getEventData().equals(originalEvent.getEventData()) &&
                                event.getUserData().equals(originalEvent.getUserData())) {
                            if (editingVisit) {
                                saveEvent(false);
                            }
                        } else {
                            showSaveChangesDialog(EventEditFragment.this, titleEdit.getText().toString());
                        }
                    }
                }
            });
        } else {
            actionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    UiHelper.hideSoftKeyboardFromView(getActivity(), rootView);
                    persistAndClose(true, true);
                }
            });
        }
    }

    /**
     * Both views are checked because they may not be bound yet; calling this before the views
     * exist does nothing.
     */
    void hideProgress() {
        if (progressView != null && progressContainer != null) {
            progressContainer.setVisibility(View.GONE);
            progressView.stop();
        }
    }

    final void showProgress() {
        if (progressView != null && progressContainer != null) {
            progressContainer.setVisibility(View.VISIBLE);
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
            linkedToText.setEnabled(false);
            destinationContent.setClickable(false);
            destinationName.setEnabled(false);
        }
    }

    /**
     * The returned callback refetches originalEvent from DataAccess by its id, hides the progress
     * view and, only when reload is true, calls saveEvent again so the screen works against the
     * refreshed copy.
     */
    Refreshable createReloadCallback(final boolean reload) {
        return new Refreshable() {
            @Override
            public final void refresh() {
                originalEvent = DataAccess.getEvent(originalEvent.getId());
                hideProgress();
                if (reload) {
                    EventEditFragment.this.saveEvent(false);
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
        ((PermissionCheckerActivity) getActivity()).requestPermission("android.permission.ACCESS_FINE_LOCATION", new PermissionCheckerActivity.PermissionCallback() {
            @Override
            public final void onPermissionDenied() {
            }

            @Override
            public final void onPermissionGranted() {
                startLocationUpdates(EventEditFragment.this);
            }

            @Override
            public final void onPermissionPermanentlyDenied() {
            }
        });
    }

    /**
     * Reports whether the GPS provider is switched on in the system settings, which says nothing
     * about whether a fix exists; that is what gpsFixed tracks.
     */
    final boolean isGpsEnabled() {
        return ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /*
     * Drives a screen for viewing and editing one calendar event held in event, filling the
     * availability, date/time and overlap views from it. On save, values still sitting in views are
     * copied into that object, which is then handed to the template store or the native controller.
     * originalEvent serves as the stored baseline and is reloaded after a save. The creating and
     * editable flags choose the save path and which widgets show. Map images load through AsyncTasks
     * only while the connectivity receiver reports a connection, and a GPS status listener stops
     * location updates once a recent fix arrives.
     */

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
     * Moves the text typed in each reminder row into its reminder, as saveEdits and applyChanges
     * need it.
     */
    private void applyAlarmTexts() {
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
    }

    /**
     * Moves edits that live only in views into event before saving: invitees, alarm titles, the
     * free-text availability and the user's invitation response.
     */
    private void applyChanges() {
        event.getInvitees().addAll(inviteeList);
        applyAlarmTexts();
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
                EventInvitation invitation = EventInvitations.getInvitations(event).get(inviteeEntry.getEmail());
                if (invitation != null)
                    EventInvitations.respondToInvitation(invitation, invitationResponse);
            }
        }
    }

    /**
     * Applies view edits, then takes one of three paths: template mode, native creation, or native
     * update. Every exception is logged and swallowed, so callers never see a failure.
     */
    void saveEvent(final boolean refresh) {
        try {
            applyChanges();
            if (isModelMode()) {
                if (creating) {
                    DataAccess.saveEventTemplate((EventTemplate) event);
                    try {
                        // A clone rather than the same reference, so later edits to event do not
                        // alter the baseline.
                        originalEvent = (EvEvent) event.clone();
                    } catch (Exception exception) {
                        logger.error(exception.getMessage(), exception);
                    }
                    creating = false;
                } else {
                    DataAccess.saveEventTemplate((EventTemplate) event);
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
                    } else if (event.getNature().equals("Planned") && originalEvent.getState().intValue() == 200 && event.getState().intValue() == 300 && !EventInvitations.allInviteesInvited(event)) {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                        builder.setTitle(getResources().getString(R.string.dialog_title_invite));
                        builder.setMessage(getResources().getString(R.string.dialog_message_invite));
                        builder.setPositiveButton(R.string.button_yes, new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showProgress();
                                EventNativeController.getInstance().updateEventFromFragment(EventEditFragment.this, createReloadCallback(refresh), event, true, false, false);
                                EventInvitations.syncInvitations(event);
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
                    ((com.alnomex.evgenie.calendar_v2.CalendarActivityCallbacks) getActivity()).setDate(event.getStart());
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
                    dismissOtherTooltips(EventEditFragment.this, null);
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

            for (EvEvent evEvent : EventRepositoryHolder.getInstance().getEventsInRange(start, end)) {
                // Skip the event being edited.
                if (!evEvent.getId().equals(event.getId())) {
                    int level;

                    // Get a sensible overlap level of the overlapping event.
                    EventInvitation invitation = EventInvitations.getEventInvitation(evEvent);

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
                    viewAvailabilityIndicator.setBackgroundResource(R.drawable.circle_red);
                    otherEventsText.setText("Other events in this time range: " + otherEventNames);
                    break;
                case OverlapLevel.BLUE:
                    viewAvailabilityIndicator.setBackgroundResource(R.drawable.circle_blue);
                    otherEventsText.setText("Other events in this time range: " + otherEventNames);
                    break;
                case OverlapLevel.ORANGE:
                    viewAvailabilityIndicator.setBackgroundResource(R.drawable.circle_orange);
                    otherEventsText.setText("Other events in this time range: " + otherEventNames);
                    break;

                default:
                    viewAvailabilityIndicator.setBackgroundResource(R.drawable.circle_green);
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

  /**
   * Requests a static map image centred on the coordinates with a marker there, using a blocking
   * HTTP call, so it must not run on the main thread. Returns null if the request or decoding
   * fails.
   */
  private Bitmap fetchStaticMap(double lat, double lng) {
        // The width is the larger display dimension, so one image fits both orientations; the
        // height comes from the map dimension resource.
        String urlStr = AppUtils.getGoogleServicesUrl() + "/maps/api/staticmap?center=" + lat + "," + lng + "&zoom=15&size=" + Math.max(displayWidth, displayHeight) + "x" + (int) getResources().getDimension(R.dimen.edit_visit_detail_activity__map_height) + "&markers=color:blue%7C" + lat + "," + lng + "&sensor=false";
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet get = new HttpGet(urlStr);
        Bitmap bitmap = null;
        InputStream inputStream = null;

        try {
            HttpResponse response = httpClient.execute(get);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            byte rawImageBytes[] = GeneralUtils.readAllBytes(inputStream);
            // The body is buffered fully into memory, then decoded scaled to the activity's screen
            // width.
            bitmap = AppUtils.decodeThumbnail(new ByteArrayInputStream(rawImageBytes), AppUtils.getScreenWidth(getActivity()));
        } catch (Exception exception) {
            logger.error(exception.getMessage(), exception);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            httpClient.getConnectionManager().shutdown();
        }
        return bitmap;
    }

    /**
     * Page of the hidden web view: asks the maps script whether street view covers the point
     * ({latitude, longitude}) and answers through the "Android" bridge.
     */
    final String buildMapHtml(Object[] latLng) {
        return "<html><head><script src=\"" + AppUtils.getGoogleServicesUrl() + "/maps/api/js\"></script>"
                + "<script>function check(){try{Android.echo();new google.maps.StreetViewService().getPanoramaByLocation("
                + "new google.maps.LatLng(" + latLng[0] + "," + latLng[1] + "),50,function(data,status){"
                + "if(status==google.maps.StreetViewStatus.OK){Android.hasStreetview();}else{Android.hasNotStreetview();}});"
                + "}catch(e){Android.hasNotStreetview();}}</script></head><body onload=\"check()\"></body></html>";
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

    /*
     * Edits one event on screen: tapping an info row opens a pop-up choice list anchored to that row,
     * and picking an entry writes the value into the working copy `event` and updates that row's label
     * and colored marker. `originalEvent` supplies the starting state and the invitees, while the
     * `creating` and `editable` flags decide what may change and how alarm rows look. Each alarm row
     * keeps its EvEventReminder as its view tag, so an alarm pick updates both the event's alarm list
     * and that tag. Each tooltip field is null while its list is closed, which lets the same row click
     * open or close it. Two nested helpers handle location: one fetches a static map for the event's
     * coordinates, and one stops location updates once a recent GPS fix is seen.
     */
    ToolTipView stateTooltip;
    ToolTipView typeTooltip;
    ToolTipView alarmDurationTooltip;
    ToolTipView participationTooltip;
    private List<LicenceFeature> typeOptions;

    /**
     * The intent carries no extras, so the event start reaches the map screen only through the
     * SharedCalendar singleton, which must be set before the activity starts.
     */
    final void openMapNavigation() {
        SharedCalendar.getInstance().setTime(event.getStart());
        Intent intent = new Intent().setClass(getActivity(), MapNavigationActivity.class);
        startActivity(intent);
    }

    /**
     * Returns null when there is no original event or it has no invitee list; only then does it
     * ask EventController for the current user's entry.
     */
    final AddressBookPersonEntry getInviteeEntry() {
        if (originalEvent != null) {
            if (originalEvent.getInvitees() != null) {
                return EventController.findCurrentUserEntry(originalEvent);
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // Most rows toggle: a null field opens its list, otherwise remove() is called and the field is
        // cleared. The alarm row has no close branch, because showAlarmDurationTooltip itself does
        // nothing while its list is open.
        switch (v.getId()) {
            case R.id.edit_visit_detail__info_layout__content_state:
                if (stateTooltip == null) {
                    showStateTooltip();
                } else {
                    stateTooltip.remove();
                    stateTooltip = null;
                }
                break;
            case R.id.edit_visit_detail__info_layout__content_conf:
                if (confidentialityTooltip == null) {
                    showConfidentialityTooltip();
                } else {
                    confidentialityTooltip.remove();
                    confidentialityTooltip = null;
                }
                break;
            case R.id.edit_visit_detail__info_layout__content_type:
                if (typeTooltip == null) {
                    showTypeTooltip();
                } else {
                    typeTooltip.remove();
                    typeTooltip = null;
                }
                break;

            case R.id.edit_visit_detail__availability_content_state_tv:
                if (availabilityStateTooltip == null) {
                    showAvailabilityTooltip();
                } else {
                    availabilityStateTooltip.remove();
                    availabilityStateTooltip = null;
                }
                break;
            case R.id.edit_visit_detail__availability_content_onlyby_tv:
                if (availabilityMethodTooltip == null) {
                    showAvailabilityMethodTooltip();
                } else {
                    availabilityMethodTooltip.remove();
                    availabilityMethodTooltip = null;
                }
                break;
            case R.id.edit_visit_detail__info_layout__content_category:
                if (lifeTooltip == null) {
                    showLifeTooltip();
                } else {
                    lifeTooltip.remove();
                    lifeTooltip = null;
                }
                break;
            case R.id.myParticipationTv:
                if (participationTooltip == null) {
                    showResponseTooltip();
                } else {
                    participationTooltip.remove();
                    participationTooltip = null;
                }
                break;


            case R.id.edit_visit_detail__time_layout__content_alarm_duration:
                // rootView is passed as the anchor row, so the tag read and the duration text
                // updated inside the handler come from rootView.
                showAlarmDurationTooltip(rootView);
                break;

            default:
                break;
        }
        // Runs for every click, unmatched ids included, so any tapped control takes the keyboard
        // down.
        UiHelper.hideSoftKeyboardFromView(getActivity(), rootView);

    }

    /**
     * Builds the alarm choice list once per opening and anchors it to `rowView`; the same view
     * supplies the current reminder through its tag and the duration text that gets refreshed.
     * Picks arrive through onItemAllowed of the licence-gated listener, and any exception there is
     * logged and the row left as it was.
     */
    void showAlarmDurationTooltip(final View rowView) {
        if (alarmDurationTooltip == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View menuView = inflater.inflate(R.layout.events_fragment_tooltips_list_choice, null);

            final ListView lvOptions = (ListView) menuView.findViewById(R.id.tooltip_choice_list);
            ChoiceListAdapter arrayAdapter = new ChoiceListAdapter(getActivity(), android.R.layout.simple_list_item_1, alarmChoices);
            lvOptions.setAdapter(arrayAdapter);

            ToolTip builder = new ToolTip();
            alarmDurationTooltip = tooltipLayout.showToolTipForView(builder.withContentView(menuView).withShadow().withColor(101), rowView);
            // Registers this fragment as the tooltip's listener, which the class declaration
            // allows through the c.a_2 interface.
            alarmDurationTooltip.setOnToolTipViewClickedListener(this);
            lvOptions.setOnItemClickListener(new LicenceGatedItemClickListener(rootView, alarmChoices) {
                @Override
                protected final void onItemAllowed(int position) {
                    try {
                        // Guards against a late click after the field was cleared.
                        if (alarmDurationTooltip != null) {
                            final TextView tv = (TextView) rowView.findViewById(R.id.edit_visit_detail__alarm_duration);

                            // Null means the row has no alarm yet, so each case either updates the
                            // existing reminder or creates and attaches a new one.
                            EvEventReminder alarm = (EvEventReminder) rowView.getTag();
                            switch (position) {
                                case 0:
                                    if (alarm != null) {
                                        // updateAlarm's return value becomes the new tag, so later
                                        // picks on this row work on the reminder the alarm list
                                        // now holds.
                                        rowView.setTag(event.getAlarms().updateAlarm(alarm, Integer.valueOf(0), null, null));
                                    } else {
                                        // A new reminder is added to the event's alarms and tagged
                                        // on the row in the same step, keeping the list and the
                                        // row in step.
                                        alarm = EvEventReminder.create(0);
                                        event.getAlarms().add(alarm);
                                        rowView.setTag(alarm);
                                    }
                                    setReminderText(tv, alarm);
                                    break;
                                case 1:
                                    // Starts from 15 minutes; a relative alarm keeps the size of
                                    // its own trigger, so a trigger of -30 gives 30. An absolute
                                    // alarm's trigger counts minutes since the epoch, so it is
                                    // ignored and 15 is used.
                                    int minutesBefore = 15;
                                    if (alarm != null && !EnumReminderBaseline.ABSOLUTE.equals(alarm.getBaseline())) {
                                        minutesBefore = Math.abs(alarm.getTrigger());
                                    }
                                    showReminderDelayPicker(EventEditFragment.this, true, minutesBefore, rowView);
                                    break;
                                case 2:
                                    // Same rule as position 1, but passes false to
                                    // updateAlarmFeature.
                                    minutesBefore = 15;
                                    if (alarm != null && !EnumReminderBaseline.ABSOLUTE.equals(alarm.getBaseline())) {
                                        minutesBefore = Math.abs(alarm.getTrigger());
                                    }
                                    showReminderDelayPicker(EventEditFragment.this, false, minutesBefore, rowView);
                                    break;
                                case 3:
                                    // The date picker opens on today's date; the listener below
                                    // ignores onDateSet, and the date is read from the picker when
                                    // OK is pressed.
                                    final Calendar c = Calendar.getInstance();

                                    DatePickerDialog.OnDateSetListener d = new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        }
                                    };

                                    final DatePickerDialog dialog = DatePickerFactory.createDatePickerDialog(getActivity(), d,
                                            c.get(Calendar.YEAR),
                                            c.get(Calendar.MONTH),
                                            c.get(Calendar.DAY_OF_MONTH));

                                    final EvEventReminder reminderToEdit = alarm;
                                    // OK reads the chosen date, then opens a time picker; the
                                    // reminder is changed only when a time is also chosen.
                                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                                                // A new calendar starts at the current moment, so
                                                // hour and minute begin as now until the time picker
                                                // replaces them; seconds and milliseconds are zeroed
                                                // so the trigger falls on a whole minute.
                                                final GregorianCalendar calendar = new GregorianCalendar();
                                                calendar.set(Calendar.YEAR, dialog.getDatePicker().getYear());
                                                calendar.set(Calendar.MONTH, dialog.getDatePicker().getMonth());
                                                calendar.set(Calendar.DAY_OF_MONTH, dialog.getDatePicker().getDayOfMonth());
                                                calendar.set(Calendar.SECOND, 0);
                                                calendar.set(Calendar.MILLISECOND, 0);
                                                // The time picker opens on the current hour and
                                                // minute and follows the device's 12 or 24 hour
                                                // setting from DateFormats.
                                                TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                                                    @Override
                                                    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute) {
                                                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                                        calendar.set(Calendar.MINUTE, minute);
                                                        calendar.set(Calendar.SECOND, 0);
                                                        calendar.set(Calendar.MILLISECOND, 0);
                                                        // Milliseconds since the epoch divided by 60,000
                                                        // give a whole-minute trigger, e.g. 5,400,000 ms
                                                        // becomes 90. An int holds about 2.1 billion
                                                        // minutes, which is over four thousand years past
                                                        // the epoch.
                                                        int triggerMin = (int) (calendar.getTimeInMillis() / DateUtils.MINUTE_IN_MILLIS);


                                                        if (reminderToEdit != null) {
                                                            // The existing reminder becomes absolute: its tag is
                                                            // replaced by updateAlarm's result, and the old
                                                            // object also gets the ABSOLUTE baseline before the
                                                            // row text is refreshed from it.
                                                            EvEventReminder evEventReminder = event.getAlarms().updateAlarm(reminderToEdit, Integer.valueOf(triggerMin), null, EnumReminderBaseline.ABSOLUTE);
                                                            rowView.setTag(evEventReminder);

                                                            reminderToEdit.setBaseline(EnumReminderBaseline.ABSOLUTE);

                                                            setReminderText(tv, reminderToEdit);
                                                        } else {
                                                            // A new absolute reminder has no extra fields, is
                                                            // added to the event's alarms and becomes the row's
                                                            // tag.
                                                            EvEventReminder reminder = EvEventReminder.create(triggerMin, null, null, EnumReminderBaseline.ABSOLUTE);
                                                            event.getAlarms().add(reminder);
                                                            rowView.setTag(reminder);
                                                            setReminderText(tv, reminder);
                                                        }

                                                    }
                                                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormats.is24HourFormat()).show(getActivity().getSupportFragmentManager(), "EventDetailFragment");
                                            }
                                        }
                                    });


                                    // Cancel only dismisses the date dialog, so no time picker
                                    // opens and the reminder stays unchanged.
                                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                                                dialog.dismiss();
                                            }
                                        }
                                    });
                                    // Stops an outside tap from closing the dialog, so it closes
                                    // only through OK or Cancel.
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                    break;

                                default:
                                    break;
                            }
                            // Runs right after the case is handled; for position 3 that is before
                            // the date is answered, and the dialog's listeners keep working
                            // through the captured rowView and tv.
                            alarmDurationTooltip.remove();
                            alarmDurationTooltip = null;
                        }
                    } catch (Exception e) {
                        // Only the message is logged, so a failed cast on the tag or a failed
                        // update leaves the row as it was.
                        logger.error(e.getMessage());


                    }
                }
            });

        }

    }

    /**
     * Sets each alarm row's visibility for the current mode; does nothing when the event has no
     * alarm list or the rows are not built yet.
     */
    private void updateAlarmRows() {
        if (event.getAlarms() != null && alarmRows != null) {
            for (int i = 0; i < alarmRows.size(); i++) {
                View rowView = alarmRows.get(i);

                try {
                    if (rowView != null) {


                        EvEventReminder alarm = (EvEventReminder) alarmRows.get(i).getTag();

                        TextView descriptionTv = (TextView) alarmRows.get(i).findViewById(R.id.descriptionTv);
                        TextView descriptionEdt = (TextView) alarmRows.get(i).findViewById(R.id.descriptionEdt);
                        View editImage = alarmRows.get(i).findViewById(R.id.edit_visit_detail__alarm_img);

                        // Edit mode shows the editable description and the edit icon in place of
                        // the plain text.
                        if (editable) {
                            descriptionTv.setVisibility(View.GONE);
                            descriptionEdt.setVisibility(View.VISIBLE);
                            editImage.setVisibility(View.VISIBLE);
                        } else {
                            // In read-only mode the plain description is hidden only when the
                            // reminder's description is an empty string while the text view still
                            // shows text; in every other case it stays visible.
                            if (alarm != null && alarm.getDescription() != null && alarm.getDescription().length() == 0 && !"".equals(descriptionTv.getText())) {
                                descriptionTv.setVisibility(View.GONE);
                            } else {
                                descriptionTv.setVisibility(View.VISIBLE);
                            }
                            descriptionEdt.setVisibility(View.GONE);
                            editImage.setVisibility(View.INVISIBLE);
                        }

                        // A row with no reminder hides both description views in either mode; the
                        // edit icon keeps the visibility set above.
                        if (alarm == null) {
                            descriptionTv.setVisibility(View.GONE);
                            descriptionEdt.setVisibility(View.GONE);
                        }
                    }

                } catch (Exception e) {
                    // One faulty row is logged with its stack trace, and the loop goes on to the
                    // next row.
                    logger.error(e.getMessage(), e);
                }

            }
        }
    }

    /**
     * Opens the confidentiality list anchored to the confidentiality row; nothing happens if it is
     * already open.
     */
    final void showConfidentialityTooltip() {
        if (confidentialityTooltip == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View menuView = inflater.inflate(R.layout.events_fragment_tooltips_list_choice, null);

            final ListView lvOptions = (ListView) menuView.findViewById(R.id.tooltip_choice_list);
            ChoiceListAdapter arrayAdapter = new ChoiceListAdapter(getActivity(), R.layout.tooltip_list_item_layout, confidentialityOptions);
            lvOptions.setAdapter(arrayAdapter);

            ToolTip builder = new ToolTip();
            confidentialityTooltip = tooltipLayout.showToolTipForView(builder.withContentView(menuView).withShadow().withColor(101), confLayout);
            confidentialityTooltip.setOnToolTipViewClickedListener(this);
            lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    try {
                        if (confidentialityTooltip != null) {
                            // Unlike the other lists, a disabled entry here gets a toast instead
                            // of the upgrade prompt, and the list stays open.
                            if (confidentialityOptions.get(arg2).isEnabled()) {
                                ConfigEventConfidentiality conf = (ConfigEventConfidentiality) confidentialityOptions.get(arg2).getConfigItem();
                                confidentialityText.setText(ConfigItem.getLocalizedLabel(conf));
                                confImage.setColor(conf.getOpaqueColor(), CamembertDrawable.Style.CONFIDENTIALITY);
                                // Label, marker color and event value are all taken from the same
                                // config item, so the row always matches what is stored.
                                event.setConfidentiality(conf.getValue());
                                confidentialityTooltip.remove();
                                confidentialityTooltip = null;
                            } else {
                                ResourceFacade.isReady();
                                Toast.makeText(getActivity(), R.string.not_available_in_preview_version, Toast.LENGTH_LONG).show();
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
     * Offers only the state transitions that MilestoneHelper allows from the original event's
     * state for the event's nature. An empty result shows a toast, and the whole action is refused
     * while creating.
     */
    final void showStateTooltip() {
        if (!creating) {
            if (stateTooltip == null) {
                stateTooltip = null;
                // The state comes from `originalEvent`, not the edited copy, so the choices stay
                // the transitions from the loaded state however often a state is picked;
                // `originalEvent` must be non-null here.
                Integer state = originalEvent.getState();


                final List<LicenceFeature> states = MilestoneHelper.buildLicenceItems(event.getNature(), state);

                if (states.size() > 0) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View menuView = inflater.inflate(R.layout.events_fragment_tooltips_list_choice, null);

                    final ListView lvOptions = (ListView) menuView.findViewById(R.id.tooltip_choice_list);
                    ChoiceListAdapter arrayAdapter = new ChoiceListAdapter(getActivity(), R.layout.tooltip_list_item_layout, states);
                    lvOptions.setAdapter(arrayAdapter);

                    ToolTip builder = new ToolTip();
                    stateTooltip = tooltipLayout.showToolTipForView(builder.withContentView(menuView).withShadow().withColor(101), stateLayout);
                    stateTooltip.setOnToolTipViewClickedListener(this);
                    lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public final void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            try {
                                // checkOrShowUpgrade decides whether the pick goes through; only
                                // then is the state applied.
                                if (stateTooltip != null && UpgradeSnackbar.checkOrShowUpgrade(rootView, states.get(arg2).isEnabled(), states.get(arg2).getKey())) {
                                    ConfigEventState conf = (ConfigEventState) states.get(arg2).getConfigItem();
                                    String label = ConfigItem.getLocalizedLabel(conf);
                                    stateText.setText(label);
                                    stateChart.setColor(conf.getOpaqueColor(), CamembertDrawable.Style.STATE);
                                    // The state is stored as an Integer, while the other pickers
                                    // store their config value as returned.
                                    event.setState(Integer.valueOf(conf.getValue()));
                                    stateTooltip.remove();
                                    stateTooltip = null;
                                }
                            } catch (Exception e) {
                                logger.error(e.getMessage());
                            }
                        }
                    });

                } else {
                    Toast.makeText(getActivity(), R.string.no_possible_state_transition, Toast.LENGTH_SHORT).show();
                }
            }


        } else {
            Toast.makeText(getActivity(), R.string.state_changes_not_allowed_on_creation, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the life list anchored to the category row; nothing happens if it is already open.
     */
    final void showLifeTooltip() {
        if (lifeTooltip == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View menuView = inflater.inflate(R.layout.events_fragment_tooltips_list_choice, null);

            final ListView lvOptions = (ListView) menuView.findViewById(R.id.tooltip_choice_list);
            ChoiceListAdapter arrayAdapter = new ChoiceListAdapter(getActivity(), R.layout.tooltip_list_item_layout, lifeOptions);
            lvOptions.setAdapter(arrayAdapter);

            ToolTip builder = new ToolTip();
            lifeTooltip = tooltipLayout.showToolTipForView(builder.withContentView(menuView).withShadow().withColor(101), categoryLayout);
            lifeTooltip.setOnToolTipViewClickedListener(this);
            lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    try {
                        if (lifeTooltip != null && UpgradeSnackbar.checkOrShowUpgrade(rootView, lifeOptions.get(arg2).isEnabled(), lifeOptions.get(arg2).getKey())) {
                            // The life is read from the configured lives by list position rather
                            // than from lifeOptions, so the two lists must match in order and
                            // length.
                            ConfigEventLife life = (ConfigEventLife) EventConfigHolder.getInstance().getLives().getItem(arg2);
                            categoryValueText.setText(ConfigItem.getLocalizedLabel(life));
                            categoryChart.setColor(life.getOpaqueColor(), CamembertDrawable.Style.LIFE);
                            event.setLife(life.getValue());
                            // Invitees are refreshed after the new life is stored, so the refresh
                            // sees the new value.
                            refreshInvitees();
                            lifeTooltip.remove();
                            lifeTooltip = null;
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                    }
                }
            });

        }
    }

    /**
     * Opens the type list anchored to the type row; nothing happens if it is already open.
     */
    final void showTypeTooltip() {
        if (typeTooltip == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View menuView = inflater.inflate(R.layout.events_fragment_tooltips_list_choice, null);

            final ListView lvOptions = (ListView) menuView.findViewById(R.id.tooltip_choice_list);
            ChoiceListAdapter arrayAdapter = new ChoiceListAdapter(getActivity(), R.layout.tooltip_list_item_layout, typeOptions);
            lvOptions.setAdapter(arrayAdapter);

            ToolTip builder = new ToolTip();
            typeTooltip = tooltipLayout.showToolTipForView(builder.withContentView(menuView).withShadow().withColor(101), typeLayout);
            typeTooltip.setOnToolTipViewClickedListener(this);
            lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    try {
                        if (typeTooltip != null && UpgradeSnackbar.checkOrShowUpgrade(rootView, typeOptions.get(arg2).isEnabled(), typeOptions.get(arg2).getKey())) {
                            // As with lives, the list position indexes the configured types, so
                            // typeOptions must be in the same order.
                            ConfigEventType type = (ConfigEventType) EventConfigHolder.getInstance().getTypes().getItem(arg2);
                            typeText.setText(ConfigItem.getLocalizedLabel(type));
                            typeColorView.setBackgroundColor(type.getOpaqueColor());
                            event.setType(type.getValue());
                            // Runs after setType so the change handler reads the new type.
                            setTravelVisible(true);
                            typeTooltip.remove();
                            typeTooltip = null;
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                    }

                }
            });

        }
    }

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
    private List<LicenceFeature> licenceItemsSixth;

    /**
     * markRefreshPending is the only code here that writes this flag.
     */
    private boolean refreshPending;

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

            ToolTip builder = new ToolTip().withContentView(layout).withShadow().withColor(101);

            availabilityMethodTooltip = tooltipLayout.showToolTipForView(builder, availabilityDetailTv);

            // Passes this fragment as the tooltip's callback target; its onToolTipViewClicked(tooltip) override is
            // empty.
            availabilityMethodTooltip.setOnToolTipViewClickedListener(this);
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
                                    // the label is still set, remove() is still called and the screen
                                    // is still refreshed.
                                    default:
                                        break;
                                }
                                availabilityMethodTooltip.remove();
                                availabilityMethodTooltip = null;

                                updateAvailabilityViews();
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

            ToolTip builder = new ToolTip().withContentView(layout).withShadow().withColor(101);

            availabilityStateTooltip = tooltipLayout.showToolTipForView(builder, availabilityLabel);

            availabilityStateTooltip.setOnToolTipViewClickedListener(this);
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
                                                dismissOtherTooltips(EventEditFragment.this, null);
                                                EventEditFragment.this.showAvailabilityMethodTooltip();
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
                                // Order: remove() on this tooltip, a refresh of the availability
                                // display, and only then the method tooltip when row 1 was chosen.
                                availabilityStateTooltip.remove();
                                availabilityStateTooltip = null;
                                updateAvailabilityViews();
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
    static void stopSpeaking(EventEditFragment fragment) {
        EventSpeaker.getInstance().stop();
        fragment.hideStopPlayingLayout();
    }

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

        if ((EventInvitations.isInvitable(originalEvent) || showAvailabilityTooltip) && participationTooltip == null) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.events_fragment_tooltips_list_choice, null);

            ListView lv = (ListView) layout.findViewById(R.id.tooltip_choice_list);
            lv.setAdapter(new ChoiceListAdapter(getActivity(), R.layout.tooltip_list_item_layout, licenceItemsSixth));

            ToolTip builder = new ToolTip().withContentView(layout).withShadow().withColor(101);

            participationTooltip = tooltipLayout.showToolTipForView(builder, participationText);

            participationTooltip.setOnToolTipViewClickedListener(this);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (participationTooltip != null) {
                            if (UpgradeSnackbar.checkOrShowUpgrade(rootView, licenceItemsSixth.get(position).isEnabled(), licenceItemsSixth.get(position).getKey())) {
                                // The own entry is looked up again at click time. Without one, no
                                // response is set, but remove() and refreshInvitationResponse still
                                // run.
                                boolean showAvailabilityTooltip = false;

                                AddressBookPersonEntry ownEntry = getInviteeEntry();

                                if (ownEntry != null) {

                                    if (position == 0) {
                                        showInvitationStatus(EventEditFragment.this, EnumInvitationResponse.PRESENT);
                                        showAvailabilityTooltip = true;
                                    } else if (position == 1) {
                                        showInvitationStatus(EventEditFragment.this, EnumInvitationResponse.REMOTE);
                                        showAvailabilityTooltip = true;
                                    } else if (position == 2) {
                                        showInvitationStatus(EventEditFragment.this, EnumInvitationResponse.MAYBE);
                                    } else if (position == 3) {
                                        showInvitationStatus(EventEditFragment.this, EnumInvitationResponse.NO_BUT_KEEP_ME_POSTED);
                                    } else if (position == 4) {
                                        showInvitationStatus(EventEditFragment.this, EnumInvitationResponse.NO_PARTICIPATION);
                                    }

                                }
                                participationTooltip.remove();
                                participationTooltip = null;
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
                                                markConflictDialogOpened(EventEditFragment.this);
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
                    // parent's title is shown in linkedToText.
                    String selectedVisitIdForMerge = data.getStringExtra("com.alnomex.evgenie.EXTRA_SELECTED_PARENT_VISIT_ID");
                    if (selectedVisitIdForMerge != null) {
                        EvEvent parentEvent = EventController2.findEvent(selectedVisitIdForMerge);
                        event.setParentEventId(parentEvent.getId());
                        linkedToText.setText(parentEvent.getTitle());
                    }
                }
                break;
            case REQUEST_START_ADDRESS:
                if (resultCode == Activity.RESULT_OK) {
                    // The address extra can arrive either as an EvgenieUserLocation or as a Map,
                    // which is converted; any other type is ignored.
                    Object addressExtra = data.getExtras().get("com.alnomex.evgenie.EXTRA_ADDRESS");
                    if (addressExtra != null) {
                        if (addressExtra instanceof Map) {
                            addressExtra = new EvgenieUserLocation((Map) addressExtra);
                        }
                        if (addressExtra != null && addressExtra instanceof EvgenieUserLocation) {

                            EvgenieUserLocation location = (EvgenieUserLocation) addressExtra;
                            if (location != null) {
                                // With no event, only the labels update. With one, the location is
                                // stored, the map reloads and photoAttacher.update() is called.
                                if (event != null) {
                                    event.setLocation(location);
                                    loadMapAsync();
                                    photoAttacher.update();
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
                    Object addressExtra = data.getExtras().get("com.alnomex.evgenie.EXTRA_ADDRESS");
                    if (addressExtra != null) {
                        if (addressExtra instanceof Map) {
                            addressExtra = new EvgenieUserLocation((Map) addressExtra);
                        }
                        if (addressExtra != null && addressExtra instanceof EvgenieUserLocation) {

                            EvgenieUserLocation location = (EvgenieUserLocation) addressExtra;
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
                if (refreshPending) {
                    reloadEvent(this);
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
     * Callback from the tooltips that were handed this fragment through setOnToolTipViewClickedListener(this); it does nothing.
     */
    @Override
    public final void onToolTipViewClicked(ToolTipView tooltip) {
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
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(fragment.getActivity());
            builder.setTitle(R.string.missing_email_dialog_title);
            builder.setMessage(R.string.missing_email_dialog_message);
            final EditText emailEdit = new EditText(fragment.getActivity());
            emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            builder.setView(emailEdit);
            builder.setNegativeButton(R.string.lang_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });
            builder.setPositiveButton(R.string.dialog_ok, null);
            Dialog dialog = builder.create();
            // the positive button gets its listener once shown, so an invalid address keeps the dialog open
            dialog.setOnShowListener(new MissingEmailDialogShowListener(fragment, emailEdit, account));
            dialog.show();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /*
     * Drives an event editing screen: it shows an event's details, the current participant's
     * invitation status and a map preview, and can fetch the device position by GPS. Getting a
     * position is a chain. startLocationUpdates registers a GpsLocationListener and a
     * GpsStatusListener. The status listener decides when a recent fix counts, stops updates and
     * passes lastLocation to onLocationRetrieved, which resolves an address asynchronously. The static
     * helpers take the fragment as an argument and read or write its package-visible fields directly,
     * so they share event, originalEvent, editable and creating with the instance. Tasks and the
     * script bridge touch views only on the UI thread.
     */
    /**
     * Its annotated methods are callable from page script; WebView delivers those calls off the UI
     * thread, so view changes are posted with runOnUiThread.
     */
    public final class StreetviewBridge {
        public StreetviewBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        public final void echo() {
            // Only writes a debug log entry, with no effect on state.
            Log.d("JavascriptChecker", "javascript called");
        }

        @JavascriptInterface
        public final void hasStreetview() {
            pushStreetviewState(true);
        }

        @JavascriptInterface
        public final void hasNotStreetview() {
            pushStreetviewState(false);
        }

        @JavascriptInterface
        private void pushStreetviewState(final boolean subscribe) {
            // The field is read later inside the posted Runnable, so the UI shows whatever value
            // the field holds when the Runnable runs, not necessarily this call's argument.
            gpsSubscribed = subscribe;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        if (gpsSubscribed) {
                            fellowImage.setImageResource(R.drawable.ic_action_street_act);
                            fellowImage.setClickable(true);
                        } else {
                            fellowImage.setImageResource(R.drawable.ic_action_street_inact);
                            fellowImage.setClickable(false);
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            });
        }

        private final Context context;
    }
    /**
     * Expects an EvEvent as the first parameter, fetches a static map image for its coordinates in
     * the background and installs it in mapImage on the UI thread.
     */
    public final class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
        private Bitmap loadedBitmap = null;

        @Override
        protected final Bitmap doInBackground(Object[] params) {
            return loadBitmap(params);
        }
        @Override
        protected final void onPostExecute(Bitmap result) {
            // A failed fetch yields null, and then the current image is left as it is.
            if (null != result && mapImage != null) {
                try {
                    mapImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (photoBitmap != null) {
                        // The old bitmap is freed here, so nothing else may still be drawing it.
                        photoBitmap.recycle();
                    }
                    photoBitmap = result;
                    mapImage.setImageBitmap(photoBitmap);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        /**
         * A wrong parameter type, a null location or a fetch failure is logged, and the method
         * returns loadedBitmap, which stays null when it was never assigned.
         */
        private Bitmap loadBitmap(Object... params) {
            try {
                final EvEvent event = (EvEvent) params[0];
                loadedBitmap = fetchStaticMap(event.getLocation().getLatitude(), event.getLocation().getLongitude());
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
            return loadedBitmap;
        }
    }

    /**
     * The panel is shown only when there is a current participant and originalEvent carries an
     * invitation. A missing participant, no invitation or any exception hides it.
     */
    static void showInvitationStatus(EventEditFragment fragment, EnumInvitationResponse response) {
        try {
            AddressBookPersonEntry entry = fragment.getInviteeEntry();
            if (entry != null) {
                if (EventInvitations.getEventInvitation(fragment.originalEvent) != null) {
                    fragment.invitationPanel.setVisibility(View.VISIBLE);
                    // An explicit response is stored on the fragment and labelled. A null response
                    // clears the label and falls back to the stored response for the visibility
                    // decision below.
                    if (response != null) {
                        fragment.invitationResponse = response;
                        fragment.participationText.setText(fragment.invitationResponse.toString());
                        if (fragment.originParticipationText != null) {
                            fragment.originParticipationText.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        response = fragment.invitationResponse != null ? fragment.invitationResponse : fragment.getMyResponse();
                        fragment.participationText.setText(response != null ? response.toString() : "");
                    }
                    // The origin text is hidden once a real answer exists; null or NO_RESPONSE
                    // keeps it visible.
                    if (response != null && response != EnumInvitationResponse.NO_RESPONSE) {
                        fragment.originParticipationText.setVisibility(View.GONE);
                    } else {
                        fragment.originParticipationText.setVisibility(View.VISIBLE);
                    }
                    // Any participation type other than these three leaves missedParticipationText
                    // unchanged.
                    if (entry.getParticipationType() == EnumParticipationType.MANDATORY) {
                        fragment.missedParticipationText.setText(fragment.getResources()
                                .getString(R.string.participant_status_mandatory));
                    } else if (entry.getParticipationType() == EnumParticipationType.OPTIONAL) {
                        fragment.missedParticipationText.setText(fragment.getResources()
                                .getString(R.string.participant_status_optional));
                    } else if (entry.getParticipationType() == EnumParticipationType.FYI) {
                        fragment.missedParticipationText.setText(fragment.getResources()
                                .getString(R.string.participant_status_fyi));
                    }
                } else {
                    fragment.invitationPanel.setVisibility(View.GONE);
                }
            } else {
                fragment.invitationPanel.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            fragment.invitationPanel.setVisibility(View.GONE);
        }
    }

    /**
     * With GPS off, asks the user. Yes goes to EnableGeolocationListener, and no has no listener,
     * so the dialog just closes. With GPS on, calls locateDevice at once.
     */
    static void checkGeolocation(EventEditFragment fragment) {
        try {
            if (!fragment.isGpsEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle(fragment.getActivity().getResources()
                        .getString(R.string.dialog_geolocation_title));
                builder.setMessage(fragment.getActivity().getResources()
                        .getString(R.string.dialog_geolocation_msg));
                builder.setNegativeButton(fragment.getActivity().getResources()
                        .getString(R.string.dialog_no), null);
                builder.setPositiveButton(fragment.getActivity().getResources()
                        .getString(R.string.dialog_yes), new EnableGeolocationListener(fragment));
                builder.show();
            } else {
                fragment.requestLocationPermission();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * The view must contain an ok_textView. Only its clickability and text colour change, so the
     * disabled state is both visual and functional.
     */
    static void setOkButtonEnabled(EventEditFragment fragment, View view, boolean enabled) {
        if (enabled) {
            view.setClickable(true);
            ((TextView) view.findViewById(R.id.ok_textView))
                    .setTextColor(fragment.getResources().getColor(R.color.appThemeGreen));
        } else {
            view.setClickable(false);
            ((TextView) view.findViewById(R.id.ok_textView))
                    .setTextColor(fragment.getResources().getColor(R.color.appTheme_GrayText));
        }
    }

    /**
     * Archived events only show a message. Otherwise the event's cache is cleared and the event is
     * passed as an extra, and the result comes back under request code 8.
     */
    static void openParticipation(EventEditFragment fragment) {
        try {
            if (fragment.event.isArchived()) {
                fragment.showArchivedToast();
            } else {
                if (!fragment.creating) {
                    fragment.markRefreshPending();
                }
                Intent intent = new Intent(fragment.getActivity().getApplicationContext(),
                        DeviceParticipationActivity.class);
                fragment.event.clearCache();
                intent.putExtra("com.alnomex.evgenie.EXTRA_VISIT", fragment.event);
                fragment.startActivityForResult(intent, 8);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Reloads from the controller, rebuilds the working copy, redraws, fades the root view out
     * through FadeOutListener and refreshes actions. A failure part way leaves the earlier
     * assignments in place.
     */
    static void reloadEvent(EventEditFragment fragment) {
        try {
            fragment.originalEvent = EventController2.findEvent(fragment.event.getId());
            fragment.event = fragment.originalEvent.clone();
            fragment.editable = true;
            fragment.populateViews();
            Animation animation = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.fade_out_mine);
            animation.setAnimationListener(new FadeOutListener(fragment));
            fragment.rootView.startAnimation(animation);
            fragment.setupActionButtons();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * The toast and animated icon sit in their own try block, so a failure there, such as a
     * drawable that is not an AnimationDrawable, still lets the location request go ahead.
     */
    static void startLocationUpdates(EventEditFragment fragment) {
        LocationManager manager = null;
        try {
            try {
                Toast.makeText(fragment.getActivity(), R.string.waiting_for_location, Toast.LENGTH_LONG).show();
                fragment.placeGeolocImage.setImageResource(R.drawable.waiting_for_location_animated);
                ((AnimationDrawable) fragment.placeGeolocImage.getDrawable()).start();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            manager = (LocationManager) fragment.getActivity().getSystemService(Context.LOCATION_SERVICE);
            fragment.locationListener = new GpsLocationListener(fragment);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        try {
            fragment.gpsListening = true;
            // Zero minimum time and zero minimum distance ask for every update the GPS provider
            // produces.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, fragment.locationListener);
            // The status listener is added after the location request; it is what stops updates
            // once a fix is recent enough.
            fragment.gpsFixListener = fragment.new GpsStatusListener();
            manager.addGpsStatusListener(fragment.gpsFixListener);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Feedback errors are caught separately so address resolution still runs.
     * GeoUtils.resolveAddress reports back through AddressResolvedCallback rather than returning a
     * result here.
     */
    static void onLocationRetrieved(EventEditFragment fragment, Location location) {
        try {
            try {
                Toast.makeText(fragment.getActivity(), R.string.location_retreived, Toast.LENGTH_LONG).show();
                fragment.placeGeolocImage.setImageResource(R.drawable.ic_my_location_blue_500_24dp);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            AppUtils.reverseGeocode(location.getLatitude(), location.getLongitude(),
                    new AddressResolvedCallback(fragment, location));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
