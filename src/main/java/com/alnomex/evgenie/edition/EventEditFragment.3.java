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
package com.alnomex.evgenie.edition;

import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.github.clans.fab.FloatingActionMenu;
import com.rey.material.widget.ProgressView;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.controller.EventStateController;
import com.alnomex.evgenie.couchbase.CouchbaseStore;
import com.alnomex.evgenie.data.DataStore;
import com.alnomex.evgenie.invitation.InvitationManager;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.DocumentPullEvent;
import com.alnomex.evgenie.model.EnumPullState;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EventDeviceData;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.model.UserAccount;
import com.alnomex.evgenie.utils.ConnectivityReceiver;
import com.alnomex.evgenie.utils.EvEditText;
import com.alnomex.evgenie.utils.SingleCamembertView;
import com.alnomex.evgenie.utils.UiHelper;
import java.util.Date;
import java.util.Observer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment that owns both the loaded event and its editable clone, and routes view clicks,
 * connectivity changes and Observer updates back to itself. Nearly all of its state is set in
 * onCreateView, so the other methods can rely on the view fields only after that method has run
 * past its view lookups.
 */
public class EventEditFragment extends Fragment implements View.OnClickListener, com.haarman.supertooltips.c.a_2, ConnectivityReceiver.ConnectivityListener, Observer
{

	/**
	 * Static, so all instances share one value; each onCreateView that gets past view setup
	 * overwrites it from the activity's default display.
	 */
	private static int				displayWidth;
	private static int				displayHeight;

	/**
	 * Every exception caught in this class is logged here with its message and stack trace, and
	 * the code then carries on or returns the view instead of rethrowing.
	 */
	static final Logger				logger												= LoggerFactory.getLogger(EventEditFragment.class);

	/**
	 * Last known location. The GPS listener reads it both to judge whether the fix is still fresh
	 * and to push it into the views, and it does nothing while this is null.
	 */
	Location						location;
	RelativeLayout					expandableInviteeLayout;
	private View					locationRow;
	private View					addressRow;
	ImageView						actionIcon;
	private TextView				actionText;
	EvEditText						titleEdit;
	TextView						addressText;
	TextView						locationName;
	EvEditText						locationNoteEdit;
	TextView						destinationName;
	EvEditText						destinationNoteEdit;
	private TextView				startDateText;
	private TextView				endDateText;
	private TextView				durationText;
	private TextView				startTimeText;
	private TextView				endTimeText;
	TextView						recurrenceText;
	private TextView				eventNoteText;
	private EditText				noteEdit;
	private TextView				personalNoteView;
	private EditText				personalNoteEdit;
	private View					linkedToClickable;
	private ImageView				colorIcon;
	private ImageView				addParentLinkImage;
	private View					lockRow;
	private ImageView				alarmIcon;
	private View					destinationHeader;
	RelativeLayout					alarmsLayout;
	private View					contentView;
	RelativeLayout					expandableTime;
	private View					infosHeader;
	RelativeLayout					expandableInfo;
	private View					availabilityHeader;
	ViewGroup						expandableAvailability;
	private View					notesHeader;
	ViewGroup						expandablePersonalNote;
	private View					managerHeader;
	LinearLayout					expandableManager;
	private View					attachRow;
	RelativeLayout					attachLayout;
	private View					linkRow;
	RelativeLayout					expandableMyParticipation;
	private View					participantsHeader;
	/**
	 * Set true on the first fix and then recomputed on each satellite status update from the age
	 * of the last fix, so it can return to false when fixes stop arriving.
	 */
	private boolean					gpsFixed;
	private TextView				endSearchText;
	EditText						attendanceEditText;
	View							attendanceButton;
	private TextView				calendarLabel;
	private SingleCamembertView		confImage;
	private TextView				repeatView;
	private SingleCamembertView		responseChart;
	private TextView				categoryValueText;
	private SingleCamembertView		attendanceChart;
	private TextView				attendanceLabel;
	private SingleCamembertView		camembertImageView;
	private TextView				priorityLabel;
	private View					typeColorView;
	private View					categoryRow;
	private TextView				categoryLabel;
	View							invitationPanel;
	TextView						missedParticipationText;
	TextView						originParticipationText;
	private View					placeContent;
	private View					endRow;
	private EditText				availabilityOtherEdit;
	private TextView				availabilityLabel;
	private TextView				availabilityDetailTv;
	private TextView				availabilityResultText;
	private TextView				otherEventsText;
	private View					viewAvailabilityIndicator;
	private View					placeDestinationClickable;
	private View					destinationGeolocImage;
	View							contentTime;
	private View					checklistRow;
	private View					endRow2;
	private View					endDateLayout;
	private View					endTimeLayout;
	private View					attachmentRow;
	private View					recurrenceLayout;
	TextView						eventTypeView;
	private View					confLayout;
	private View					equipmentRow;
	private View					categoryLayout;
	private View					budgetRow;
	private View					expenseRow;
	View							addAlarmAction;
	LinearLayout					alarmsContainer;
	private View					contactContainer;
	private View					emailRow;
	private View					ownerLayout;
	private View					creatorLayout;
	private View					organizerLayout;
	private LinearLayout			moderatorContainer;
	private LinearLayout			coOwnersLayout;
	private View					confirmAttendanceButton;
	View							mapRow;
	/**
	 * When non-null, it replaces the default close behaviour of actionText, and the label is then
	 * left as the layout defines it.
	 */
	private View.OnClickListener	closeClickListener;
	/**
	 * Read from the EXTRA_SELF_MANAGED argument. When true, the event is taken from the fragment
	 * arguments; when false, it is taken from the activity's intent.
	 */
	private boolean					isReadOnly;
	/**
	 * Selects the compact layout and also suppresses the missing-email and missing-name snackbars
	 * for new events.
	 */
	private boolean					compactLayout;

	/**
	 * Name of the activity that launched this screen
	 */
	private String					activityName;

	ImageView						avatarView;
	private ImageView				fellowImage;
	private ConnectivityReceiver	connectivityReceiver;
	/**
	 * True once an event has come back from saved state. It stops the later clone of originalEvent
	 * from overwriting that restored working copy.
	 */
	private boolean					isRestored;
	private View					progressContainer;
	/**
	 * Start date for a new event, taken from the arguments only when that value is positive. It is
	 * null otherwise.
	 */
	private Date					defaultDate;
	ViewGroup						rootView;
	EventDetailLockableScrollView	scrollView;
	/**
	 * Working copy that the screen displays and edits. It is normally a clone of originalEvent, so
	 * changes stay apart from the loaded instance until they are saved.
	 */
	EvEvent							event;
	/**
	 * The event as loaded from arguments, DataStore or EventController. It stays null when the
	 * screen creates a new event.
	 */
	EvEvent							originalEvent;
	private String					eventId;
	FloatingActionMenu				actionMenu;
	private LinearLayout			inviteeContainer;
	/**
	 * Created in onCreateView, so it is bound to the thread that inflates the view.
	 */
	private Handler					handler;
	private TextView				countLabel;
	private ImageView				countIcon;
	private ProgressView			progressView;
	private View					detailHeader;
	ViewGroup						contentContainer;
	private View					errorRow;
	RelativeLayout					contentLayout;

	/**
	 * Decides whether an existing event enters setupEditable or saveEdits, and whether the close
	 * label saves edits or persists and closes.
	 */
	boolean							editable											= false;

	/**
	 * True only when the intent's action extra asks for editing an existing event. It is false for
	 * every other action.
	 */
	boolean							editingVisit										= false;

	/**
	 * Runs on GPS status callbacks and reads and writes the outer fragment's fields directly, so
	 * it depends on location and lastFixTime being kept current elsewhere.
	 */
	private final class GpsStatusListener implements GpsStatus.Listener
	{
		private GpsStatusListener()
		{
		}

		@Override
		public final void onGpsStatusChanged(int status)
		{
			// Only two statuses matter: the first fix sets the flag outright, and each satellite
			// update re-judges it. Start, stop and any other status leave it unchanged.
			switch (status)
			{
				case GpsStatus.GPS_EVENT_FIRST_FIX:
				{
					EventEditFragment.this.gpsFixed = true;
					break;
				}
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					// With no location yet, the flag keeps its previous value, so a first-fix true
					// survives until a location arrives.
					if (EventEditFragment.this.location != null)
					{
						// the fix counts as held while the last location is less than 3 seconds old
						EventEditFragment.this.gpsFixed = SystemClock.elapsedRealtime() - EventEditFragment.this.lastFixTime < 3000L;
					}
					// Both conditions are needed before touching the views. The order is
					// handleGpsFix, then updateLocation with the stored location, then
					// refreshLocation. For example, a fix 2000 ms old passes (2000 < 3000) and
					// refreshes the views, while one 3500 ms old clears the flag and skips them.
					if (EventEditFragment.this.gpsFixed && EventEditFragment.this.location != null)
					{
						EventEditFragment.this.handleGpsFix();
						EventEditFragment.this.updateLocation(EventEditFragment.this.location);
						EventEditFragment.this.refreshLocation();
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Every path returns the inflated view, even after a failure, and the finally block runs
	 * finishLoading on every one of them. The event source is chosen in this order: saved state,
	 * then fragment arguments when isReadOnly is set, then the activity intent.
	 */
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
				contentContainer = (ViewGroup) this.rootView.findViewById(R.id.expandableLayoutConcern);
				errorRow = rootView.findViewById(R.id.edit_visit_detail__place_layout_header);
				contentLayout = (RelativeLayout) this.rootView.findViewById(R.id.expandableLayoutPlace);
				destinationHeader = this.rootView.findViewById(R.id.edit_visit_detail__place_destination_layout_header);
				alarmsLayout = (RelativeLayout) this.rootView.findViewById(R.id.expandableLayoutDestination);
				contentView = this.rootView.findViewById(R.id.edit_visit_detail__time_layout_header);
				expandableTime = (RelativeLayout) this.rootView.findViewById(R.id.expandableLayoutTime);
				infosHeader = this.rootView.findViewById(R.id.edit_visit_detail__infos_layout_header);
				expandableInfo = (RelativeLayout) this.rootView.findViewById(R.id.expandableLayoutInfo);
				availabilityHeader = this.rootView.findViewById(R.id.edit_visit_detail__availability_layout_header);
				expandableAvailability = (ViewGroup) this.rootView.findViewById(R.id.expandableLayoutAvailability);
				notesHeader = this.rootView.findViewById(R.id.edit_visit_detail__notes_layout_header);
				expandablePersonalNote = (ViewGroup) this.rootView.findViewById(R.id.expandableLayoutPersonalNote);
				managerHeader = this.rootView.findViewById(R.id.edit_visit_detail__manager_layout_header);
				expandableManager = (LinearLayout) this.rootView.findViewById(R.id.expandableLayoutManager);
				attachRow = this.rootView.findViewById(R.id.edit_visit_detail__deviceparticipation_layout_header);
				attachLayout = (RelativeLayout) this.rootView.findViewById(R.id.expandableLayoutDeviceParticipation);
				linkRow = this.rootView.findViewById(R.id.edit_visit_detail__myparticipation_layout_header);
				expandableMyParticipation = (RelativeLayout) this.rootView.findViewById(R.id.expandableLayoutMyParticipation);
				participantsHeader = this.rootView.findViewById(R.id.edit_visit_detail__participants_layout_header);
				expandableInviteeLayout = (RelativeLayout) this.rootView.findViewById(R.id.expandableLayoutInvitee);
				locationRow = rootView.findViewById(R.id.touchHandlerView);
				scrollView = (EventDetailLockableScrollView) this.rootView.findViewById(R.id.edit_visit_detail_activity__scrollView);
				actionMenu = (FloatingActionMenu) rootView.findViewById(R.id.famMore);
				addressRow = rootView.findViewById(R.id.toolbar);
				// These two are looked up inside the toolbar view rather than the root view, so
				// the toolbar must be found first.
				actionIcon = (ImageView) addressRow.findViewById(R.id.actionImg);
				actionText = (TextView) addressRow.findViewById(R.id.actionTv);
				avatarView = (ImageView) this.rootView.findViewById(R.id.edit_visit_detail__map_imageView);
				titleEdit = (EvEditText) this.rootView.findViewById(R.id.edit_visit_detail__detail_layout__content_editText);
				addressText = (TextView) this.rootView.findViewById(R.id.linkedTo_textView);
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
				colorIcon = (ImageView) this.rootView.findViewById(R.id.deleteParentLink_img);
				addParentLinkImage = (ImageView) this.rootView.findViewById(R.id.addParentLink_img);
				lockRow = this.rootView.findViewById(R.id.place_clickableLayout);
				alarmIcon = (ImageView) this.rootView.findViewById(R.id.geoloc_img);
				placeDestinationClickable = rootView.findViewById(R.id.place_destination_clickableLayout);
				destinationGeolocImage = rootView.findViewById(R.id.geoloc_destination_img);
				contentTime = rootView.findViewById(R.id.contentTime);
				// The date, time and duration rows are searched only within contentTime, not
				// across the whole root view.
				checklistRow = contentTime.findViewById(R.id.event_detail_select_start_date_layout);
				endRow2 = contentTime.findViewById(R.id.event_detail_select_start_time_layout);
				endDateLayout = contentTime.findViewById(R.id.event_detail_select_end_date_layout);
				endTimeLayout = contentTime.findViewById(R.id.event_detail_select_end_time_layout);
				attachmentRow = contentTime.findViewById(R.id.layoutDuration);
				recurrenceLayout = rootView.findViewById(R.id.edit_visit_detail__time_layout_content_recurrence);
				eventTypeView = (TextView) this.rootView.findViewById(R.id.myParticipationTv);
				confLayout = rootView.findViewById(R.id.edit_visit_detail__info_layout__content_conf);
				equipmentRow = rootView.findViewById(R.id.edit_visit_detail__info_layout__content_state);
				categoryLayout = rootView.findViewById(R.id.edit_visit_detail__info_layout__content_category);
				budgetRow = rootView.findViewById(R.id.edit_visit_detail__info_layout__content_type);
				expenseRow = rootView.findViewById(R.id.edit_visit_detail__participants_tab);
				addAlarmAction = rootView.findViewById(R.id.addAlarmAction);
				alarmsContainer = (LinearLayout) rootView.findViewById(R.id.extraAlarms);
				this.contactContainer = rootView.findViewById(R.id.edit_visit_detail__destination_layout);
				emailRow = rootView.findViewById(R.id.edit_visit_detail__managers_layout);
				// The owner, creator, organizer, moderator and co-owner views are searched within
				// emailRow.
				ownerLayout = emailRow.findViewById(R.id.ownerLayout);
				creatorLayout = emailRow.findViewById(R.id.creatorLayout);
				organizerLayout = emailRow.findViewById(R.id.organizerLayout);
				moderatorContainer = (LinearLayout) emailRow.findViewById(R.id.moderatorContainer);
				coOwnersLayout = (LinearLayout) emailRow.findViewById(R.id.coownerContainer);
				countLabel = (TextView) rootView.findViewById(R.id.textViewInviteeCount);
				countIcon = (ImageView) rootView.findViewById(R.id.imageViewInviteeCount);
				inviteeContainer = (LinearLayout) rootView.findViewById(R.id.inviteeListLayout);
				confirmAttendanceButton = rootView.findViewById(R.id.manageParticipants);
				mapRow = rootView.findViewById(R.id.participantSearchLayout);
				// The end label and the search field are searched within mapRow.
				endSearchText = (TextView) mapRow.findViewById(R.id.endSearchTextView);
				attendanceEditText = (EditText) mapRow.findViewById(R.id.participantSearchEditText);
				attendanceButton = rootView.findViewById(R.id.searchParticipants);
				calendarLabel = (TextView) rootView.findViewById(R.id.edit_visit_detail__info_layout__content_conf_tv2);
				confImage = (SingleCamembertView) rootView.findViewById(R.id.edit_visit_detail__info_layout__content_conf_imageView);
				repeatView = (TextView) rootView.findViewById(R.id.edit_visit_detail__info_layout__content_state_tv2);
				responseChart = (SingleCamembertView) rootView.findViewById(R.id.edit_visit_detail__info_layout__content_state_imageView);
				categoryValueText = (TextView) rootView.findViewById(R.id.edit_visit_detail__info_layout__content_category_tv2);
				attendanceChart = (SingleCamembertView) rootView.findViewById(R.id.edit_visit_detail__info_layout__content_category_imageView);
				attendanceLabel = (TextView) rootView.findViewById(R.id.edit_visit_detail__info_layout__content_nature_tv2);
				camembertImageView = (SingleCamembertView) rootView.findViewById(R.id.edit_visit_detail__info_layout__content_nature_imageView);
				priorityLabel = (TextView) rootView.findViewById(R.id.edit_visit_detail__info_layout__content_type_tv2);
				typeColorView = rootView.findViewById(R.id.edit_visit_detail__info_layout__content_type_vertical_line);
				categoryRow = rootView.findViewById(R.id.edit_visit_detail__devices_participation_layout);
				categoryLabel = (TextView) categoryRow.findViewById(R.id.devicesTv);
				invitationPanel = rootView.findViewById(R.id.edit_visit_detail__myparticipation_layout);
				missedParticipationText = (TextView) invitationPanel.findViewById(R.id.missedPaticipationTv);
				originParticipationText = (TextView) invitationPanel.findViewById(R.id.originParticipationState);
				placeContent = rootView.findViewById(R.id.edit_visit_detail__place_layout_content);
				endRow = rootView.findViewById(R.id.edit_visit_detail__place_destination_layout_content);
				availabilityOtherEdit = (EditText) rootView.findViewById(R.id.edit_visit_detail__availability_content_other_editTxt);
				availabilityLabel = (TextView) rootView.findViewById(R.id.edit_visit_detail__availability_content_state_tv);
				availabilityDetailTv = (TextView) rootView.findViewById(R.id.edit_visit_detail__availability_content_onlyby_tv);
				availabilityResultText = (TextView) rootView.findViewById(R.id.edit_visit_detail__availability_content_result_tv);
				otherEventsText = (TextView) rootView.findViewById(R.id.textViewOtherEvents);
				viewAvailabilityIndicator = rootView.findViewById(R.id.viewAvailabilityIndicator);
				fellowImage = (ImageView) this.rootView.findViewById(R.id.edit_visit_detail__fellow_imageView);

				// linkedToClickable, colorIcon and addParentLinkImage all lead to the same
				// doLinkTo(null) call.
				linkedToClickable.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doLinkTo(null); } });
				// Each section header looks up its content child at click time inside the header
				// itself, and hands that child to handleHeaderClick rather than the expandable
				// container field.
				detailHeader.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.detailHeader.findViewById(R.id.layoutContent)); }});
				errorRow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.errorRow.findViewById(R.id.edit_visit_detail__place_layout_content)); }});
				destinationHeader.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.destinationHeader.findViewById(R.id.edit_visit_detail__place_destination_layout_content)); }});
				contentView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.contentView.findViewById(R.id.edit_visit_detail__time_layout_content)); }});
				infosHeader.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.infosHeader.findViewById(R.id.edit_visit_detail__nature_layout_content2)); }});
				availabilityHeader.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.availabilityHeader.findViewById(R.id.edit_visit_detail__availability_layout_content)); }});
				notesHeader.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.notesHeader.findViewById(R.id.edit_visit_detail__personal_notes_layout_content)); }});
				managerHeader.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.managerHeader.findViewById(R.id.edit_visit_detail__manager_layout_content)); }});
				attachRow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.attachRow.findViewById(R.id.edit_visit_detail__devices_participation_layout_content)); }});
				linkRow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.linkRow.findViewById(R.id.edit_visit_detail__myparticipation_layout_content)); }});
				participantsHeader.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleHeaderClick((ViewGroup) EventEditFragment.this.participantsHeader.findViewById(R.id.edit_visit_detail__participants_layout_content)); }});
				colorIcon.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doLinkTo(null); } });
				addParentLinkImage.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doLinkTo(null); } });
				// The icon and the row both lead to onLocationTap, and the destination icon and
				// row below both lead to onDestinationTap, so either target works as the touch
				// area.
				alarmIcon.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onLocationTap(); } });
				lockRow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onLocationTap(); } });
				destinationGeolocImage.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onDestinationTap(); } });
				placeDestinationClickable.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onDestinationTap(); } });
				// checklistRow opens the start date picker, endRow2 the start time picker,
				// endDateLayout the end date picker, endTimeLayout the end time picker, and
				// attachmentRow the duration picker.
				checklistRow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showStartDatePickerFragment(); } });
				endDateLayout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showEndDatePickerFragment(); } });
				endRow2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showStartTimePickerFragment(); } });
				endTimeLayout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showEndTimePickerFragment(); } });
				attachmentRow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showDurationPickerFragment(); } });
				// The recurrence row leads to onPullTap.
				recurrenceLayout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onPullTap(); } });
				confLayout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { clickConfidentiality(); } });
				equipmentRow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { clickState(); } });
				categoryLayout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { doViewCategory( ); } });
				budgetRow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { clickPriority(); } });
				eventTypeView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { clickType(); } });
				expenseRow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { clickOtherParticipant(); } });
				addAlarmAction.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onAddAlarmTap(); } });
				// Taps on the title and on the note views open their dedicated edit handlers, not
				// inline editing.
				titleEdit.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onDetailTap(); } });
				locationNoteEdit.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doEditLocationNotes(); } });
				destinationNoteEdit.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doEditDestinationNotes(); } });
				eventNoteText.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doEditNotes(); } });
				personalNoteView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doEditPersonalNote(); } });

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
					// No event from either source means creating one with nature 1, delay 0, and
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
							this.createOrLoadEvent( null, 1, 0, null );
						}
						else
						{
							defaultDate = null;
							this.createOrLoadEvent( null, 1, 0, null );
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
					final String n2 = intent.getStringExtra("com.alnomex.evgenie.VisitActivityName");
					if (n2 != null)
					{
						this.activityName = n2;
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
							DataStore.getInstance();
							this.originalEvent = DataStore.getEvent(eventId);
						}
						else
						{
							// A missing event triggers showErrorAndExit here. The null check
							// further down applies to both lookups, so a model-mode miss also ends
							// in showErrorAndExit.
							this.originalEvent = EventController.findEvent(eventId);
							if (this.originalEvent == null)
							{
								showErrorAndExit(getResources().getString(R.string.toast_visit_not_found));
							}
							else
							{
								EventDeviceData pd = EventStateController.getDeviceData(this.originalEvent);
								// Opening an event that arrived new or updated marks its device
								// data SYNCED. It then saves that to both CouchbaseStore and
								// DataStore with a pull event whose two id arguments are both the
								// event id and whose kind is EventData.
								if (pd.getPullState() == EnumPullState.NEW_INCOMING ||
									pd.getPullState() == EnumPullState.UPDATED)
								{
									new CouchbaseStore();
									EventDeviceData newPd = EventStateController.getDeviceData(this.originalEvent);
									newPd.setPullState(EnumPullState.SYNCED);
									DocumentPullEvent dpe = new DocumentPullEvent(this.originalEvent.getId(), this.originalEvent.getId(), "EventData");
									CouchbaseStore.saveDeviceData(newPd, dpe);
									DataStore.getInstance();
									DataStore.saveDeviceData(newPd, dpe);
								}
								// Runs only when getInviteeEntry returns an entry. A SENT
								// invitation becomes VIEWED and is saved, while any other state is
								// left as it is.
								if (this.getInviteeEntry() != null)
								{
									 EventInvitation ei = InvitationManager.findInvitation(this.originalEvent);
									 if (ei != null)
									 {
										 if (ei.getState() == EventInvitation.EnumInvitationState.SENT)
										 {
											 ei.setState(EventInvitation.EnumInvitationState.VIEWED);
											 DataStore.saveInvitation(ei);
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
						// and delay default to 1 and 0 when absent.
						EvEvent event2 = (EvEvent) intent.getSerializableExtra("com.alnomex.evgenie.EXTRA_VISIT");
						this.createOrLoadEvent( intent,
								                intent.getIntExtra("com.alnomex.evgenie.EXTRA_NATURE", 1),
								                intent.getIntExtra("com.alnomex.evgenie.EXTRA_VISIT_DELAY", 0), event2
							   );
					}
				}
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
				avatarView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						handleAvatarClick();
					}
				});
				fellowImage.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						onParticipantTap();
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
						locationRow.setOnClickListener(new View.OnClickListener()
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
									return pe != null ? pe.getSpecificNote() : null;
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
									return pe != null ? pe.getNote() : null;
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
					contentContainer.setTag(true);
					contentLayout.setTag(true);
					alarmsLayout.setTag(true);
					expandableTime.setTag(true);
					expandableInfo.setTag(true);
					expandableAvailability.setTag(true);
					expandablePersonalNote.setTag(true);
					expandableManager.setTag(true);
					attachLayout.setTag(true);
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
								// action calls doDelete(false).
								if(pe != null && pe.getParticipantRole().isOwner() && EventStateController.allInviteesConfirmedDeletion(this.event))
								{
									final String msg = getResources().getString(R.string.all_invitees_confirmed_event_deletion);
									Snackbar.make(rootView.findViewById(R.id.coordinatorLayout), Html.fromHtml("<font color=\"#ffffff\">" + msg + "</font>"), Snackbar.LENGTH_INDEFINITE).setAction(R.string.delete, new View.OnClickListener() { @Override public void onClick(View v) { doDelete(false); } }).show();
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
									        	doEditAccount();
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
									boolean b = false;
									if (account != null)
									{
										String firstName = account.getFirstName();
										String lastName =account.getLastName();
										boolean fNI = (firstName == null || "".equals(firstName.trim()));
										boolean lNI = (lastName == null || "".equals(lastName.trim()));
										b = (fNI && lNI);
									}
									if (b)
									{
										final Snackbar snack = Snackbar.make(rootView.findViewById(R.id.coordinatorLayout), getResources().getString(R.string.missing_name_dialog_message), Snackbar.LENGTH_LONG);
										snack.setAction(R.string.customize, new View.OnClickListener()	
										{
											@Override
											public void onClick(final View v) 
											{	
										        	doEditAccount();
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
			finishLoading();	
		}
	}


}
