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

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.haarman.supertooltips.ToolTipRelativeLayout;
import com.haarman.supertooltips.ToolTipView;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.ProgressView;
import com.alnomex.evgenie.DatePickerDialogFactory;
import com.alnomex.evgenie.account.manager.AccountManager;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.ParticipantRoles;
import com.alnomex.evgenie.licence.model.LicenceFeature;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventReminder;
import com.alnomex.evgenie.model.InviteeList;
import com.alnomex.evgenie.model.RoleValueLabel;
import com.alnomex.evgenie.utils.ConnectivityReceiver;
import com.alnomex.evgenie.utils.EvEditText;
import com.alnomex.evgenie.utils.SingleCamembertView;
import com.alnomex.evgenie.utils.ViewUtils;
import com.alnomex.evgenie.utils.avatar.AvatarLoader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Observer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
                    EventEditFragment.removeGpsStatusListener(EventEditFragment.this);
                    EventEditFragment.updateMapSnapshot(EventEditFragment.this, lastLocation);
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
                    EventEditFragment.updateMapPicture(EventEditFragment.this, event.getLocation().getLatitude(),
                            event.getLocation().getLongitude());
                }

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Static, so one value is shared by every instance of this fragment.
     */
    private static int displayWidth;
    private static int displayHeight;
    static final Logger logger = LoggerFactory
            .getLogger(EventEditFragment.class);

    /**
     * The latest known position, read by GpsStatusListener when deciding whether to draw the
     * snapshot.
     */
    Location lastLocation;
    RelativeLayout expandablePersonalNote;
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
    private TextView locationName;
    private TextView addressText;
    TextView eventTypeView;
    private TextView destinationName;
    private EditText noteEdit;
    private TextView personalNoteText;
    private EditText availabilityOtherState;
    private View addressRow;
    private ImageView alarmIcon;
    private ImageView colorIcon;
    private View mapRow;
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
    RelativeLayout attachLayout;
    private View notesHeader;
    private boolean gpsFixed;
    private TextView availabilityLabel;
    EditText attendanceEditText;
    View attendanceButton;
    private TextView confidentialityLabel;
    private SingleCamembertView confidentialityChart;
    private TextView lifeLabel;
    private SingleCamembertView lifeChart;
    private TextView exposureLabel;
    private SingleCamembertView exposureChart;
    private TextView responseLabel;
    private SingleCamembertView responseChart;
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
    private View attachRow;
    private View lockRow;
    View alarmRow;
    private View categoryRow;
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
    private View addAlarmAction;
    View notifRow;
    LinearLayout alarmsContainer;
    private View locationRow;
    private View linkLayout;
    private View checklistRow;
    private View budgetRow;
    private View contactRow;
    private LinearLayout moderatorContainer;
    private LinearLayout coOwnersLayout;
    private View emailRow;
    View attendanceRow;
    /**
     * Time of the last fix. GpsStatusListener compares it with SystemClock.elapsedRealtime against
     * a 3000 ms window.
     */
    long lastFixTime;
    private List<LicenceFeature> confidentialityOptions;
    private List<LicenceFeature> lifeOptions;
    private List<LicenceFeature> exposureOptions;
    private List<LicenceFeature> natureOptions;
    private boolean backArrowHidden;
    private View.OnClickListener sectionClickListener;
    private boolean isRestored;
    private boolean dateChanged;
    private boolean compactLayout;
    private String activityName;
    private LocationListener locationListener;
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
    private boolean gpsSubscribed;
    private boolean defaultEventAssigned;
    private boolean paused;
    private View responseOutLayout;
    private Snackbar responseSnackbar;
    private Date originalStart;
    ViewGroup contentContainer;
    EventDetailLockableScrollView scrollView;
    uk.co.senab.photoview.d photoZoom;
    /**
     * Working copy of the event. The date pickers, setDurationMinutes and the add-participants
     * extras all read or write this object.
     */
    EvEvent event;
    EvEvent originalEvent;
    private String pendingText;
    ToolTipView alarmTooltip;
    ToolTipView alarmTooltip2;
    ToolTipView startTip;
    ToolTipView participantTooltip;
    ToolTipView availabilityStateTooltip;
    ToolTipView availabilityMethodTooltip;
    ToolTipView confidentialityTooltip;
    ToolTipView lifeTooltip;
    private ToolTipRelativeLayout tooltipLayout;
    private ArrayList<LicenceFeature> availableFeatures;
    private List<LicenceFeature> availabilityOptions;
    private List<LicenceFeature> availabilityMethodOptions;
    private GpsStatusListener gpsFixListener;
    private Bitmap photoBitmap;
    FloatingActionMenu actionMenu;
    private FloatingActionButton fabShare;
    private FloatingActionButton fabMap;
    private FloatingActionButton eugenieButton;
    private FloatingActionButton cloneButton;
    private FloatingActionButton contributionButton;
    private FloatingActionButton devicesButton;
    private InviteeList inviteeList;
    private LinearLayout inviteeContainer;
    private Handler handler;
    private TextView countLabel;
    private ImageView countIcon;
    /**
     * Pending choice inside the response dialog. It is reset to null each time the dialog opens,
     * so a choice left from an earlier dialog is never applied.
     */
    EnumInvitationResponse selectedResponse;
    private ProgressView progressView;
    boolean gpsListening;
    private View progressContainer;
    ViewGroup rootView;
    private View errorRow;
    RelativeLayout contentLayout;
    /**
     * Controls participant rows: when true they show a delete button and an edit action, and when
     * false they show an overflow action that turns the pager instead.
     */
    boolean editable = false;
    boolean editingVisit = false;
    boolean creating = false;
    String searchText = "";
    /**
     * One flag per collapsible section, seven in all, and all start false.
     */
    private boolean[] expandedSections = new boolean[7];
    private boolean isReadOnly = false;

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
        fragment.contentContainer.clearFocus();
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
                .findAttendee(AccountManager.getCurrentUserEmail());
        // invitees cannot change the administration of the participant list
        intent.putExtra("com.alnomex.evgenie.edition.EXTRA_LOCK_ADMIN",
                entry != null && entry.getParticipantRole() != null && entry.getParticipantRole().isInvitee());
        fragment.startActivityForResult(intent, 1);
    }

    static void disableEditing(EventEditFragment fragment) {
        fragment.updateEditMode(false);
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
        if (AccountManager.isCurrentUser(entry.getEmail())) {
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
            roleLabel = ParticipantRoles.getRoleLabel(entry.getParticipantRole());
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
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.removeParticipant(v, entry);
                }
            });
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
        fragment.handleViewClick(view);
    }

    /**
     * Seeds the picker from the event's end or start, depending on isStart, and applies the choice
     * only through the OK button.
     */
    static void showDatePicker(final EventEditFragment fragment, final View view, final boolean isStart) {
        fragment.contentContainer.clearFocus();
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
        final DatePickerDialog dialog = DatePickerDialogFactory.create(fragment.getActivity(), dateSetListener,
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
                updateDatePicker(dialog.getDatePicker(), end);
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
        fragment.setupRecurrenceDialog(dialog, contentView, view);
        dialog.setContentView(contentView);
        dialog.show();
    }

    /**
     * Delegates to the fragment's reminder dialog for the given text view and reminder.
     */
    static void editReminder(EventEditFragment fragment, TextView view, EvEventReminder reminder) {
        fragment.showReminderDialog(view, reminder);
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
        ViewUtils.hideKeyboard(fragment.getActivity(), fragment.contentContainer);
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
                owner.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + entry.getPhoneNumber())));
            }
        });
        smsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + entry.getPhoneNumber())));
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
        RoleValueLabel[] labels = ParticipantRoles.getRoleValueLabels();
        View view = ViewUtils.createParticipantView(fragment.getActivity(), entry, labels);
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
                boolean invitee = label.getValue().isInvitee();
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
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Save overwrites name, nickname, phone, email, role,
                                    // invitation response and both permission flags on the passed
                                    // entry in place. Cancel leaves the entry untouched.
                                    entry.setName(nameEdit.getText().toString());
                                    entry.setNickname(nicknameEdit.getText().toString());
                                    entry.setPhoneNumber(numberEdit.getText().toString());
                                    entry.setEmail(emailEdit.getText().toString());
                                    entry.setParticipantRole(
                                            ((RoleValueLabel) roleSpinner.getSelectedItem()).getValue());
                                    entry.setInvitationResponse(
                                            (EnumInvitationResponse) invitationStateSpinner.getSelectedItem());
                                    entry.setCanSeeInviteeList(seeInviteesBox.isChecked());
                                    entry.setCanInvite(canInviteBox.isChecked());
                                    dialog.dismiss();
                                }
                            })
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
}
