/*
 * Shows a side-by-side screen for resolving a sync conflict on one event, with a chosen stored
 * revision beside the local copy held in eventData. It reads the visit id from the launching
 * intent and loads the local event data and the conflicting database revisions. It then binds each
 * section (title, place, destination, time, state and type, managers, invitees), colouring
 * differing local values red. Each section's sync button copies the selected revision's value into
 * eventData and rebinds that section, and radio buttons change selectedRevisionIndex, which every
 * binder reads through getSelectedRevision. Saving writes eventData back and finishes the
 * activity, while an empty revision list clears the conflict flag and shows a dialog.
 */
package com.alnomex.evgenie.conflict;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.SavedRevision;
import com.rey.material.widget.RadioButton;
import com.rey.material.widget.Switch;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventState;
import com.alnomex.evgenie.config.ConfigEventType;
import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.conflict.invitee.InviteeAdapter;
import com.alnomex.evgenie.conflict.invitee.InviteeCallback;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.controller.EventPermissions;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.lifecycle.action.MilestoneHelper;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EventDeviceData;
import com.alnomex.evgenie.model.EvgenieEventData;
import com.alnomex.evgenie.model.InviteeList;
import com.alnomex.evgenie.sync.ChangeTracker;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.CamembertDrawable;
import com.alnomex.evgenie.utils.GeneralUtils;
import com.alnomex.evgenie.utils.MaterialRadioGroup;
import com.alnomex.evgenie.utils.SingleCamembertView;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the InviteeCallback for both invitee adapters, so the adapters ask canToggleInvitee
 * before a toggle and report the result through onInviteeToggled.
 */
public class ConflictFragment extends Fragment implements InviteeCallback {

	private final static Logger log = LoggerFactory.getLogger(ConflictFragment.class);

	private DrawerLayout drawerLayout;
	private LinearLayout navDrawerPanel;
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Local working copy of the event. Every sync button and invitee toggle mutates it,
	 * action_save persists it, and action_sync replaces it with a fresh load, which drops any
	 * edits not yet saved.
	 */
	private EvgenieEventData eventData;
	/**
	 * Filled once in onCreateView. When callerVisitDetail is set, index 0 holds the event passed
	 * in the intent, followed by the stored conflicting revisions.
	 */
	List<Revision> revisions;
	/**
	 * Index into revisions of the revision shown on the server side. It starts at 0 to match the
	 * first radio button, which buildRevisionRadios checks.
	 */
	int selectedRevisionIndex = 0;
	private String visitId;
	private View rootView;
	private InviteeAdapter serverAdapter;
	private InviteeAdapter localAdapter;
	/**
	 * Union of co-owners and invitees from both sides, keyed by email. The selected revision's
	 * entries are put second, so they replace local entries that share an email.
	 */
	private HashMap<String, AddressBookPersonEntry> inviteesByEmail;
	private TextView revisionTextView;
	/**
	 * When true, the event passed in the intent becomes the first revision, and the all-revisions
	 * switch is hidden.
	 */
	private boolean callerVisitDetail;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needed so the framework calls onCreateOptionsMenu and routes the sync and save actions
		// here.
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.conflict_fragment, container, false);

		// Both intent values must be read before the loads below, because loadLocalEventData and
		// loadConflictingRevisions use visitId, and loadEventFromIntent uses callerVisitDetail.
		callerVisitDetail = getActivity().getIntent().getBooleanExtra("com.alnomex.evgenie.EXTRA_CALLER_VISIT_DETAIL", false);
		rootView = view;
		visitId = getActivity().getIntent().getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID");
		eventData = loadLocalEventData();
		revisions = loadConflictingRevisions();

		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
		// Any failure here, such as no event found for the id, is swallowed and leaves the toolbar
		// without the event title. The assert only runs when assertions are enabled.
		try {
			assert ab != null;
			ab.setDisplayHomeAsUpEnabled(true);
			ab.show();
			EvEvent evEvent = EventController2.findEvent(eventData.getId());
			ab.setTitle(evEvent.getTitle());
			ab.setSubtitle("");
		} catch (Exception e) {
		}

		navDrawerPanel = (LinearLayout) rootView.findViewById(R.id.navDrawerPanel);
		drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
		// The toggle is synced before it is registered as a listener, so the drawer indicator
		// reflects the current open or closed state from the first frame.
		drawerToggle = new ConflictDrawerToggle(this, getActivity(), drawerLayout);
		drawerToggle.syncState();
		drawerLayout.addDrawerListener(drawerToggle);

		// A non-empty list means there is something to compare, so the comparison UI is built.
		// Otherwise the event is treated as no longer in conflict.
		if (revisions.size() > 0) {

			Switch aSwitch = (Switch) rootView.findViewById(R.id.switchAllRevisions);
			TextView switchTv = (TextView) rootView.findViewById(R.id.switchTv);
			switchTv.setText(getResources().getString(R.string.conflict__switch_conf_rev));

			if (callerVisitDetail) {
				aSwitch.setVisibility(View.GONE);
			} else {
				// The listener receives this fragment and the label view, so it can update the
				// screen when the switch changes.
				aSwitch.setOnCheckedChangeListener(new ConflictSwitchListener(this, switchTv));
			}

			revisionTextView = (TextView) rootView.findViewById(R.id.textViewRevision);
			buildRevisionRadios();
			// Passing true fills the local side as well as the server side. Later radio changes
			// pass false so only the server side and the colours are refreshed.
			populateParticipants(true);
			// Uses the same label as the first radio button, because that button starts checked
			// and selectedRevisionIndex starts at 0.
			revisionTextView.setText(revisionLabel(revisions.get(0)));
		} else {
			// No conflict
			DataAccess da = DataAccess.getInstance();
			EventDeviceData eventDeviceData = da.getEventDeviceData(visitId);
			// The flag is only cleared and published when it is actually set, which avoids
			// publishing a change when nothing changed.
			if (eventDeviceData != null) {
				if (eventDeviceData.isConflict()) {
					eventDeviceData.setConflict(false);
					ChangeTracker.publishEventData(eventDeviceData);
				}
			}
			FragmentManager fm = getActivity().getSupportFragmentManager();
			// Checking the tag first prevents a second dialog from stacking when the view is
			// recreated while the first is still showing.
			if (fm.findFragmentByTag("NO_CONFLICT_DIALOG_TAG") == null) {
				NoConflictDialog confirmRevClear = new NoConflictDialog(this);
				confirmRevClear.show(fm, "NO_CONFLICT_DIALOG_TAG");
			}
		}
		return view;
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.menu_conflict, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {

			//Sync Data
			case R.id.action_sync:
				// Reloads the local event from the controller, discarding in-memory sync and
				// invitee edits, then rebinds both sides.
				eventData = loadLocalEventData();
				populateParticipants(true);
				res = true;
				break;

			//Save
			case R.id.action_save:
				// Attaches the edited eventData to the stored event with the same id and pushes
				// the update. It then reports RESULT_OK to the caller with the original intent and
				// closes the screen.
				EvEvent evEvent = EventController2.findEvent(eventData.getId());
				evEvent.setEventData(eventData);
				EventNativeController.getInstance()
				                     .updateEventFromFragment(this, null,
				                                              evEvent, false, false, false);
				Toast.makeText(getActivity(), getResources().getString(R.string.conflict__toast_visit_updated),
				               Toast.LENGTH_SHORT).show();
				FragmentActivity ctx = getActivity();
				ctx.setResult(Activity.RESULT_OK, ctx.getIntent());
				ctx.finish();
				res = true;
				break;

			default:
				// Any other item, including home/up, goes to the drawer toggle first so it can
				// open or close the drawer. Only unhandled items fall through to the default
				// handling.
				if (drawerToggle.onOptionsItemSelected(item)) {
					res = true;
				} else {
					res = super.onOptionsItemSelected(item);
				}
		}
		return res;
	}

	/**
	 * Back behaviour: the first press closes an open drawer, and a press with the drawer closed
	 * finishes the activity.
	 */
	public final void closeDrawerOrFinish() {
		if (drawerLayout.isDrawerOpen(navDrawerPanel)) {
			drawerLayout.closeDrawer(navDrawerPanel);
		} else {
			getActivity().finish();
		}
	}

	@SuppressWarnings("deprecation")
	final void syncDrawerState() {
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Rebinds every section against the current selection, with withLocal controlling whether the
	 * local texts are rewritten or only recoloured. bindInfo has no flag and always rewrites its
	 * local side. Any exception is logged and leaves the sections bound so far in place.
	 */
	void populateParticipants(boolean withLocal) {
		try {
			bindTitle(withLocal);
			bindPlace(withLocal);
			bindDestination(withLocal);
			bindTime(withLocal);
			bindInfo();
			bindManagers(withLocal);

			View participantsLayout = rootView.findViewById(R.id.participants_layout);
			ListView invListView = (ListView) participantsLayout.findViewById(R.id.participantsServer_listView);
			ListView invLocalListView = (ListView) participantsLayout.findViewById(R.id.participantsLocal_listView);
			// The map is rebuilt on every call so that switching revisions drops invitees that
			// only existed in the previously selected revision.
			inviteesByEmail = new HashMap<>();
			for (AddressBookPersonEntry entry : eventData.getInvitees()) {
				if (EventPermissions.isCoOwnerOrInvitee(entry.getParticipantRole())) {
					inviteesByEmail.put(entry.getEmail(), entry);
				}
			}
			for (AddressBookPersonEntry entry : getSelectedRevision().data.getInvitees()) {
				if (EventPermissions.isCoOwnerOrInvitee(entry.getParticipantRole())) {
					inviteesByEmail.put(entry.getEmail(), entry);
				}
			}
			// Both adapters receive the same union of entries, each with the other side's data as
			// the comparison reference. This keeps the two lists aligned row for row.
			serverAdapter = new InviteeAdapter(getActivity(), this, getSelectedRevision().data, eventData, false);
			localAdapter = new InviteeAdapter(getActivity(), this, eventData, getSelectedRevision().data, true);
			for (AddressBookPersonEntry entry : inviteesByEmail.values()) {
				serverAdapter.addInvitee(entry);
				localAdapter.addInvitee(entry);
			}
			invListView.setAdapter(serverAdapter);
			invLocalListView.setAdapter(localAdapter);
			// Sizes each list to its full content using the row-height dimension, so every row is
			// shown inside the enclosing layout instead of scrolling separately.
			int rowHeight = (int) getResources().getDimension(R.dimen.list_row_height);
			UiHelper.fitListViewToContent(invListView, rowHeight);
			UiHelper.fitListViewToContent(invLocalListView, rowHeight);

			GradientDrawable backgroundGradient = (GradientDrawable)
					participantsLayout.findViewById(R.id.participants_layout__header_bg_imageView).getBackground();
			styleHeader(backgroundGradient);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Creates one radio button per revision, in list order, checking only the first. For three
	 * revisions, rIndex runs 1..3 and the captured revisionIndex values are 0, 1 and 2.
	 */
	final void buildRevisionRadios() {
		final MaterialRadioGroup radioGroup = (MaterialRadioGroup) rootView.findViewById(R.id.radioGroupRevisions);
		// Clears buttons from an earlier call so revisions are never listed twice.
		radioGroup.removeAllViews();
		int rIndex = 1;
		for (Revision revision : revisions) {
			final RadioButton radioButton = new RadioButton(rootView.getContext());
			radioButton.setGravity(Gravity.CENTER);

			// View.generateViewId only exists from API 17, so older devices take an id from
			// AppUtils.nextRequestCode instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				radioButton.setId(AppUtils.nextRequestCode());
			} else {
				radioButton.setId(View.generateViewId());
			}
			radioButton.setText(revisionLabel(revision));
			if (rIndex == 1) {
				radioButton.setChecked(true);
			}
			final int revisionIndex = rIndex - 1;
			radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					// Each listener unchecks every other button in the group by id, which keeps
					// exactly one revision selected. It then records the index and refreshes the
					// server side only.
					if (b) {
						int checkedId = radioButton.getId();
						MaterialRadioGroup mrg = radioGroup;
						int count = mrg.getChildCount();
						for (int i = 0; i < count; i++) {
							View view = mrg.getChildAt(i);
							if (view instanceof RadioButton) {
								int id = view.getId();
								if (id != checkedId) {
									((RadioButton) view).setChecked(false);
								}
							}
						}
						selectedRevisionIndex = revisionIndex;
						revisionTextView.setText(compoundButton.getText());
						populateParticipants(false);
					}
				}
			});
			radioGroup.addView(radioButton,
			                   new RadioGroup.LayoutParams(
					                   RadioGroup.LayoutParams.WRAP_CONTENT,
					                   RadioGroup.LayoutParams.WRAP_CONTENT));
			++rIndex;
		}
	}

	/**
	 * Builds the label in priority order: the edited string for the intent copy, then the
	 * formatted update date, then a numbered label from the revision id's prefix, then the generic
	 * revision string. For the id "3-abc" the prefix "3" gives revision_nr with 3. Without a dash,
	 * or with a dash at position 0, or on a failed parse, the generic label remains.
	 */
	private String revisionLabel(Revision revision) {
		int nr = 0;
		String revLabel;
		if (revision.edited) {
			revLabel = getResources().getString(R.string.edited);
		} else {
			revLabel = getResources().getString(R.string.revision);
			Date editDate = revision.data.getUpdateDate();
			if (editDate != null) {
				revLabel = AppUtils.formatDate(editDate, DateFormats.getLongDateFormat());
			} else {
				String revId = revision.data.getRevisionId();
				if (revId != null) {
					int i = revId.indexOf("-");
					if (i > 0) {
						String key = revId.substring(0, i);
						try {
							nr = Integer.parseInt(key);
							revLabel = getResources().getString(R.string.revision_nr, nr);
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
					}
				}
			}
		}
		return revLabel;
	}

	/**
	 * Always writes the selected revision's title, and writes the local title only when withLocal
	 * is true. The local colour is then computed from whatever the local view currently shows.
	 */
	private void bindTitle(boolean withLocal) {
		View mLayout = rootView.findViewById(R.id.title_layout);
		TextView title = (TextView) mLayout.findViewById(R.id.detail_layout__content_textView_server);
		title.setText(getSelectedRevision().data.getTitle());
		TextView titleLocal = (TextView) mLayout.findViewById(R.id.detail_layout__content_textView_local);
		if (withLocal) {
			titleLocal.setText(eventData.getTitle());
		}
		titleLocal.setTextColor(textColorFor(getSelectedRevision().data.getTitle(), titleLocal.getText
				()));

		View mSynchroBtn = mLayout.findViewById(R.id.synchro_img);
		if (getSelectedRevision().data.getTitle().equals(eventData.getTitle())) {
			mSynchroBtn.setVisibility(View.GONE);
		} else {
			mSynchroBtn.setVisibility(View.VISIBLE);
			// Copies the revision's title into eventData and rebinds with true, so the local text
			// updates and the button hides once the titles match.
			mSynchroBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					eventData.setTitle(getSelectedRevision().data.getTitle());
					bindTitle(true);
				}
			});
		}

		GradientDrawable backgroundGradient = (GradientDrawable)
				mLayout.findViewById(R.id.detail_layout__header_bg_imageView).getBackground();
		styleHeader(backgroundGradient);
	}

	/**
	 * Looks up the state by the string form of its value and the type by its key for both sides,
	 * then colours the local labels against the server labels. The sync button hides only when
	 * both the state label and the type label match.
	 */
	private void bindInfo() {
		View mLayout = rootView.findViewById(R.id.info_layout);

		TextView textViewStateServer = (TextView) rootView.findViewById(R.id.textViewState_server);
		SingleCamembertView camembertViewStateServer = (SingleCamembertView) rootView.findViewById(
				R.id.camembertViewState_server);
		EventConfigHolder configHolder = EventConfigHolder.getInstance();
		// String concatenation turns the state value into its text form, giving "null" when the
		// state is absent. The label and colour come from the state found for that text.
		ConfigEventState selectedState = configHolder.getStates().getByValue("" + getSelectedRevision().data.getState());
		String selectedStateStr = ConfigItem.getLocalizedLabel(selectedState);
		textViewStateServer.setText(selectedStateStr);
		if (selectedState != null) {
			camembertViewStateServer.setPercentage(selectedState.getOpaqueColor(), CamembertDrawable.Style.FULL);
		}
		TextView textViewTypeServer = (TextView) rootView.findViewById(R.id.textViewType_server);
		View verticlLineTypeServer = rootView.findViewById(R.id.verticlaLineType_server);
		configHolder = EventConfigHolder.getInstance();
		ConfigEventType selectedType = configHolder.getTypes().getType(getSelectedRevision().data.getType());
		String selectedTypeStr = ConfigItem.getLocalizedLabel(selectedType);
		textViewTypeServer.setText(selectedTypeStr);
		if (selectedType != null) {
			verticlLineTypeServer.setBackgroundColor(selectedType.getOpaqueColor());
		}

		TextView textViewState = (TextView) rootView.findViewById(R.id.textViewState_local);
		SingleCamembertView camembertViewState = (SingleCamembertView) rootView.findViewById(R.id.camembertViewState_local);
		configHolder = EventConfigHolder.getInstance();
		ConfigEventState state = configHolder.getStates().getByValue("" + eventData.getState());
		String stateStr = ConfigItem.getLocalizedLabel(state);
		textViewState.setText(stateStr);
		if (state != null) {
			camembertViewState.setPercentage(state.getOpaqueColor(), CamembertDrawable.Style.FULL);
		}
		textViewState.setTextColor(textColorFor(stateStr, selectedStateStr));

		TextView textViewType = (TextView) rootView.findViewById(R.id.textViewType_local);
		View verticalLineType = rootView.findViewById(R.id.verticlaLineType_local);
		configHolder = EventConfigHolder.getInstance();
		ConfigEventType type = configHolder.getTypes().getType(eventData.getType());
		String typeStr = ConfigItem.getLocalizedLabel(type);
		textViewType.setText(typeStr);
		if (type != null) {
			verticalLineType.setBackgroundColor(type.getOpaqueColor());
		}
		textViewType.setTextColor(textColorFor(typeStr, selectedTypeStr));

		View mSynchroBtn = mLayout.findViewById(R.id.synchro_img);
		if (typeStr.equals(selectedTypeStr) && stateStr.equals(selectedStateStr)) {
			mSynchroBtn.setVisibility(View.GONE);
		} else {
			mSynchroBtn.setVisibility(View.VISIBLE);
			mSynchroBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The type is copied unconditionally. The state is copied only if the local
					// state is set, differs and MilestoneHelper allows that transition; otherwise
					// a toast explains the refusal and the type change alone is kept.
					eventData.setType(getSelectedRevision().data.getType());
					if (eventData.getState() != null) {
						if (!eventData.getState().equals(getSelectedRevision().data.getState())) {
							if (!MilestoneHelper.hasMilestoneTransition(eventData,
							                                            getSelectedRevision().data.getState())) {
								Toast.makeText(getActivity(), R.string.action_state_modif_not_allowed,
								               Toast.LENGTH_LONG).show();
							} else {
								eventData.setState(getSelectedRevision().data.getState());
							}
						}
					}
					bindInfo();
				}
			});
		}

		GradientDrawable backgroundGradient = (GradientDrawable)
				mLayout.findViewById(R.id.edit_visit_detail__info_layout__header_bg_imageView).getBackground();
		styleHeader(backgroundGradient);
	}

	/**
	 * Fills the server side from the selected revision's location and note, clearing both when
	 * there is no location. The local side follows the same rules but only rewrites texts when
	 * withLocal is true.
	 */
	private void bindPlace(boolean withLocal) {
		View mLayout = rootView.findViewById(R.id.place_layout);
		TextView place = (TextView) mLayout.findViewById(R.id.place_layout__content_textView_server);
		TextView placeDescription = (TextView) mLayout.findViewById(R.id.placeDescription_textView_server);
		if (getSelectedRevision().data.getLocation() != null) {
			place.setText(getSelectedRevision().data.buildLocationTaggedName());
			if (getSelectedRevision().data.getLocation().getNote() != null) {
				placeDescription.setText(getSelectedRevision().data.getLocation().getNote());
			} else {
				placeDescription.setText("");
			}
		} else {
			place.setText("");
			placeDescription.setText("");
		}

		TextView placeLocal = (TextView) mLayout.findViewById(R.id.place_layout__content_textView_local);
		TextView placeDescriptionLocal = (TextView) mLayout.findViewById(R.id.placeDescription_textView_local);
		if (eventData.getLocation() != null) {
			if (withLocal) {
				placeLocal.setText(eventData.buildLocationTaggedName());
			}
			// Colours are recomputed only while a local location exists, comparing each local text
			// with the server text shown above it.
			placeLocal.setTextColor(textColorFor(place.getText(), placeLocal.getText()));
			if (eventData.getLocation().getNote() != null) {
				if (withLocal) {
					placeDescriptionLocal.setText(eventData.getLocation().getNote());
				}
			} else {
				placeDescriptionLocal.setText("");
			}
			placeDescriptionLocal.setTextColor(
					textColorFor(placeDescription.getText(),
					             placeDescriptionLocal.getText()));
		} else if (withLocal) {
			placeLocal.setText("");
			placeDescriptionLocal.setText("");
		}

		View mSynchroBtn = mLayout.findViewById(R.id.synchro_img);
		// isPlaceSame treats two null locations as equal, so the button also hides when neither
		// side has a place.
		if (isPlaceSame()) {
			mSynchroBtn.setVisibility(View.GONE);
		} else {
			mSynchroBtn.setVisibility(View.VISIBLE);
			mSynchroBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					eventData.setLocation(getSelectedRevision().data.getLocation());
					bindPlace(true);
				}
			});
		}

		GradientDrawable backgroundGradient = (GradientDrawable)
				mLayout.findViewById(R.id.edit_visit_detail__place_layout__header_bg_imageView).getBackground();
		styleHeader(backgroundGradient);
	}

	/**
	 * Shows the destination section only when the selected revision's type is the string Travel,
	 * and hides it otherwise. Any exception, such as a null type, is logged and leaves the section
	 * as it was.
	 */
	private void bindDestination(boolean withLocal) {
		View mLayout = rootView.findViewById(R.id.place_destination_layout);
		try {
			if (getSelectedRevision().data.getType().equals("Travel")) {
				mLayout.setVisibility(View.VISIBLE);

				TextView placeDestination = (TextView) mLayout.findViewById(R.id.place_destination_layout__content_textView_server);
				TextView placeDestinationDescription = (TextView) mLayout.findViewById(R.id.placeDestinationDescription_textView_server);
				if (getSelectedRevision().data.getDestination() != null) {
					placeDestination.setText(getSelectedRevision().data.buildDestinationTaggedName());
					if (getSelectedRevision().data.getDestination().getNote() != null) {
						placeDestinationDescription.setText(getSelectedRevision().data.getDestination()
						                                                             .getNote());
					} else {
						placeDestinationDescription.setText("");
					}
				} else {
					placeDestination.setText("");
					placeDestinationDescription.setText("");
				}

				TextView placeDestinationLocal = (TextView) mLayout.findViewById(R.id.place_destination_layout__content_textView_local);
				TextView placeDestinationDescriptionLocal = (TextView) mLayout.findViewById(R.id.placeDestinationDescription_textView_local);
				if (eventData.getDestination() != null) {
					if (withLocal) {
						placeDestinationLocal.setText(eventData.buildDestinationTaggedName());
					}
					placeDestinationLocal.setTextColor(textColorFor(placeDestination.getText(),
					                                                placeDestinationLocal.getText()));
					if (withLocal) {
						if (eventData.getDestination().getNote() != null) {
							placeDestinationDescriptionLocal.setText(eventData.getDestination().getNote());
						} else {
							placeDestinationDescriptionLocal.setText("");
						}
					}
					placeDestinationDescriptionLocal.setTextColor(
							textColorFor(placeDestinationDescription.getText(),
							             placeDestinationDescriptionLocal.getText()));
				} else if (withLocal) {
					placeDestinationLocal.setText("");
					placeDestinationDescriptionLocal.setText("");
				}

				View mSynchroBtn = mLayout.findViewById(R.id.synchro_img);
				// Null-safe comparison: the button hides when both destinations are null or when
				// the revision's destination equals the local one.
				if (getSelectedRevision().data.getDestination() == null ? eventData.getDestination() == null
						: getSelectedRevision().data.getDestination().equals(eventData.getDestination())) {
					mSynchroBtn.setVisibility(View.GONE);
				} else {
					mSynchroBtn.setVisibility(View.VISIBLE);
					mSynchroBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							eventData.setDestination(getSelectedRevision().data.getDestination());
							bindDestination(true);
						}
					});
				}

				GradientDrawable backgroundGradient = (GradientDrawable)
						mLayout.findViewById(R.id.edit_visit_detail__place_destination_layout__header_bg_imageView)
						       .getBackground();
				styleHeader(backgroundGradient);

			} else
				mLayout.setVisibility(View.GONE);
		} catch (Exception e) {
			// Appending an empty string turns a null exception message into the text "null" for
			// the log call.
			log.error(e.getMessage() + "", e);
		}
	}

	/**
	 * Writes start and end day, duration and start and end time for the selected revision, and
	 * rewrites the local side only when withLocal is true. Local colours compare the formatted
	 * texts, while the sync button compares the Date values themselves.
	 */
	private void bindTime(boolean withLocal) {
		View mLayout = rootView.findViewById(R.id.time_layout);

		View timeLayoutSever = mLayout.findViewById(R.id.content_server);
		TextView txvStartDay = (TextView) timeLayoutSever.findViewById(R.id.startdate);
		TextView txvEndDay = (TextView) timeLayoutSever.findViewById(R.id.enddate);
		TextView txvDuration = (TextView) timeLayoutSever.findViewById(R.id.textViewDuration);
		TextView txvStartTime = (TextView) timeLayoutSever.findViewById(R.id.start_txv);
		TextView txvEndTime = (TextView) timeLayoutSever.findViewById(R.id.end_txv);
		txvStartDay.setText(UiHelper.capitalizeAt(DateFormats.formatLongDate(getSelectedRevision().data.getStart()), -
				1));
		txvEndDay.setText(UiHelper.capitalizeAt(DateFormats.formatLongDate(getSelectedRevision().data.getEnd()), -1));
		txvDuration.setText(GeneralUtils.formatShortDuration(getSelectedRevision().data.getDurationInMinutes()));
		txvStartTime.setText(getResources().getString(R.string.edit_visit__detail_activity_time_at) + " " +
		                     DateFormats.formatTime(getSelectedRevision().data.getStart()));
		txvEndTime.setText(getResources().getString(R.string.edit_visit__detail_activity_time_at) + " " +
		                   DateFormats.formatTime(getSelectedRevision().data.getEnd()));

		View timeLayoutLocal = mLayout.findViewById(R.id.content_local);
		TextView txvStartDayLocal = (TextView) timeLayoutLocal.findViewById(R.id.startdate);
		TextView txvEndDayLocal = (TextView) timeLayoutLocal.findViewById(R.id.enddate);
		TextView txvDurationLocal = (TextView) timeLayoutLocal.findViewById(R.id.textViewDuration);
		TextView txvStartTimeLocal = (TextView) timeLayoutLocal.findViewById(R.id.start_txv);
		TextView txvEndTimeLocal = (TextView) timeLayoutLocal.findViewById(R.id.end_txv);
		if (withLocal) {
			txvStartDayLocal.setText(UiHelper.capitalizeAt(DateFormats.formatLongDate(eventData.getStart()), -1));
			txvEndDayLocal.setText(UiHelper.capitalizeAt(DateFormats.formatLongDate(eventData.getEnd()), -1));
			txvDurationLocal.setText(GeneralUtils.formatShortDuration(eventData.getDurationInMinutes()));
			txvStartTimeLocal.setText(
					getResources().getString(R.string.edit_visit__detail_activity_time_at) + " " +
					DateFormats.formatTime(eventData.getStart()));
			txvEndTimeLocal.setText(getResources().getString(R.string.edit_visit__detail_activity_time_at) + " " +
			                        DateFormats.formatTime(eventData.getEnd()));
		}
		txvStartDayLocal.setTextColor(textColorFor(txvStartDay.getText(), txvStartDayLocal.getText()));
		txvEndDayLocal.setTextColor(textColorFor(txvEndDay.getText(), txvEndDayLocal.getText()));
		txvDurationLocal.setTextColor(textColorFor(txvDuration.getText(), txvDurationLocal.getText()));
		txvStartTimeLocal.setTextColor(textColorFor(txvStartTime.getText(), txvStartTimeLocal.getText()));
		txvEndTimeLocal.setTextColor(textColorFor(txvEndTime.getText(), txvEndTimeLocal.getText()));

		View mSynchroBtn = mLayout.findViewById(R.id.synchro_img);
		// Both start and end must match for the button to hide. Copying sets both start and end,
		// so a change to either one is resolved together.
		boolean sameTime = getSelectedRevision().data.getStart().equals(eventData.getStart()) &&
		                                                                 getSelectedRevision().data.getEnd()
		                                                                                      .equals(eventData.getEnd());
		if (sameTime) {
			mSynchroBtn.setVisibility(View.GONE);
		} else {
			mSynchroBtn.setVisibility(View.VISIBLE);
			mSynchroBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					eventData.setStart(getSelectedRevision().data.getStart());
					eventData.setEnd(getSelectedRevision().data.getEnd());
					bindTime(true);
				}
			});
		}

		GradientDrawable backgroundGradient = (GradientDrawable)
				mLayout.findViewById(R.id.time_layout__header_bg_imageView)
				       .getBackground();
		styleHeader(backgroundGradient);
	}

	/**
	 * Shows the owner, creator, organizer and moderators of the selected revision. The local side
	 * uses describeChange so that differing people appear in red, and moderators are all red when
	 * isModeratorsSame fails.
	 */
	private void bindManagers(boolean withLocal) {
		View mLayout = rootView.findViewById(R.id.managers_layout);

		TextView mMasterServerTxt = (TextView) mLayout.findViewById(R.id.masterUserTextServer);
		TextView mCreatorServerTxt = (TextView) mLayout.findViewById(R.id.creatorTextServer);
		TextView mOrganiserServerTxt = (TextView) mLayout.findViewById(R.id.organizerTextServer);
		TextView mMadsServerTxt = (TextView) mLayout.findViewById(R.id.moderatorTextServer);

		AddressBookPersonEntry master = getSelectedRevision().data.getInvitees().getOwner();
		AddressBookPersonEntry creator = getSelectedRevision().data.getInvitees().getCreator();
		AddressBookPersonEntry organiser = getSelectedRevision().data.getInvitees().getOrganizer();
		Map<String, AddressBookPersonEntry> mods = getSelectedRevision().data.getInvitees().getModerators();

		mMasterServerTxt.setText(UiHelper.formatParticipant(master));
		mCreatorServerTxt.setText(UiHelper.formatParticipant(creator));
		mOrganiserServerTxt.setText(UiHelper.formatParticipant(organiser));
		mMadsServerTxt.setText(UiHelper.formatParticipants(mods.values()));

		if (withLocal) {
			TextView mMasterLocalTxt = (TextView) mLayout.findViewById(R.id.masterUserTextLocal);
			TextView mCreatorLocalTxt = (TextView) mLayout.findViewById(R.id.creatorTextLocal);
			TextView mOrganiserLocalTxt = (TextView) mLayout.findViewById(R.id.organizerTextLocal);
			TextView mMadsLocalTxt = (TextView) mLayout.findViewById(R.id.moderatorTextLocal);

			AddressBookPersonEntry master2 = eventData.getInvitees().getOwner();
			AddressBookPersonEntry creator2 = eventData.getInvitees().getCreator();
			AddressBookPersonEntry organiser2 = eventData.getInvitees().getOrganizer();
			Map<String, AddressBookPersonEntry> mods2 = eventData.getInvitees().getModerators();

			mMasterLocalTxt.setText(describeChange(master, master2));
			mCreatorLocalTxt.setText(describeChange(creator, creator2));
			mOrganiserLocalTxt.setText(describeChange(organiser, organiser2));
			if (isModeratorsSame()) {
				mMadsLocalTxt.setText(UiHelper.formatParticipants(mods2.values()));
			} else {
				mMadsLocalTxt.setText(
						UiHelper.formatParticipantsWithColors(
								mods2.values(),
								getResources().getColor(R.color.appThemeLightRed),
								getResources().getColor(R.color.appThemeLightRed)));
			}
		}

		View mSynchroBtn = mLayout.findViewById(R.id.synchro_img);
		// Stays true, hiding the button, when the local invitee list is null or when owner,
		// creator, organizer and moderators all match. Any mismatch sets it false and shows the
		// button.
		boolean invitesAreDifferent = true;
		if (eventData.getInvitees() != null) {
			if (!entriesEqual(
					getSelectedRevision().data.getInvitees().getOwner(),
					eventData.getInvitees().getOwner())) {
				invitesAreDifferent = false;
			} else if (!entriesEqual(
					getSelectedRevision().data.getInvitees().getCreator(),
					eventData.getInvitees().getCreator())) {
				invitesAreDifferent = false;
			} else if (!entriesEqual(
					getSelectedRevision().data.getInvitees().getOrganizer(),
					eventData.getInvitees().getOrganizer())) {
				invitesAreDifferent = false;
			} else if (!isModeratorsSame()) {
				invitesAreDifferent = false;
			}
		}

		if (invitesAreDifferent) {
			mSynchroBtn.setVisibility(View.GONE);
		} else {
			mSynchroBtn.setVisibility(View.VISIBLE);
			mSynchroBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Copies all four roles together, so a mismatch in one role replaces every
					// manager role with the revision's values.
					eventData.getInvitees().setOwner(getSelectedRevision().data.getInvitees().getOwner());
					eventData.getInvitees().setCreator(getSelectedRevision().data.getInvitees().getCreator
							());
					eventData.getInvitees().setOrganizer(getSelectedRevision().data.getInvitees().getOrganizer
							());
					eventData.getInvitees().setModerators(getSelectedRevision().data.getInvitees().getModerators
							().values());
					bindManagers(true);
				}
			});
		}

		GradientDrawable backgroundGradient = (GradientDrawable)
				mLayout.findViewById(R.id.managers_layout__header_bg_imageView).getBackground();
		styleHeader(backgroundGradient);
	}

	/**
	 * Gives a header a white fill and a dark-gray stroke two density units wide, with the density
	 * truncated first. At density 2.75 the stroke is 2 × 2 = 4 pixels. A null background is
	 * skipped.
	 */
	private void styleHeader(GradientDrawable backgroundGradient) {
		if (backgroundGradient != null) {
			float THICKNESS = getResources().getDisplayMetrics().density;
			backgroundGradient.setStroke(2 * ((int) THICKNESS),
			                             getResources().getColor(R.color.appThemeDarkGray));
			backgroundGradient.setColor(getResources().getColor(R.color.appThemeWhite));
		}
	}

	@SuppressWarnings("SameParameterValue")
	private Revision getSelectedRevision() {
		return revisions.get(selectedRevisionIndex);
	}

	/**
	 * Puts the intent copy first when there is one, then each non-deleted conflicting revision
	 * whose id differs from the current winning revision. This skips the revision the local side
	 * already reflects. Any failure is logged and null is returned.
	 */
	final List<Revision> loadConflictingRevisions() {
		List<Revision> res;

		try {
			Database db = DatabaseManager.getInstance().getDatabase();
			Document doc = db.getExistingDocument(visitId);
			List<SavedRevision> conflictingRevisions = doc.getConflictingRevisions();
			String winningId = doc.getCurrentRevision().getId();
			res = new ArrayList<>();

			EvgenieEventData activityData = loadEventFromIntent();
			if (activityData != null) {
				res.add(new Revision(activityData));
			}

			for (SavedRevision revision : conflictingRevisions) {
				if (!revision.isDeletion() && !winningId.equals(revision.getId())) {
					EvgenieEventData eventData = new EvgenieEventData(revision.getProperties());
					// The byte argument only selects the constructor that marks the entry as a
					// stored, not edited, revision.
					res.add(new Revision(eventData, (byte) 0));
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			res = null;
		}

		return res;
	}

	/**
	 * Builds the same kind of list from the document's full revision history. It additionally
	 * skips revisions whose bodies are gone and revisions with no user properties, which have
	 * nothing to display. Returns null after logging on failure.
	 */
	final List<Revision> loadRevisionHistory() {
		List<Revision> res;

		try {
			res = new ArrayList<>();

			EvgenieEventData activityData = loadEventFromIntent();
			if (activityData != null) {
				res.add(new Revision(activityData));
			}

			Database db = DatabaseManager.getInstance().getDatabase();
			Document doc = db.getExistingDocument(visitId);
			List<SavedRevision> conflictingRevisions = doc.getRevisionHistory();
			String winningId = doc.getCurrentRevision().getId();

			for (SavedRevision revision : conflictingRevisions) {
				boolean handled =
						!revision.isDeletion()
								&& !winningId.equals(revision.getId())
								&& !revision.isGone()
								&& revision.getUserProperties().size() != 0;
				if (handled) {
					EvgenieEventData eventData = new EvgenieEventData(revision.getProperties());
					res.add(new Revision(eventData, (byte) 0));
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			res = null;
		}

		return res;
	}

	/**
	 * Reads the event through the controller by visitId, so visitId must already be set.
	 */
	private EvgenieEventData loadLocalEventData() {
		return EventController2.findEvent(visitId).getEventData();
	}

	/**
	 * Returns the event passed in the intent only when the caller is the visit detail screen, and
	 * null otherwise.
	 */
	private EvgenieEventData loadEventFromIntent() {
		EvgenieEventData res;

		if (callerVisitDetail) {
			EvEvent event = (EvEvent) getActivity().getIntent().getSerializableExtra("com.alnomex.evgenie.EXTRA_VISIT");
			res = event.getEventData();
		} else {
			res = null;
		}
		return res;
	}

	/**
	 * Returns black when text1 is non-null and text2 is null or equal to it, and the light-red
	 * theme colour otherwise. For example "A","A" gives black, "A",null gives black, and null,"A"
	 * gives red.
	 */
	private int textColorFor(CharSequence text1, CharSequence text2) {
		return text1 != null && (text2 == null || text1.equals(text2)) ?
				Color.BLACK : getResources().getColor(R.color.appThemeLightRed);
	}

	/**
	 * Returns the normal participant format when both entries are non-null and equal. When they
	 * differ, it returns value2 as a red "name (email)", with the missing_email string used for an
	 * empty email. If value2 is null, it returns an empty text.
	 */
	private Spanned describeChange(AddressBookPersonEntry value1, AddressBookPersonEntry value2) {
		Spanned res = new SpannableString("");

		if (value1 == null || !entriesEqual(value1, value2)) {
			if (value2 != null) {
				if (value2.getEmail().length() > 0) {
					// Name and email are HTML-encoded so that characters such as < or & in them
					// cannot break the font markup.
					res = Html.fromHtml(
							"<font color=" +
							getResources().getColor(R.color.appThemeLightRed) + ">" +
							TextUtils.htmlEncode(String.valueOf(value2.getName())) + " (" +
							TextUtils.htmlEncode(value2.getEmail()) + ")" + "</font>");
				} else {
					res = Html.fromHtml(
							"<font color=" +
							getResources().getColor(R.color.appThemeLightRed) + ">" +
							TextUtils.htmlEncode(String.valueOf(value2.getName())) + " (" +
							getResources().getString(R.string.missing_email) + ")" + "</font>");
				}
			}
		} else {
			res = UiHelper.formatParticipant(value2);
		}
		return res;
	}

	/**
	 * True when both entries are null, or when both are present and name, email, nickname and
	 * number match with null-safe comparison.
	 */
	private static boolean entriesEqual(AddressBookPersonEntry value1,
	                                    AddressBookPersonEntry value2) {
		return value1 == null && value2 == null ||
		       value1 != null && value2 != null &&
		       stringsEqual(value1.getName(), value2.getName()) &&
		       stringsEqual(value1.getEmail(), value2.getEmail()) &&
		       stringsEqual(value1.getNickname(), value2.getNickname()) &&
		       stringsEqual(value1.getNumber(), value2.getNumber());
	}

	/**
	 * Null equals only null; otherwise ordinary String equality.
	 */
	private static boolean stringsEqual(String value1, String value2) {
		return value1 == null ? value2 == null : value2 != null && value1.equals(value2);
	}

	/**
	 * Same when both locations are null, or when both are present and equal under the location's
	 * equals.
	 */
	private boolean isPlaceSame() {
		return getSelectedRevision().data.getLocation() != null &&
		       eventData.getLocation() != null &&
		       getSelectedRevision().data.getLocation().equals(eventData.getLocation())
		       ||
		       getSelectedRevision().data.getLocation() == null &&
		       eventData.getLocation() == null;
	}

	/**
	 * Fails on a different moderator count. Otherwise each moderator of the selected revision must
	 * be found by email in the local invitee list and have the same data there, and the loop stops
	 * at the first miss.
	 */
	private boolean isModeratorsSame() {
		boolean result = true;
		InviteeList invitees1 = getSelectedRevision().data.getInvitees();
		if (invitees1.getModerators().size() != eventData.getInvitees().getModerators().size()) {
			result = false;
		} else {
			for (AddressBookPersonEntry moderator : invitees1.getModerators().values()) {
				AddressBookPersonEntry mod2 = eventData.getInvitees().findAttendee(moderator.getEmail());
				if (mod2 == null) {
					result = false;
					break;
				} else {
					if (!moderator.sameDataAs(mod2)) {
						result = false;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Lenient variant: true whenever either side is null, so a missing counterpart counts as a
	 * match.
	 */
	private static boolean entriesEqualOrNull(AddressBookPersonEntry value1, AddressBookPersonEntry value2) {
		return value1 == null || value2 == null || entriesEqual(value1, value2);
	}

	@Override
	public final void onInviteeToggled(AddressBookPersonEntry invitee, boolean removed) {
		if (removed) {
			eventData.getInvitees().remove(invitee);
			inviteesByEmail.remove(invitee.getEmail());
			serverAdapter.setInvitees(inviteesByEmail);
			localAdapter.setInvitees(inviteesByEmail);
		} else {
			eventData.getInvitees().add(invitee);
		}
		serverAdapter.notifyDataSetChanged();
		localAdapter.notifyDataSetChanged();
	}

	@Override
	public final boolean canToggleInvitee(AddressBookPersonEntry invitee, boolean leftSide) {
		boolean res = true;

		if (leftSide) {
			if (serverAdapter != null) {
				AddressBookPersonEntry rInv = serverAdapter.findInviteeByEmail(invitee.getEmail());
				boolean equalOrNull = entriesEqualOrNull(invitee, rInv);
				if (equalOrNull) {
					res = false;
				}
			} else {
				res = false;
			}

		} else {
			if (localAdapter != null) {
				AddressBookPersonEntry rInv = localAdapter.findInviteeByEmail(invitee.getEmail());
				boolean equalOrNull = entriesEqualOrNull(invitee, rInv);
				if (equalOrNull) {
					res = false;
				}
			} else {
				res = false;
			}
		}

		return res;
	}

	/**
	 * Pairs an event snapshot with a flag saying whether it is the locally edited copy from the
	 * intent. revisionLabel reads the flag, and the outer class reads data directly.
	 */
	final class Revision {

		private final EvgenieEventData data;
		private final boolean edited;

		// Locally edited version of the event
		@SuppressWarnings("unused")
		public Revision(EvgenieEventData data) {
			this.data = data;
			this.edited = true;
		}

		// Stored revision read from the database
		@SuppressWarnings("unused")
		public Revision(EvgenieEventData data, byte dummy) {
			this.data = data;
			this.edited = false;
		}
	}
}
