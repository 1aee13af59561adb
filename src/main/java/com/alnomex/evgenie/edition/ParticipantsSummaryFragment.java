/*
 * Shows an event's participants grouped by their answer to the invitation, as a pie chart above an
 * expandable list with one section per answer. onCreateView reads a visit id and a participant
 * list from the host activity's intent, looks up the event, sets up the list and chart, then calls
 * buildChart. buildChart puts each participant into a bucket by the event's invitation for their
 * email, and adds one section and one pie slice for each non-empty bucket, in the same order.
 * Because slice index and section position match, tapping a slice expands its section. buildChart
 * runs again on every EditionNotifier update and after invite actions in the per-participant
 * dialog.
 */
package com.alnomex.evgenie.edition;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventPermissions;
import com.alnomex.evgenie.couchbase.AdminNotificationStore;
import com.alnomex.evgenie.edition.contributions.ContributionSection;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.AdminNotification;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.msg.ParticipantMessenger;
import com.alnomex.evgenie.utils.ParticipationTypeFormatter;
import com.alnomex.evgenie.utils.UiHelper;
import com.alnomex.evgenie.utils.avatar.AvatarLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParticipantsSummaryFragment extends Fragment implements Observer {

	final Logger logger = LoggerFactory.getLogger(ParticipantsSummaryFragment.class);

	/**
	 * Cleared and refilled in place by buildChart, and the same list is handed to each new
	 * adapter; its order always matches the pie slices.
	 */
	private ArrayList<ContributionSection> sections;
	/**
	 * Replaced on every buildChart; the chart listener reads this field, so it always acts on the
	 * latest adapter.
	 */
	ParticipantSummaryAdapter adapter;
	private EvEvent event;
	private RecyclerView recyclerView;
	private PieChart pieChart;
	/**
	 * Data from the latest buildChart; onCreateView checks its entry count right after the first
	 * build.
	 */
	private PieData pieData;
	/**
	 * Cast of the host activity, so this fragment can only be hosted by a
	 * ParticipantsTableActivity or a subclass.
	 */
	private ParticipantsTableActivity activity;
	private View rootView;
	/**
	 * Filled once from the intent by loadParticipants; later rebuilds only look up invitations
	 * again and never reload this list.
	 */
	private ArrayList<AddressBookPersonEntry> participants;

	/**
	 * Parents are ContributionSection objects and children are the AddressBookPersonEntry objects
	 * each section holds.
	 */
	public final class ParticipantSummaryAdapter extends com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter {
		private final Context context;
		private final LayoutInflater inflater;

		public ParticipantSummaryAdapter(Context context, List<ContributionSection> sectionItemList) {
			super(sectionItemList);
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder onCreateParentViewHolder(android.view.ViewGroup parentViewGroup) {
			// Inflated with no parent, so the item root's layout_ attributes are not resolved
			// against the RecyclerView.
			View view = inflater.inflate(com.alnomex.evgenie.app.R.layout.participant_summary_item_parent_view, null);
			return new SectionHeaderViewHolder(view);
		}

		@Override
		public com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder onCreateChildViewHolder(android.view.ViewGroup childViewGroup) {
			View view = inflater.inflate(R.layout.participant_summary_item_child_view, null);
			return new ParticipantViewHolder(view);
		}

		/**
		 * The child value is cast straight to AddressBookPersonEntry, so sections must hold only
		 * such entries.
		 */
		@Override
		public void onBindChildViewHolder(com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder holder, int sectionIndex, Object value) {
			((ParticipantViewHolder) holder).bind((AddressBookPersonEntry) value);
		}

		@Override
		public void onBindParentViewHolder(com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder sectionViewHolder, int parentPosition, com.bignerdranch.expandablerecyclerview.Model.ParentListItem section) {
			SectionHeaderViewHolder holder = (SectionHeaderViewHolder) sectionViewHolder;

			// The header counter is the section's child count; with three present participants it
			// reads "#3".
			int cnt = ((ContributionSection) section).getChildItemList().size();
			String title = ((ContributionSection) section).getTitle();

			String cntTxt = "#" + String.valueOf(cnt);
			holder.counterView.setText(cntTxt);
			holder.titleView.setText(title);
		}
	}

	static final class SectionHeaderViewHolder extends com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder {

		/**
		 * View.setRotation needs API 11, so this flag guards both methods and the NewApi lint
		 * warning is suppressed; below API 11 the arrow never turns.
		 */
		private static final boolean rotationSupported = android.os.Build.VERSION.SDK_INT >= 11;
		public TextView counterView;
		public TextView titleView;
		public ImageView expandArrow;

		public SectionHeaderViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.titleTv);
			counterView = (TextView) itemView.findViewById(com.alnomex.evgenie.app.R.id.counterTv);
			expandArrow = (ImageView) itemView.findViewById(com.alnomex.evgenie.app.R.id.expandArrow);
		}

		/**
		 * Rotates the expand arrow icon to match the expansion state.
		 */
		@Override
		@SuppressLint("NewApi")
		public void setExpanded(boolean expanded) {
			// The base class records the state first; the arrow then points down at 180 degrees
			// when expanded and up at 0 when collapsed.
			super.setExpanded(expanded);
			if (rotationSupported) {
				if (expanded) {
					expandArrow.setRotation(180f);
				} else {
					expandArrow.setRotation(0f);
				}
			}
		}

		@Override
		public void onExpansionToggled(boolean expanded) {
			super.onExpansionToggled(expanded);
			if (rotationSupported) {
				// Animate the arrow back from 180 to 0 degrees around its center
				RotateAnimation rotate = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				rotate.setDuration(200);
				// Keeps the arrow on the animation's last frame after the 200 ms run ends.
				rotate.setFillAfter(true);
				expandArrow.startAnimation(rotate);
			}
		}
	}

	/**
	 * Not static because binding uses the fragment's activity, resources, event and buildChart;
	 * buildChart also wraps the owner layout with it, so that layout needs the same view ids.
	 */
	final class ParticipantViewHolder extends com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder {
		public TextView nameView;
		public TextView emailView;
		public TextView typeView;
		public TextView roleView;
		public ImageView avatarView;
		public ImageView actionsView;

		public ParticipantViewHolder(View itemView) {
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.name);
			emailView = (TextView) itemView.findViewById(R.id.email);
			typeView = (TextView) itemView.findViewById(R.id.type);
			roleView = (TextView) itemView.findViewById(R.id.role);
			avatarView = (ImageView) itemView.findViewById(R.id.avatarImg);
			actionsView = (ImageView) itemView.findViewById(R.id.imageViewActions);
		}

		/**
		 * When the name is null or empty the email is shown in its place, so an entry with name ""
		 * and email "a@b" shows "a@b" on both lines.
		 */
		public void bind(final AddressBookPersonEntry entry) {
			String email = entry.getEmail();
			String name = entry.getName();
			if (name == null || "".equals(name)) {
				name = email;
			}
			nameView.setText(name);
			emailView.setText(email);
			String roleLabel = EventPermissions.buildRoleLabel(entry.getParticipantRole());
			roleView.setText(roleLabel);
			String type = ParticipationTypeFormatter.getParticipationText(entry.getParticipationType());
			typeView.setText(type);

			// INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not
			// actions are offered.
			if (AccountFacade.isActiveEntry(entry)) {
				actionsView.setVisibility(View.INVISIBLE);
			} else {
				actionsView.setVisibility(View.VISIBLE);
				actionsView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View clickedView) {
						// A new dialog is built on each tap; its custom views are looked up in
						// onShow, once the dialog's content exists.
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						String actions = getResources().getString(com.alnomex.evgenie.app.R.string.actions);
						builder.setTitle(actions);

						builder.setView(com.alnomex.evgenie.app.R.layout.participant_actions_view);
						builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}

						});
						final AlertDialog actionsDialog = builder.create();
						actionsDialog.setOnShowListener(new DialogInterface.OnShowListener() {

							@Override
							public void onShow(final DialogInterface di) {
								// The invitation is found by email in the event's invitation map;
								// null means this person has not been invited.
								EventInvitation invitation = (EventInvitation) EventInvitations.getInvitations(event).get(entry.getEmail());

								TextView textViewInvite = (TextView) actionsDialog.findViewById(com.alnomex.evgenie.app.R.id.textViewInvite);
								// Owners get no invite entry; an invited person gets "resend",
								// which resets the invitee; anyone else gets invite, which adds
								// them. Both of the latter rebuild the chart so the person moves
								// to their new section.
								if (entry.getParticipantRole() != null && entry.getParticipantRole().isOwner()) {
									textViewInvite.setVisibility(View.GONE);
								} else if (invitation != null) {
									textViewInvite.setText(com.alnomex.evgenie.app.R.string.resend_invitation);

									textViewInvite.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											di.dismiss();
											EventInvitations.resetInvitee(event, entry);
											buildChart();
										}
									});
								} else {
									textViewInvite.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											di.dismiss();
											EventInvitations.addInvitee(event, entry);
											buildChart();
										}
									});
								}

								View callInvite = actionsDialog.findViewById(com.alnomex.evgenie.app.R.id.textViewCall);
								View smsInvite = actionsDialog.findViewById(com.alnomex.evgenie.app.R.id.textViewSMS);
								// Call and SMS are offered only when the entry has a non-empty
								// number.
								if (entry.getNumber() == null || "".equals(entry.getNumber())) {
									callInvite.setVisibility(View.GONE);
									smsInvite.setVisibility(View.GONE);
								} else {
									callInvite.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View clickedView) {
											di.dismiss();
											ParticipantMessenger.call(getActivity(), entry);
										}
									});
									smsInvite.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View clickedView) {
											di.dismiss();
											ParticipantMessenger.sendSms(getActivity(), event, entry);
										}
									});
								}

								// Email is always offered, whatever the invitation state.
								View emailInvite = actionsDialog.findViewById(com.alnomex.evgenie.app.R.id.textViewEmail);
								emailInvite.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View clickedView) {
										di.dismiss();
										ParticipantMessenger.sendEmail(getActivity(), event, entry);
									}
								});

								View remindInvite = actionsDialog.findViewById(com.alnomex.evgenie.app.R.id.textViewRemind);
								// A reminder is offered only for an invitation still at
								// NO_RESPONSE; tapping it saves an INVITATION_REMINDER admin
								// notification for this one email and leaves the chart as it is.
								if (invitation != null && invitation.getInvitationResponse() == EnumInvitationResponse.NO_RESPONSE) {
									remindInvite.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View clickedView) {
											di.dismiss();
											AdminNotification notification = AdminNotification.create(event.getEventData(),
													AdminNotification.EnumAdminNotificationType.INVITATION_REMINDER, Collections.singletonList(entry.getEmail()));
											AdminNotificationStore.save(notification);
										}
									});
								} else {
									remindInvite.setVisibility(View.GONE);
								}
							}
						});

						actionsDialog.show();
					}

				});
			}
			// The avatar is cleared and set to the placeholder before AvatarLoader runs, so a
			// reused row does not keep the previous person's image.
			UiHelper.clearImage(avatarView);
			avatarView.setImageResource(R.drawable.avatar_);
			AvatarLoader.load(email, avatarView);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
	 * android.os.Bundle)
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false: the container gives layout params and the fragment manager adds
		// the view.
		rootView = inflater.inflate(com.alnomex.evgenie.app.R.layout.participants_summary_fragement, container, false);
		activity = (ParticipantsTableActivity) getActivity();

		// Without this extra, event stays null and is passed as is to EventInvitations and
		// ParticipantMessenger.
		String visitId = activity.getIntent().getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID");
		if (visitId != null) {
			event = EventController2.findEvent(visitId);
		}
		sections = new ArrayList<ContributionSection>();

		// Must run before buildChart, which reads participants.
		loadParticipants();

		recyclerView = (RecyclerView) rootView.findViewById(R.id.expandableListView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);

		pieChart = (PieChart) rootView.findViewById(com.alnomex.evgenie.app.R.id.chart);
		// The chart is reset and configured before data is set; an empty description hides the
		// default text.
		pieChart.clear();
		pieChart.setDescription("");
		pieChart.disableScroll();

		pieChart.notifyDataSetChanged();
		pieChart.invalidate();

		// A slice's x-index is used as the section position. With only remote and not-invited
		// people, slices 0 and 1 map to sections 0 (remote) and 1 (not invited).
		pieChart.setOnChartValueSelectedListener(new com.github.mikephil.charting.listener.OnChartValueSelectedListener() {

			@Override
			public void onValueSelected(Entry e) {
				try {
					Toast.makeText(getActivity(), formatEntryLabel(e), Toast.LENGTH_SHORT).show();
					// All sections are collapsed before the tapped slice's section is expanded; the
					// same collapse runs when the selection is cleared.
					adapter.collapseAllParents();
					adapter.expandParent(e.getXIndex());
				} catch (Exception ex) {
					// A failure is only logged; the toast or expansion may be left undone.
					logger.error(ex.getMessage(), ex);
				}
			}

			@Override
			public void onNothingSelected() {
				// Clearing the selection leaves every section collapsed.
				adapter.collapseAllParents();
			}
		});

		pieChart.getLegend().setPosition(com.github.mikephil.charting.components.Legend.LegendPosition.RIGHT_OF_CHART);

		// Only this first build decides visibility: with no slices the chart is hidden, and later
		// rebuilds do not show it again.
		buildChart();
		if (pieData.getDataSet().getEntryCount() == 0) {
			pieChart.setVisibility(View.GONE);
		}

		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Pairs with deleteObserver in onDestroy, so updates arrive for the fragment's whole
			// lifetime; if registration fails, the error is logged and the fragment runs without
			// live updates.
			EditionNotifier.getInstance().addObserver(this);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		try {
			EditionNotifier.getInstance().deleteObserver(this);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Items in the extra are either HashMaps, turned into entries through the map constructor, or
	 * entries already; any other type fails the cast. The extra must be present, since the loop
	 * reads it directly.
	 */
	private void loadParticipants() {
		Intent intent = getActivity().getIntent();
		List<?> inviteeList = (List<?>) intent.getSerializableExtra("com.alnomex.evgenie.EXTRA_PARTICIPANT_LIST");

		participants = new ArrayList<>();
		for (Object o : inviteeList) {
			AddressBookPersonEntry participant;
			if (o instanceof HashMap<?, ?>) {
				participant = new AddressBookPersonEntry((HashMap<String, Object>) o);
			} else {
				participant = (AddressBookPersonEntry) o;
			}
			participants.add(participant);
		}
	}

	/**
	 * Returns formatted value for labeling of pie chart elements.
	 */
	private String formatEntryLabel(Entry entry) {
		// The label is the slice's value as an integer plus its x-value text: value 3.0 at index 1
		// with x-values [Present, Remote] gives "3 Remote". After a logged failure it is the empty
		// string.
		String label = "";
		try {
			int num = (int) entry.getVal();
			label = num + " " + ((PieData) pieChart.getData()).getXVals().get(entry.getXIndex());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return label;
	}

	/**
	 * Sorts participants into answer buckets, shows the owner in its own row, builds matching
	 * sections and pie entries, then installs fresh chart data and a new adapter.
	 */
	private void buildChart() {
		// The existing list is cleared rather than replaced, so the old adapter's list empties
		// before its replacement is set.
		if (sections == null) {
			sections = new ArrayList<ContributionSection>();
		} else {
			sections.clear();
		}
		ArrayList<AddressBookPersonEntry> presentPersons = new ArrayList<AddressBookPersonEntry>();
		ArrayList<AddressBookPersonEntry> remotePersons = new ArrayList<AddressBookPersonEntry>();
		ArrayList<AddressBookPersonEntry> thinkingPersons = new ArrayList<AddressBookPersonEntry>();
		ArrayList<AddressBookPersonEntry> noBuKeepincMePostedPersons = new ArrayList<AddressBookPersonEntry>();
		ArrayList<AddressBookPersonEntry> noPersons = new ArrayList<AddressBookPersonEntry>();
		ArrayList<AddressBookPersonEntry> noInvitationResponsePersons = new ArrayList<AddressBookPersonEntry>();
		ArrayList<AddressBookPersonEntry> notInvitedPersons = new ArrayList<AddressBookPersonEntry>();
		AddressBookPersonEntry eventResponsible = null;

		if (participants != null) {
			for (AddressBookPersonEntry addressBookPersonEntry : participants) {
				// The owner goes into no bucket; with several owners the last one wins. Every
				// participant must have a role, since it is read without a null check.
				if (addressBookPersonEntry.getParticipantRole().isOwner()) {
					eventResponsible = addressBookPersonEntry;
				} else {
					EventInvitation invitation = (EventInvitation) EventInvitations.getInvitations(event).get(addressBookPersonEntry.getEmail());
					// Without an invitation, non-managers are "not invited" and managers fall into
					// no bucket; an invitation whose answer is none of the six checked also falls
					// into no bucket.
					if (invitation == null && !addressBookPersonEntry.getParticipantRole().isManager()) {
						notInvitedPersons.add(addressBookPersonEntry);
					} else if (invitation != null && invitation.getInvitationResponse() == EnumInvitationResponse.NO_RESPONSE) {
						noInvitationResponsePersons.add(addressBookPersonEntry);
					} else if (invitation != null && invitation.getInvitationResponse() == EnumInvitationResponse.PRESENT) {
						presentPersons.add(addressBookPersonEntry);
					} else if (invitation != null && invitation.getInvitationResponse() == EnumInvitationResponse.REMOTE) {
						remotePersons.add(addressBookPersonEntry);
					} else if (invitation != null && invitation.getInvitationResponse() == EnumInvitationResponse.MAYBE) {
						thinkingPersons.add(addressBookPersonEntry);
					} else if (invitation != null && invitation.getInvitationResponse() == EnumInvitationResponse.NO_BUT_KEEP_ME_POSTED) {
						noBuKeepincMePostedPersons.add(addressBookPersonEntry);
					} else if (invitation != null && invitation.getInvitationResponse() == EnumInvitationResponse.NO_PARTICIPATION) {
						noPersons.add(addressBookPersonEntry);
					}
				}
			}
		}

		// Colours run parallel to entries: one is added with each slice, in the same order.
		List<Integer> colors = new ArrayList<>();
		int idx = 0;
		View ownerView = rootView.findViewById(com.alnomex.evgenie.app.R.id.layoutOwner);
		if (eventResponsible != null) {
			ownerView.setVisibility(View.VISIBLE);
			// The owner row uses the same binding as list rows, with the same name fallback,
			// actions icon and avatar.
			ParticipantViewHolder ownerViewHolder = new ParticipantViewHolder(ownerView);
			ownerViewHolder.bind(eventResponsible);
		} else {
			ownerView.setVisibility(View.GONE);
		}

		List<Entry> entries = new ArrayList<Entry>();
		List<String> xVals = new ArrayList<String>();

		// Buckets are taken in a fixed order: present, remote, maybe, no but keep me posted, no,
		// missing response, not invited. idx grows only for non-empty buckets, so it is both the
		// slice's x-index and the section's position.
		if (presentPersons.size() > 0) {
			String presentTxt = getResources().getString(com.alnomex.evgenie.app.R.string.participant_status_present);
			ContributionSection section = new ContributionSection(presentTxt, 2, presentPersons);
			sections.add(section);

			xVals.add(presentTxt);
			entries.add(new Entry(presentPersons.size(), idx));
			colors.add(getResources().getColor(R.color.pie_chart_present));
			idx++;
		}

		if (remotePersons.size() > 0) {
			String remoteTxt = getResources().getString(com.alnomex.evgenie.app.R.string.participant_status_remote);
			ContributionSection section = new ContributionSection(remoteTxt, 3, remotePersons);
			sections.add(section);

			xVals.add(remoteTxt);
			entries.add(new Entry(remotePersons.size(), idx));
			colors.add(getResources().getColor(R.color.pie_chart_remote));
			idx++;
		}

		if (thinkingPersons.size() > 0) {
			String thinkingTxt = getResources().getString(com.alnomex.evgenie.app.R.string.participant_status_maybe);
			ContributionSection section = new ContributionSection(thinkingTxt, 4, thinkingPersons);
			sections.add(section);

			xVals.add(thinkingTxt);
			entries.add(new Entry(thinkingPersons.size(), idx));
			colors.add(getResources().getColor(R.color.pie_chart_maybe));
			idx++;
		}

		if (noBuKeepincMePostedPersons.size() > 0) {
			String noButKeepingMePostedTxt = getResources().getString(com.alnomex.evgenie.app.R.string.participant_status_no_keep_posted);
			ContributionSection section = new ContributionSection(noButKeepingMePostedTxt, 5, noBuKeepincMePostedPersons);
			sections.add(section);

			xVals.add(noButKeepingMePostedTxt);
			entries.add(new Entry(noBuKeepincMePostedPersons.size(), idx));
			colors.add(getResources().getColor(R.color.pie_chart_keep_posted));
			idx++;
		}

		if (noPersons.size() > 0) {
			String noTxt = getResources().getString(com.alnomex.evgenie.app.R.string.participant_status_no_participation);
			ContributionSection section = new ContributionSection(noTxt, 6, noPersons);
			sections.add(section);

			xVals.add(noTxt);
			entries.add(new Entry(noPersons.size(), idx));
			colors.add(getResources().getColor(R.color.pie_chart_response_no));
			idx++;
		}

		if (noInvitationResponsePersons.size() > 0) {
			String missingResponseTxt = getResources().getString(com.alnomex.evgenie.app.R.string.participant_status_missing_response);
			ContributionSection section = new ContributionSection(missingResponseTxt, 7, noInvitationResponsePersons);
			sections.add(section);

			xVals.add(missingResponseTxt);
			entries.add(new Entry(noInvitationResponsePersons.size(), idx));
			colors.add(getResources().getColor(R.color.pie_chart_missing_response));
			idx++;
		}

		if (notInvitedPersons.size() > 0) {
			String notInvitedTxt = getResources().getString(com.alnomex.evgenie.app.R.string.participant_status_not_invited);
			ContributionSection section = new ContributionSection(notInvitedTxt, 8, notInvitedPersons);
			sections.add(section);

			xVals.add(notInvitedTxt);
			entries.add(new Entry(notInvitedPersons.size(), idx));
			colors.add(getResources().getColor(R.color.pie_chart_not_invited));
			idx++;
		}

		// The data set's label is the "responses" string.
		PieDataSet dataSet = new PieDataSet(entries, getResources().getString(com.alnomex.evgenie.app.R.string.responses));
		dataSet.setColors(colors);
		dataSet.notifyDataSetChanged();
		dataSet.getYValueSum();
		dataSet.getEntryCount();

		pieData = new PieData(xVals, dataSet);
		// Slice values are shown as whole counts: 3.0 is drawn as "3".
		pieData.setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {

			@Override
			public String getFormattedValue(float value) {
				return Integer.toString((int) value);
			}
		});
		pieChart.setData(pieData);

		// A new adapter each time means every section starts collapsed after a rebuild.
		adapter = new ParticipantSummaryAdapter(getActivity(), sections);
		recyclerView.setAdapter(adapter);

		pieChart.notifyDataSetChanged();
		pieChart.invalidate();
	}

	/**
	 * Any notification from EditionNotifier causes a full rebuild; the observable and its data
	 * argument are ignored.
	 */
	@Override
	public void update(Observable observable, Object data) {
		buildChart();
	}
}
