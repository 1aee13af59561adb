/*
 * Shows an event's participants as a scrollable table with a fixed name column and a header row,
 * and lets the user select, sort, filter and edit them. The adapter holds the full participants
 * list and builds visibleEntries from it; both keep an unused entry at index 0, so table row n
 * always reads index n + 1. getView and cellText draw each cell from visibleEntries and event
 * invitations, and attach click listeners that call back into this adapter. Filter dialogs write
 * into per-label checked lists, and applyFilters rebuilds visibleEntries from them. Bulk actions
 * act on selectedEntries, change participants, clear the selection and then re-run applyFilters.
 */
package com.alnomex.evgenie.edition.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;
import com.rey.material.widget.CheckBox;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventPermissions;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.edition.EditionNotifier;
import com.alnomex.evgenie.edition.ParticipantsDetailFragment;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EnumParticipationType;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.model.RoleValueLabel;
import com.alnomex.evgenie.utils.ParticipationTypeFormatter;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Columns: -1 is the fixed name column, 0 role, 1 type, 2 response, 3 viewed, 4 email, 5 actions.
 * Row -1 is the header row; visibleEntries.get(0) is a placeholder, so row n shows entry n + 1.
 */
public class ParticipantsTableAdapter extends BaseTableAdapter {

	final Logger log = LoggerFactory.getLogger(ParticipantsTableAdapter.class);
	final Activity activity;
	private Resources resources;
	private ParticipantsDetailFragment editionController;

	private final LayoutInflater inflater;
	/**
	 * Master list that the add, remove and role and response changes act on; its element 0 is
	 * skipped by applyFilters and dropped by getParticipants.
	 */
	ArrayList<AddressBookPersonEntry> participants;
	/**
	 * Rows as currently shown, after filtering or sorting; every method replaces this list rather
	 * than editing participants, so participants keeps its own order.
	 */
	ArrayList<AddressBookPersonEntry> visibleEntries;

	EvEvent event;

	/**
	 * Set to true only by the OK button of the matching filter dialog; the header click listeners
	 * created in getView receive this adapter.
	 */
	boolean roleFilterOn;
	boolean typeFilterOn;
	boolean responseFilterOn;
	/**
	 * Flipped before each name sort, so the first sort after construction passes true to the
	 * comparator.
	 */
	boolean sortDescending;

	/**
	 * Read from the application context when the class is loaded, so that context must already
	 * exist at that point.
	 */
	private static final int itemHeight = EvgenieApplication.getAppContext().getResources()
			.getDimensionPixelSize(R.dimen.participants_table_item_height);

	private final int itemWidth;

	private RoleValueLabel[] roleLabels;
	private String[] typeLabels;
	private String[] responseLabels;

	private static final int nameWidth = EvgenieApplication.getAppContext().getResources()
			.getDimensionPixelSize(R.dimen.participants_table_name_width);

	private static final int emailWidth = EvgenieApplication.getAppContext().getResources()
			.getDimensionPixelSize(R.dimen.participants_table_email_width);
	private static final int viewedWidth = EvgenieApplication.getAppContext().getResources()
			.getDimensionPixelSize(R.dimen.participants_table_viewed_width);
	private static final int actionsWidth = EvgenieApplication.getAppContext().getResources()
			.getDimensionPixelSize(R.dimen.participants_table_actions_width);

	/**
	 * View type constants numbered 1 to 8; getItemViewType returns a constant minus 1 and getView
	 * maps it back through allTypes.
	 */
	public final static class ColumnTypes {
		public static final int filterRow = 1;
		public static final int emailColumn = 2;
		public static final int nameColumn = 3;
		public static final int roleColumn = 4;
		public static final int typeColumn = 5;
		public static final int responseColumn = 6;
		public static final int viewedColumn = 7;
		public static final int actionsColumn = 8;

		/**
		 * Ordered so that allTypes[k] equals k + 1; getView depends on this, so a reorder would
		 * give cells the wrong layout.
		 */
		private static final int[] allTypes = new int[] { filterRow, emailColumn, nameColumn,
				roleColumn, typeColumn, responseColumn, viewedColumn, actionsColumn };

		/**
		 * Returns a fresh copy each call, so callers cannot change the shared table.
		 */
		public static int[] copyOfTypes() {
			return allTypes.clone();
		}

		protected ColumnTypes() {
		}
	};

	/**
	 * Selected entries keyed by table row, the index in visibleEntries minus one; the name column
	 * checkbox reads its checked state from this key.
	 */
	HashMap<Integer, AddressBookPersonEntry> selectedEntries;

	public ParticipantsTableAdapter(Activity activity,
			ParticipantsDetailFragment editionController,
			ArrayList<AddressBookPersonEntry> participants, EvEvent event) {
		super();
		this.activity = activity;
		this.resources = activity.getResources();

		this.editionController = editionController;
		this.inflater = LayoutInflater.from(activity);

		this.participants = participants;
		// The copy includes participants' element 0, which becomes the unused first entry of
		// visibleEntries.
		visibleEntries = new ArrayList<AddressBookPersonEntry>(this.participants);

		this.event = event;

		itemWidth = resources.getDimensionPixelSize(R.dimen.participants_table_item_width);

		// The three label arrays fix the index order of the filter check lists; the type and
		// response indices are later compared with enum ordinals.
		roleLabels = EventPermissions.getAllModeratorLabels();
		typeLabels = resources.getStringArray(R.array.participant_types);
		responseLabels = resources.getStringArray(R.array.invitation_response_states);

		selectedEntries = new HashMap<Integer, AddressBookPersonEntry>();

		// Runs last because it sizes the check lists from the label arrays set just above.
		initFilterSelections();
	}

	/**
	 * Builds or reuses the view for one cell: a new view is inflated only when none is recycled,
	 * then text, background, icons and listeners are set for the given row and column.
	 */
	@Override
	public final View getView(int row, int column, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater mLayoutInflater = inflater;
			int layoutResId = -1;
			// Recovers the column type constant: for column 0, getItemViewType gives roleColumn −
			// 1 = 3, and allTypes[3] is roleColumn, so the role layout is used.
			int colType = ColumnTypes.copyOfTypes()[getItemViewType(row, column)];
			switch (colType) {
			case ColumnTypes.filterRow:
				layoutResId = R.layout.participants_table_header_layout;
				break;
			case ColumnTypes.nameColumn:
				layoutResId = R.layout.participants_table_row_name_layout;
				break;
			case ColumnTypes.roleColumn:
				layoutResId = R.layout.participants_table_row_role_layout;
				break;
			case ColumnTypes.typeColumn:
				layoutResId = R.layout.participants_table_row_type_layout;
				break;
			case ColumnTypes.emailColumn:
				layoutResId = R.layout.participants_table_row_layout;
				break;
			case ColumnTypes.responseColumn:
				layoutResId = R.layout.participants_table_row_layout;
				break;
			case ColumnTypes.viewedColumn:
				layoutResId = R.layout.participants_table_row_viewed_layout;
				break;
			case ColumnTypes.actionsColumn:
				layoutResId = R.layout.participants_table_row_actions_layout;
				break;
			default:
				// Cannot be reached while every value getItemViewType returns has a case above.
				throw new RuntimeException("wtf?");
			}
			view = mLayoutInflater.inflate(layoutResId, parent, false);
		}

		// Negative rows are the header; everything else is a participant row.
		if (row >= 0) {
			// Alternates the background, so row 0 gets the peer color and row 1 the odd color.
			if (row % 2 == 0) {
				view.setBackgroundColor(resources.getColor(R.color.participants_table_peer_color));
			} else {
				view.setBackgroundColor(resources.getColor(R.color.participants_table_odd_color));
			}

			switch (column) {
			case -1: {
				TextView textView = ((TextView) view.findViewById(android.R.id.text1));
				textView.setText(cellText(row, column));

				CheckBox checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
				checkBox.setVisibility(View.VISIBLE);

				// Checked only when this row's key is in selectedEntries, so a recycled checkbox
				// always shows the current row's state.
				checkBox.setChecked(selectedEntries.get(row)!=null);
				checkBox.setOnCheckedChangeListener(new ParticipantCheckedChangeListener(this, row));
				
				// A click anywhere on the name cell gets its own listener, which is given the
				// checkbox as well as the row.
				view.setOnClickListener(new ToggleParticipantSelectionClickListener(this, row, checkBox));

				break;
			}
			default: {
				TextView textView = ((TextView) view.findViewById(android.R.id.text1));
				textView.setText(cellText(row, column));
				break;
			}
			case 0: {
				TextView textView = ((TextView) view.findViewById(android.R.id.text1));
				textView.setText(cellText(row, column));

				ImageView roleImg = ((ImageView) view.findViewById(R.id.roleImg));

				// Checks run in order and the first true one picks the icon, so an entry that is
				// both creator and owner shows the creator icon.
				EvEventRole partRole = visibleEntries.get(row + 1).getParticipantRole();
				int roleImageResId;
				if (partRole != null) {
					if (partRole.isCreator()) {
						roleImageResId = R.drawable.ic_role_creator_gray_24dp;
					} else if (partRole.isOwner()) {
						roleImageResId = R.drawable.ic_role_owner_gray_24dp;
					} else if (partRole.isModerator()) {
						roleImageResId = R.drawable.ic_role_moderator_gray_24dp;
					} else if (partRole.isCoOwner()) {
						roleImageResId = R.drawable.ic_role_coowner_gray_24dp;
					} else if (partRole.isOrganizer()) {
						roleImageResId = R.drawable.ic_role_organizer_gray_24dp;
					} else if (partRole.isInvitee() && partRole.getInviteeRole() != null) {
						switch (partRole.getInviteeRole()) {
						case posted:
							roleImageResId = R.drawable.ic_rss_feed_grey_800_24dp;
							break;
						case listener:
							roleImageResId = R.drawable.ic_headset_grey_800_24dp;
							break;
						case broadcast:
							roleImageResId = R.drawable.ic_headset_mic_grey_800_24dp;
							break;
						case contribute:
							roleImageResId = R.drawable.ic_chat_bubble_grey_800_24dp;
							break;
						case special_guest:
							roleImageResId = R.drawable.ic_forum_grey_800_24dp;
							break;
						default:
							roleImageResId = R.drawable.ic_warning_grey_800_24dp;
							break;
						}
					} else {
						roleImageResId = R.drawable.ic_warning_grey_800_24dp;
					}
				} else {
					roleImageResId = R.drawable.ic_warning_grey_800_24dp;
				}
				roleImg.setImageResource(roleImageResId);
				break;
			}
			case 1: {
				TextView textView = ((TextView) view.findViewById(android.R.id.text1));
				textView.setText(cellText(row, column));

				View statusIndicator = view.findViewById(R.id.statusIndicator);
				// The oval takes the indicator's current height for both its size and bounds.
				ShapeDrawable mDrawable = new ShapeDrawable(new OvalShape());
				mDrawable.setIntrinsicHeight(statusIndicator.getHeight());
				mDrawable.setIntrinsicWidth(statusIndicator.getHeight());
				mDrawable.setBounds(new Rect(0, 0, statusIndicator.getHeight(), statusIndicator.getHeight()));
				Paint mPaint = mDrawable.getPaint();

				final EnumParticipationType participationType = visibleEntries.get(row + 1)
						.getParticipationType();
				int partTypeColor;
				// OPTIONAL is drawn blue, MANDATORY yellow, FYI gray, and any other value red.
				switch (participationType) {
				case OPTIONAL:
					partTypeColor = resources.getColor(R.color.partListBlue);
					break;
				case MANDATORY:
					partTypeColor = resources.getColor(R.color.partListYellow);
					break;
				case FYI:
					partTypeColor = resources.getColor(R.color.partListGray);
					break;
				default:
					partTypeColor = resources.getColor(R.color.partListRed);
					break;
				}
				mPaint.setColor(partTypeColor);

				statusIndicator.setBackgroundDrawable(mDrawable);
				break;
			}
			case 4: {
				TextView textView = ((TextView) view.findViewById(android.R.id.text1));
				textView.setText(cellText(row, column));
				break;
			}
			case 2: {
				TextView textView = ((TextView) view.findViewById(android.R.id.text1));
				textView.setText(cellText(row, column));
				break;
			}
			case 3: {
				TextView textView = ((TextView) view.findViewById(android.R.id.text1));
				textView.setText(cellText(row, column));

				ImageView imageView = ((ImageView) view.findViewById(R.id.imageViewViewed));
				// The eye icon is green only for an invitation in the VIEWED state; with no
				// invitation found the image is cleared.
				EventInvitation invitation = findInvitation(visibleEntries.get(row + 1));
				if (invitation != null) {
					if (invitation.getState() == EventInvitation.EnumInvitationState.VIEWED) {
						imageView.setImageResource(R.drawable.ic_visibility_green_300_36dp);
					} else {
						imageView.setImageResource(R.drawable.ic_visibility_off_red_300_36dp);
					}
				} else {
					imageView.setImageDrawable(null);
				}

				break;
			}
			case 5: {
				AddressBookPersonEntry person = visibleEntries.get(row + 1);

				ImageView removeImg = ((ImageView) view.findViewById(R.id.removeImg));
				// The remove icon appears only for an entry with a role that is not an admin;
				// otherwise it is hidden and keeps any older listener.
				if (person != null && person.getParticipantRole() != null
						&& !(person.getParticipantRole().isAdmin())) {
					removeImg.setVisibility(View.VISIBLE);
					removeImg.setOnClickListener(new RemoveParticipantClickListener(this, row));
				} else {
					removeImg.setVisibility(View.INVISIBLE);
				}

				ImageView editImg = ((ImageView) view.findViewById(R.id.editImg));
				editImg.setOnClickListener(new EditParticipantClickListener(this, row));

				ImageView moreImg = ((ImageView) view.findViewById(R.id.moreImg));
				// The more-actions icon is shown only when AccountFacade.isActiveEntry returns
				// false for this entry.
				if (!AccountFacade.isActiveEntry(person)) {
					moreImg.setVisibility(View.VISIBLE);
					moreImg.setOnClickListener(new ShowParticipantActionsClickListener(this, row));
				} else {
					moreImg.setVisibility(View.INVISIBLE);
				}

				break;
			}
			}

		} else {
			// Header cells share one layout; the text comes from cellText and the icon depends on
			// the column.
			TextView textView = ((TextView) view.findViewById(android.R.id.text1));
			textView.setText(cellText(row, column));

			ImageView filterImageView = ((ImageView) view.findViewById(R.id.filterImg));

			// The name header always shows the sort icon, while the role, type and response
			// headers show a filter icon only while their filter is on.
			if (column == -1) {
				filterImageView.setImageResource(R.drawable.ic_sort_by_alpha_blue_500_24dp);
				filterImageView.setVisibility(View.VISIBLE);
				filterImageView.setOnClickListener(new ToggleSortByNameClickListener(this));
			} else if (column == 0 && roleFilterOn) {
				filterImageView.setImageResource(R.drawable.ic_filter_list_blue_500_24dp);
				filterImageView.setVisibility(View.VISIBLE);
				// The listener is set on the whole header cell, not just the icon.
				view.setOnClickListener(new DisableRoleFilterClickListener(this));
			} else if (column == 1 && typeFilterOn) {
				filterImageView.setImageResource(R.drawable.ic_filter_list_blue_500_24dp);
				filterImageView.setVisibility(View.VISIBLE);

				view.setOnClickListener(new DisableTypeFilterClickListener(this));
			} else if (column == 2 && responseFilterOn) {
				filterImageView.setImageResource(R.drawable.ic_filter_list_blue_500_24dp);
				filterImageView.setVisibility(View.VISIBLE);

				view.setOnClickListener(new DisableResponseFilterClickListener(this));
			} else {
				// Headers with no active filter get their icon hidden and its click listener
				// removed.
				filterImageView.setOnClickListener(null);
				filterImageView.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}

	/**
	 * Subtracts the unused entry at index 0: with four entries in visibleEntries the table shows
	 * three rows.
	 */
	@Override
	public final int getRowCount() {
		return visibleEntries.size() - 1;
	}

	/**
	 * Eight types minus the header row type and the fixed name column type leave six scrollable
	 * columns, numbered 0 to 5.
	 */
	@Override
	public final int getColumnCount() {
		return ColumnTypes.copyOfTypes().length - 2;
	}

	/**
	 * Name, email, viewed and actions columns have their own widths; role, type and response use
	 * itemWidth.
	 */
	@Override
	public final int getWidth(int column) {
		switch (column) {
		case -1:
			return nameWidth;
		case 4:
			return emailWidth;
		case 3:
			return viewedWidth;
		case 5:
			return actionsWidth;
		}
		return itemWidth;
	}

	/**
	 * Every row, header included, has the same height.
	 */
	@Override
	public final int getHeight(int row) {
		return itemHeight;
	}

	/**
	 * Returns a cell's text: header labels for negative rows, entry fields otherwise; any
	 * exception is logged and gives "Error".
	 */
	private String cellText(int row, int column) {
		String result = "Error";
		try {
			if (row < 0) {
				switch (column) {
				case -1:
					result = EvgenieApplication.getAppContext().getResources()
							.getString(R.string.name);
					break;
				case 0:
					result = EvgenieApplication.getAppContext().getResources()
							.getString(R.string.role);
					break;
				case 1:
					result = EvgenieApplication.getAppContext().getResources()
							.getString(R.string.type);
					break;
				case 2:
					result = EvgenieApplication.getAppContext().getResources()
							.getString(R.string.response);
					break;
				case 3:
					result = EvgenieApplication.getAppContext().getResources()
							.getString(R.string.viewed);
					break;
				case 4:
					result = EvgenieApplication.getAppContext().getResources()
							.getString(R.string.email);
					break;
				case 5:
					result = EvgenieApplication.getAppContext().getResources()
							.getString(R.string.actions);
					break;
				default:
					result = "--";
				}
			} else {
				// Row n reads entry n + 1, so row 0 is the first real participant.
				AddressBookPersonEntry entity = visibleEntries.get(row + 1);
				switch (column) {
				case -1:
					result = orDashIfEmpty(entity.getName());
					break;
				case 0:
					if (entity.getParticipantRole() != null) {
						result = EventPermissions.buildRoleLabel(entity.getParticipantRole());
					} else {
						result = "-";
					}
					break;
				case 1:
					result = ParticipationTypeFormatter.getParticipationText(entity.getParticipationType());
					break;
				case 2:
					// Owners get a fixed owner label in the response column; others show their
					// invitation response, or an empty string if no invitation exists.
					EvEventRole participantRole = entity.getParticipantRole();
					if (participantRole != null && participantRole.isOwner()) {
						result = EvgenieApplication.getAppContext().getResources()
								.getString(R.string.label_owner);
					} else {
						EventInvitation invitation = findInvitation(entity);
						result = invitation == null ? "" : ParticipationTypeFormatter
								.getResponseText(invitation.getInvitationResponse());
					}
					break;
				case 4:
					result = entity.getEmail();
					break;
				// Viewed and actions columns have no text; getView shows icons there instead.
				case 3:
					result = "";
					break;
				case 5:
					result = "";
					break;
				default:
					result = "--";
				}
			}
		} catch (Exception ex) {
			log.error(ex.getMessage());
			return "Error";
		}
		return result;
	}

	/**
	 * Returns "--" for null or empty input, otherwise the value unchanged.
	 */
	static String orDashIfEmpty(String value) {
		if (value == null || value.length() <= 0) {
			return "--";
		}
		return value;
	}

	/**
	 * Returns a view type from 0 to 7, a ColumnTypes constant minus 1; unknown columns fall back
	 * to the email type.
	 */
	@Override
	public final int getItemViewType(int row, int column) {
		if (row < 0) {
			return ColumnTypes.filterRow - 1;
		}

		int retValue;
		switch (column) {
		case -1:
			retValue = ColumnTypes.nameColumn - 1;
			break;
		case 0:
			retValue = ColumnTypes.roleColumn - 1;
			break;
		case 1:
			retValue = ColumnTypes.typeColumn - 1;
			break;
		case 4:
			retValue = ColumnTypes.emailColumn - 1;
			break;
		case 2:
			retValue = ColumnTypes.responseColumn - 1;
			break;
		case 3:
			retValue = ColumnTypes.viewedColumn - 1;
			break;
		case 5:
			retValue = ColumnTypes.actionsColumn - 1;
			break;
		default:
			retValue = ColumnTypes.emailColumn - 1;
			break;
		}
		return retValue;
	}

	/**
	 * Looks the invitation up by the entry's email in the event's invitation map; returns null
	 * when the event, the map or the key is missing.
	 */
	private EventInvitation findInvitation(AddressBookPersonEntry entity) {
		EventInvitation retInvitation = null;
		if (event != null) {
			Map<String, EventInvitation> invitations = EventInvitations.getInvitations(event);
			if (invitations != null) {
				retInvitation = invitations.get(entity.getEmail());
			}
		}
		return retInvitation;
	}

	/**
	 * Re-applies all filters and sets visible entries
	 */
	final void applyFilters() {
		// With any filter on, the list is rebuilt from participants index 1 onward, and only
		// entries that pass matchesFilters are kept after a new unused first entry.
		if (roleFilterOn || typeFilterOn || responseFilterOn) 
		{
			visibleEntries = new ArrayList<AddressBookPersonEntry>();
			visibleEntries.add(new AddressBookPersonEntry()); // dummy entry
			
			// visible entries only
			for (int i = 1; i < participants.size(); i++) 
			{
				AddressBookPersonEntry entry = participants.get(i);
				if (matchesFilters(entry)) 
				{
					visibleEntries.add(entry);
				}
			}
		} 
		else 
		{
			// With all filters off, the full list is copied, its first element included, and any
			// name sort is lost.
			visibleEntries = new ArrayList<AddressBookPersonEntry>(participants);
		}
		notifyDataSetChanged();
	}

	/**
	 * Tests if a given entry can be visible, according to current filter selections
	 */
	private boolean matchesFilters(AddressBookPersonEntry entry) {
		// All three groups are checked whatever filters are on; a group passes if any checked
		// label matches, and all three must pass.
		boolean isRoleMatch = false;
		for (int i = 0; i < roleChecked.size(); i++) {
			if (roleChecked.get(i)) {
				// An entry with a null role never matches the role group, so it is hidden whenever
				// any filter is on.
				if (entry.getParticipantRole() != null) {
					RoleValueLabel roleLabel = roleLabels[i];
					if (EventPermissions.hasRoleLabel(entry.getParticipantRole(), roleLabel)) {
						isRoleMatch = true;
						break;
					}
				}
			}
		}

		if (!isRoleMatch) {
			return false;
		}

		boolean isTypeMatch = false;
		for (int i = 0; i < typeChecked.size(); i++) {
			if (typeChecked.get(i)) {
				// Label index i stands for the type with ordinal i: with typeChecked [true, false,
				// true], an entry of ordinal 1 is hidden.
				boolean matchingType = entry.getParticipationType().ordinal() == i;
				if (matchingType) {
					isTypeMatch = true;
					break;
				}
			}
		}

		if (!isTypeMatch) {
			return false;
		}

		boolean isResponseMatch = false;
		for (int i = 0; i < responseChecked.size(); i++) {
			if (responseChecked.get(i)) {
				EnumInvitationResponse response = findResponse(entry);
				boolean matchingResponse = false;
				// An entry with no invitation matches only if it is an admin and the PRESENT index
				// is checked.
				if (response == null) {
					// Without an invitation, admins count as present
					if (entry.getParticipantRole().isAdmin()
							&& EnumInvitationResponse.PRESENT.ordinal() == i) {
						matchingResponse = true;
					}
				} else {
					matchingResponse = response.ordinal() == i;
				}

				if (matchingResponse) {
					isResponseMatch = true;
					break;
				}
			}
		}

		if (!isResponseMatch) {
			return false;
		}

		return isRoleMatch && isTypeMatch && isResponseMatch;
	}

	/**
	 * Opens the role filter list; toggles go into roleChecked at once, so pressing Cancel does not
	 * undo them, while OK turns the filter on and re-filters.
	 */
	public final void showRoleFilterDialog() {
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.filter_by_role_title)

		.setAdapter(new FilterAdapter(roleLabels, 1), null)

				.setPositiveButton(resources.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						roleFilterOn = true;
						applyFilters();
					}
				}).setNegativeButton(resources.getString(R.string.dialog_cancel), null).create();

		ListView listView = dialog.getListView();
		// A tap anywhere on a dialog row flips its checkbox and stores the new state at that
		// position.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
				checkBox.setChecked(!checkBox.isChecked());
				roleChecked.set(position, checkBox.isChecked());
			}
		});
		dialog.show();
	}

	/**
	 * Same flow as the role dialog, working on typeChecked and typeFilterOn.
	 */
	public final void showTypeFilterDialog() {
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.filter_by_type)

		.setAdapter(new FilterAdapter(typeLabels, 2), null)

				.setPositiveButton(resources.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						typeFilterOn = true;
						applyFilters();
					}
				}).setNegativeButton(resources.getString(R.string.dialog_cancel), null).create();

		ListView listView = dialog.getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
				checkBox.setChecked(!checkBox.isChecked());
				typeChecked.set(position, checkBox.isChecked());
			}
		});
		dialog.show();
	}

	/**
	 * Same flow as the role dialog, working on responseChecked and responseFilterOn.
	 */
	public final void showResponseFilterDialog() {
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.filter_by_response_title)

		.setAdapter(new FilterAdapter(responseLabels, 3), null)

				.setPositiveButton(resources.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						responseFilterOn = true;
						applyFilters();
					}
				}).setNegativeButton(resources.getString(R.string.dialog_cancel), null).create();

		ListView listView = dialog.getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
				checkBox.setChecked(!checkBox.isChecked());
				responseChecked.set(position, checkBox.isChecked());
			}
		});
		dialog.show();
	}

	/**
	 * Dialog list adapter whose filterType picks the check list it uses: 1 role, 2 type, 3
	 * response.
	 */
	public final class FilterAdapter extends ArrayAdapter<Object> {

		private final int filterType;
		private Object[] items;

		public FilterAdapter(Object[] items, int filterType) {
			super(activity, R.layout.participants_filter_dialog_item, items);
			this.items = items;
			this.filterType = filterType;
		}

		/**
		 * Always inflates a fresh row and ignores any recycled one, then shows the label text and
		 * the stored checked state for its position.
		 */
		@Override
		public final View getView(final int position, View row, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.participants_filter_dialog_item, parent, false);
			row.setVisibility(View.VISIBLE);

			TextView textView = (TextView) row.findViewById(R.id.textView);
			CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBox);

			textView.setText(items[position].toString());

			if (filterType == 1) // role
			{
				checkBox.setChecked(roleChecked.get(position));
			} else if (filterType == 2) // type
			{
				checkBox.setChecked(typeChecked.get(position));
			} else if (filterType == 3) // response
			{
				checkBox.setChecked(responseChecked.get(position));
			}

			// Direct checkbox changes are written to the same check list as row taps.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (filterType == 1) {
						roleChecked.set(position, isChecked);
					} else if (filterType == 2) {
						typeChecked.set(position, isChecked);
					} else if (filterType == 3) {
						responseChecked.set(position, isChecked);
					}
				}
			});

			return row;
		}
	}

	/**
	 * Adapter for the three-item more-actions list; each label gets an icon by its position.
	 */
	public final class ParticipantActionsAdapter extends ArrayAdapter<String> {

		private String[] actionLabels;

		public ParticipantActionsAdapter(String[] items) {
			super(activity, R.layout.participants_actions_list_item, items);
			this.actionLabels = items;
		}

		@Override
		public final View getView(final int position, View row, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.participants_actions_list_item, parent, false);

			TextView textView = (TextView) row.findViewById(R.id.label);
			ImageView imageView = (ImageView) row.findViewById(R.id.icon);

			String actionLabel = actionLabels[position];
			textView.setText(actionLabel);

			// Position 0 shows a call icon, 1 a chat icon and 2 an email icon, matching the label
			// order built in showActions.
			switch (position) {
			case 0:
				imageView.setImageResource(R.drawable.ic_action_call);
				break;
			case 1:
				imageView.setImageResource(R.drawable.ic_chat);
				break;
			case 2:
				imageView.setImageResource(R.drawable.ic_email);
				break;
			}
			return row;
		}
	}

	/**
	 * One flag per label, in the same order as roleLabels, typeLabels and responseLabels.
	 */
	private ArrayList<Boolean> roleChecked;
	private ArrayList<Boolean> typeChecked;
	private ArrayList<Boolean> responseChecked;

	/**
	 * Starts with every label checked, so turning a filter on without unchecking anything keeps
	 * most entries.
	 */
	private void initFilterSelections() {
		roleChecked = new ArrayList<Boolean>();
		for (int i = 0; i < roleLabels.length; i++) {
			roleChecked.add(true);
		}

		typeChecked = new ArrayList<Boolean>();
		for (int i = 0; i < typeLabels.length; i++) {
			typeChecked.add(true);
		}

		responseChecked = new ArrayList<Boolean>();
		for (int i = 0; i < responseLabels.length; i++) {
			responseChecked.add(true);
		}
	}

	/**
	 * Returns the response of the entry's invitation, or null when it has none.
	 */
	private EnumInvitationResponse findResponse(AddressBookPersonEntry entry) {
		EventInvitation invitation = findInvitation(entry);
		return invitation != null ? invitation.getInvitationResponse() : null;
	}

	/**
	 * Returns a new list without the unused first element; ArrayList.clone is shallow, so the
	 * entries themselves are shared.
	 */
	public final ArrayList<AddressBookPersonEntry> getParticipants() {
		ArrayList<AddressBookPersonEntry> arrayList = (ArrayList<AddressBookPersonEntry>) participants
				.clone();
		arrayList.remove(0);
		return arrayList;
	}

	/**
	 * Clears the selection if anything is selected; otherwise selects every visible entry under
	 * the key index − 1, matching the row numbers used by getView.
	 */
	public final void toggleSelectAll() {
		if (selectedEntries.size() > 0) {
			selectedEntries.clear();
		} else {
			for (int i = 1; i < visibleEntries.size(); i++) {
				AddressBookPersonEntry entry = visibleEntries.get(i);
				selectedEntries.put(i - 1, entry);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Removes every selected non-owner from participants; each owner found shows a toast and
	 * stays. Then the selection is cleared and rows are rebuilt.
	 */
	public final void removeSelected() {
		try {
			if (selectedEntries.size() > 0) {
				for (AddressBookPersonEntry entry : selectedEntries.values()) {
					if (entry.getParticipantRole() != null && entry.getParticipantRole().isOwner()) {
						Toast.makeText(activity, R.string.remove_owner_not_allowed,
								Toast.LENGTH_LONG).show();
					} else {
						participants.remove(entry);
					}
				}
				// Runs only when something was selected; an exception is logged and the rest is
				// skipped.
				selectedEntries.clear();
				applyFilters();
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}

	}

	/**
	 * Gives every selected entry that is not an owner or creator a new role built from the label,
	 * then clears the selection and re-filters.
	 */
	public final void changeRoleOfSelected(RoleValueLabel roleLabel) {
		if (selectedEntries.size() > 0) {
			for (AddressBookPersonEntry entry : selectedEntries.values()) {
				if (entry.getParticipantRole() == null || (!entry.getParticipantRole().isOwner() && !entry.getParticipantRole().isCreator())) {
					// Removing and re-adding moves the entry to the end of participants.
					participants.remove(entry);

					EvEventRole role = EvEventRole.createFrom(roleLabel);

					entry.setParticipantRole(role);
					participants.add(entry);
				}
			}
			selectedEntries.clear();
			applyFilters();
		}
	}

	/**
	 * Sets the invitation response of selected entries that have a role and are neither owner nor
	 * creator, then clears the selection and re-filters.
	 */
	public final void setResponseOfSelected(EnumInvitationResponse response) {
		if (selectedEntries.size() > 0) {
			boolean modified = false;
			for (AddressBookPersonEntry entry : selectedEntries.values()) {
				if (entry.getParticipantRole() != null) {					
					if (!entry.getParticipantRole().isOwner() && !entry.getParticipantRole().isCreator()) {
						EventInvitation invitation = null;
						EnumInvitationResponse currentResponse = findResponse(entry);
						// With no current response a new invitation is added through
						// EventInvitations; this path does not set modified.
						if (currentResponse == null) {
							EventInvitations.addInvitation(event, entry, response);
						} else {
							// Only a different response is written: the invitation is updated,
							// persisted through DataAccess, and the entry moves to the end of
							// participants.
							if (currentResponse.ordinal() != response.ordinal()) {
								participants.remove(entry);
	
								try {
									invitation = EventInvitations.getInvitations(event).get(
											entry.getEmail());
									invitation.setInvitationResponse(response);
									DataAccess.updateInvitationResponse(invitation, response);
									modified = true;
								} catch (Exception ex) {
									log.error(ex.getMessage());
								}
								participants.add(entry);
							}
						}
					}
				}
			}
			// The edition notifier fires only when an existing invitation was changed.
			if (modified) {
				EditionNotifier.getInstance().notifyEditionChanged();
			}
			selectedEntries.clear();
			applyFilters();
		}
	}

	/**
	 * Returns a new list, so callers cannot change the selection through it; its order follows the
	 * HashMap.
	 */
	public final List<AddressBookPersonEntry> getSelectedEntries() {
		List<AddressBookPersonEntry> retEntries = new ArrayList<AddressBookPersonEntry>();
		retEntries.addAll(selectedEntries.values());
		return retEntries;
	}

	// Shows the call / SMS / e-mail actions for an entry
	final void showActions(int row) {
		// Builds a dialog with call, SMS and email items and hands the entry and dialog to the
		// item click listener.
		AddressBookPersonEntry entry = visibleEntries.get(row);
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.more_actions)
				.setAdapter(new ParticipantActionsAdapter(new String[] {
						EvgenieApplication.getAppContext().getResources().getString(R.string.make_call),
						EvgenieApplication.getAppContext().getResources().getString(R.string.send_sms),
						EvgenieApplication.getAppContext().getResources().getString(R.string.send_email) }),
						null).create();
		dialog.getListView().setItemsCanFocus(false);
		dialog.getListView().setOnItemClickListener(new ParticipantActionItemClickListener(this, entry, dialog));
		dialog.show();
	}

	// Shows the dialog for editing an invitee
	final void showEditDialog(AddressBookPersonEntry entry) {
		// Lets the user pick only from the co-owner label set for the role.
		RoleValueLabel[] selectableLabels = EventPermissions.getCoOwnerLabels();
		View dialogView = UiHelper.createParticipantDialogView(activity, entry, selectableLabels);
		EditText nameText = (EditText) dialogView.findViewById(R.id.textName);
		EditText nicknameText = (EditText) dialogView.findViewById(R.id.textNickname);
		EditText numberText = (EditText) dialogView.findViewById(R.id.textNumber);
		EditText emailText = (EditText) dialogView.findViewById(R.id.textEmail);
		Spinner roleSpinner = (Spinner) dialogView.findViewById(R.id.spinnerRole);
		Spinner invitStateSpinner = (Spinner) dialogView.findViewById(R.id.spinnerParticipationInvitState);
		CheckBox canSeeInviteeListBox = (CheckBox) dialogView.findViewById(R.id.canSeeInviteeListCheckBox);
		CheckBox canInviteBox = (CheckBox) dialogView.findViewById(R.id.canInviteCheckBox);
		View receivesInvitationLayout = dialogView.findViewById(R.id.receivesInvitationLayout);
		dialogView.findViewById(R.id.receivesInvitationCheckBox);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Email stays read-only; findInvitation keys invitations by email.
		emailText.setEnabled(false);
		// Invitee list and invite rights can be edited only for invitees.
		if (entry.getParticipantRole() != null && entry.getParticipantRole().isInvitee()) {
			canSeeInviteeListBox.setEnabled(true);
			canInviteBox.setEnabled(true);
		} else {
			canSeeInviteeListBox.setEnabled(false);
			canInviteBox.setEnabled(false);
		}
		// An owner's role spinner holds only OWNER and is disabled; other entries get a listener
		// that updates the dialog when the role changes.
		if (entry.getParticipantRole() != null && entry.getParticipantRole().isOwner()) {
			RoleValueLabel[] ownerLabels = { RoleValueLabel.OWNER };
			roleSpinner.setAdapter(new ArrayAdapter<RoleValueLabel>(activity,
					android.R.layout.simple_spinner_item, ownerLabels));
			roleSpinner.setEnabled(false);
		} else {
			roleSpinner.setOnItemSelectedListener(new ParticipantRoleItemSelectedListener(this, roleSpinner,
					canSeeInviteeListBox, receivesInvitationLayout));
		}
		// The dialog cannot be dismissed outside its buttons, so Save or Cancel always closes it.
		builder.setTitle(activity.getResources().getString(R.string.edit_visit__edit_invitee__dialog_title))
				.setCancelable(false).setView(dialogView)
				.setPositiveButton(activity.getResources().getString(R.string.dialog_save),
						new SaveParticipantEditClickListener(this, entry, nameText, nicknameText, numberText, emailText,
								canSeeInviteeListBox, canInviteBox, roleSpinner, invitStateSpinner))
				.setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new CancelParticipantEditClickListener(this));
		builder.create().show();
	}

	// Flips the sort order and sorts the entries below the placeholder
	final void toggleSortByName() {
		// Sorts only the visible rows; participants keeps its order, so the next applyFilters
		// undoes the sort.
		sortDescending = !sortDescending;
		// The unused first entry is taken out so the comparator sees only real participants, and a
		// new one is put back at index 0 after sorting.
		visibleEntries.remove(0);
		boolean descending = sortDescending;
		Collections.sort(visibleEntries, new ParticipantNameComparator(this, descending));
		ArrayList<AddressBookPersonEntry> sorted = new ArrayList<AddressBookPersonEntry>();
		sorted.add(new AddressBookPersonEntry());
		sorted.addAll(visibleEntries);
		visibleEntries = sorted;
		notifyDataSetChanged();
	}

	/**
	 * Removes the entry from participants and rebuilds the rows; any exception is logged.
	 */
	final void removeParticipant(AddressBookPersonEntry entry) {
		try {
			participants.remove(entry);
			applyFilters();
		} catch (Exception ex) {
			log.error(ex.getMessage());
		}
	}
}
