/*
 * Shows one lifecycle milestone in detail and lets the user edit it: the deadline, through date
 * and time dialogs or a day-based seek bar, and the reminders set before and after it. It also
 * lists the milestone's actions, its tasks and the state transitions open from the event's current
 * state. bindMilestone fills every view from the Milestone and wires the listeners. Edits change
 * the Milestone in place and only set pendingChange. notifyActivityRefresh passes pending edits to
 * the hosting LifecycleActivity through updateLifecycle, both when the close button is tapped and
 * before another milestone is bound. Reminder edits flow through showReminderDelayDialog,
 * refreshReminderViews and saveReminders, with reminderUpdating keeping text set by code from
 * counting as a user edit.
 */
package com.alnomex.evgenie.lifecycle.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.rey.material.widget.Button;
import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventState;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.contribution.view.ContributionsListMaterialActivity;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.lifecycle.action.ActionFactory;
import com.alnomex.evgenie.lifecycle.action.ActionIcons;
import com.alnomex.evgenie.lifecycle.action.LifecycleAction;
import com.alnomex.evgenie.lifecycle.action.MilestoneHelper;
import com.alnomex.evgenie.lifecycle.action.TaskActionFactory;
import com.alnomex.evgenie.lifecycle.model.Milestone;
import com.alnomex.evgenie.lifecycle.model.Task;
import com.alnomex.evgenie.lifecycle.model.def.MilestoneAction;
import com.alnomex.evgenie.lifecycle.model.def.Transition;
import com.alnomex.evgenie.model.EnumReminderBaseline;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventReminder;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import mirko.android.datetimepicker.date.DatePickerDialog;
import mirko.android.datetimepicker.time.TimePickerDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MilestoneDetailFragment extends Fragment implements ToolTipView.OnToolTipViewClickedListener {
	static final Logger LOG = LoggerFactory.getLogger(MilestoneDetailFragment.class);
	private View rootView;
	private LayoutInflater inflater;
	/**
	 * The milestone now shown. The listeners write deadline and reminder edits straight into it,
	 * and notifyActivityRefresh later hands them on.
	 */
	Milestone milestone;
	/**
	 * Set by any deadline or reminder edit. It is cleared when a milestone is bound or when edits
	 * go to updateLifecycle, so updateLifecycle runs only after something has changed.
	 */
	boolean pendingChange;

	private View containerLayout;
	private View closeImg;
	private TextView titleTv;
	private TextView descriptionTv;
	TextView dateTv, timeTv;
	TextView dateDescriptionTv;
	private SeekBar dateSeekBar;
	private View toShareContributionsLayout;
	private LinearLayout actionsLayout;
	private LinearLayout transitionsLayout;
	private LinearLayout tasksLayout;
	private ToolTipRelativeLayout tooltipLayout;
	/**
	 * The reminder before the milestone (negative trigger) and the one after it (positive
	 * trigger). Either may be null, meaning nothing is set on that side.
	 */
	EvEventReminder previousReminder, nextReminder;
	/**
	 * Tapping either layout opens the delay dialog for the matching reminder. Their containers are
	 * hidden when the milestone has no previous or next milestone.
	 */
	View previousAlarmLayout, postAlarmLayout;
	private TextView postAlarmTv;
	private EditText previousAlarmEdt;
	private EditText postAlarmEdt;
	private View previousAlarmContainer, postAlarmContainer;
	private TextView previousAlarmTv;

	/**
	 * True while refreshReminderViews writes the reminder fields, so the shared TextWatcher does
	 * not treat that text as a user edit.
	 */
	boolean reminderUpdating;
	private TextWatcher reminderTextWatcher;
	/**
	 * Inflates the layout, looks up every view once, then binds the milestone stored under the
	 * EXTRA_MILESTONE key, if there is one. Each stage has its own catch, so a failure while
	 * looking up views is logged and binding is still tried.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.milestone_detail_layout, container, false);

		// Kept in a field because action, task and transition rows are inflated later, outside
		// onCreateView.
		this.inflater = LayoutInflater.from(getActivity());
		try {
			containerLayout = rootView.findViewById(R.id.containerLayout);


			closeImg = rootView.findViewById(R.id.closeImg);
			closeImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pending edits are handed to updateLifecycle first, so they are sent before
					// the detail is closed and the activity refreshed.
					notifyActivityRefresh();
					((LifecycleActivity)getActivity()).showMilestoneDetail(false, null);
					((LifecycleActivity)getActivity()).refresh();
				}
			});

			titleTv = (TextView) containerLayout.findViewById(R.id.titleTv);
			descriptionTv = (TextView) containerLayout.findViewById(R.id.descriptionTv);
			dateTv = (TextView) containerLayout.findViewById(R.id.dateTv);
			timeTv = (TextView) containerLayout.findViewById(R.id.timeTv);
			dateDescriptionTv = (TextView) containerLayout.findViewById(R.id.dateDescriptionTv);
			dateSeekBar = (SeekBar) containerLayout.findViewById(R.id.dateSeekBar);
			toShareContributionsLayout = containerLayout.findViewById(R.id.toShareContributionsLayout);
			actionsLayout = (LinearLayout) containerLayout.findViewById(R.id.actionsLayout);
			previousAlarmContainer = containerLayout.findViewById(R.id.previousAlarmContainer);
			previousAlarmLayout = containerLayout.findViewById(R.id.previousAlarmLayout);
			previousAlarmTv = (TextView) containerLayout.findViewById(R.id.previousAlarmTv);
			previousAlarmEdt = (EditText) containerLayout.findViewById(R.id.previousAlarmEdt);
			postAlarmContainer = containerLayout.findViewById(R.id.postAlarmContainer);
			postAlarmLayout = containerLayout.findViewById(R.id.postAlarmLayout);
			postAlarmTv = (TextView) containerLayout.findViewById(R.id.postAlarmTv);
			postAlarmEdt = (EditText) containerLayout.findViewById(R.id.postAlarmEdt);
			tasksLayout = (LinearLayout) containerLayout.findViewById(R.id.tasksLayout);
			transitionsLayout = (LinearLayout) containerLayout.findViewById(R.id.layoutTransitions);
			tooltipLayout = (ToolTipRelativeLayout) rootView.findViewById(R.id.tooltipFrameLayout);
			tooltipLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Any touch on the tooltip layer clears its tooltips. Returning false leaves
					// the touch unconsumed.
					tooltipLayout.removeAllViews();
					return false;
				}
			});

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		try {
			Milestone milestone = (Milestone) getArguments().getSerializable("com.alnomex.evgenie.EXTRA_MILESTONE");
			if (milestone != null) {
				bindMilestone(milestone);
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}

		return rootView;
	}

	/**
	 * Shows another milestone in a fragment that already exists, through the same binding path
	 * that onCreateView uses.
	 */
	public void setMilestone(Milestone milestone) {
		bindMilestone(milestone);
	}

	/**
	 * Replaces the shown milestone and rebinds every section. A null milestone only flushes
	 * pending edits and clears pendingChange, leaving the views as they were. Each section has its
	 * own try block, so one failing section is logged and the rest still bind.
	 */
	private void bindMilestone(final Milestone milestone) {
		try {
			// Edits to the outgoing milestone must be flushed before the field is replaced; after
			// that they could no longer reach updateLifecycle.
			if (this.milestone != null) notifyActivityRefresh();

			this.milestone = milestone;
			pendingChange = false;

			if (milestone != null) {
				titleTv.setText(milestone.getMilestoneDef().getLabel());
				descriptionTv.setText(milestone.getMilestoneDef().getDescription());

				// A passed milestone shows its reached date (see getMilestoneDate) and gets no
				// click listener, so it cannot be edited here.
				dateTv.setText(getDateText());
				dateTv.setOnClickListener(null);
				if (!MilestoneHelper.isPassed(milestone)) {
					dateTv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Reads the def through the field at click time rather than through
							// the bound parameter.
							if (MilestoneDetailFragment.this.milestone.getMilestoneDef().isDeadlineUpdatable()) {
								try {

									// The dialog starts from the current deadline, and this copy
									// keeps the time of day when only the date is changed.
									final GregorianCalendar deadline = new GregorianCalendar();
									deadline.setTime(MilestoneDetailFragment.this.milestone.getDeadline());

									DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
											new DatePickerDialog.OnDateSetListener() {
												@Override
												public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
													try {
														// Only year, month and day are replaced: a deadline
														// of 18:30 on 3 May picked as 10 June becomes 18:30
														// on 10 June. The new date is stored only if
														// validateDeadline accepts it; otherwise
														// validateDeadline's dialog shows the allowed range
														// and nothing changes.
														GregorianCalendar date = new GregorianCalendar();
														date.setTime(deadline.getTime());
														date.set(Calendar.YEAR, year);
														date.set(Calendar.MONTH, monthOfYear);
														date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
														if (validateDeadline(date)) {
															MilestoneDetailFragment.this.milestone.setDeadline(date.getTime());
															pendingChange = true;
															dateTv.setText(getDateText());
															dateDescriptionTv.setText(getRelativeDeadlineText());
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}, deadline.get(Calendar.YEAR), deadline.get(Calendar.MONTH), deadline.get(Calendar.DAY_OF_MONTH)
									);
									datePickerDialog.show(getActivity().getSupportFragmentManager(), "MilestoneDetailFragment");
								} catch (Exception e) {
									LOG.error(e.getMessage(), e);
								}
							} else {
								// For a deadline that cannot be updated, a toast naming the
								// milestone is all that happens.
								Toast.makeText(getActivity(), getResources().getString(R.string.lifecycle_date_not_updatable, milestone.getMilestoneDef().getLabel()), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
				timeTv.setText(getTimeText());
				timeTv.setOnClickListener(null);
				if (!MilestoneHelper.isPassed(milestone)) {
					timeTv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (MilestoneDetailFragment.this.milestone.getMilestoneDef().isDeadlineUpdatable()) {
								try {
									final GregorianCalendar deadline = new GregorianCalendar();
									deadline.setTime(MilestoneDetailFragment.this.milestone.getDeadline());

									TimePickerDialog.newInstance(
											new TimePickerDialog.OnTimeSetListener() {
												@Override
												public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute) {
													try {
														// Only hour and minute are replaced; the date and
														// seconds stay as they were in the deadline.
														GregorianCalendar date = new GregorianCalendar();
														date.setTime(deadline.getTime());
														date.set(Calendar.HOUR_OF_DAY, hourOfDay);
														date.set(Calendar.MINUTE, minute);
														if (validateDeadline(date)) {
															MilestoneDetailFragment.this.milestone.setDeadline(date.getTime());
															pendingChange = true;
															timeTv.setText(getTimeText());
															dateDescriptionTv.setText(getRelativeDeadlineText());
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}, deadline.get(Calendar.HOUR_OF_DAY), deadline.get(Calendar.MINUTE), DateFormats.is24HourFormat()
									).show(getActivity().getSupportFragmentManager(), "MilestoneDetailFragment");
								} catch (Exception e) {
									LOG.error(e.getMessage(), e);
								}
							} else {
								Toast.makeText(getActivity(), getResources().getString(R.string.lifecycle_date_not_updatable, milestone.getMilestoneDef().getLabel()), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}

				// The relative text and the seek bar appear only when the milestone has not passed
				// and its deadline may be updated.
				if (!MilestoneHelper.isPassed(milestone) && milestone.getMilestoneDef().isDeadlineUpdatable()) {
					dateDescriptionTv.setVisibility(View.VISIBLE);
					dateSeekBar.setVisibility(View.VISIBLE);
					dateDescriptionTv.setText(getRelativeDeadlineText());

					try {
						// range is the span in days from the previous deadline to the upper bound
						// from MilestoneHelper.getDeadline, the same bounds validateDeadline
						// enforces. relPos is where the current deadline sits in that span. With a
						// previous deadline of 1 March and a bound of 11 March, range is 10, and a
						// 4 March deadline gives progress 3. Spans under two days hide the seek
						// bar.
						int range = GeneralUtils.absoluteDaysBetween(MilestoneHelper.getDeadline(milestone), MilestoneHelper.getPreviousDeadline(milestone));
						int relPos = GeneralUtils.absoluteDaysBetween(milestone.getDeadline(), MilestoneHelper.getPreviousDeadline(milestone));

						if (range >= 2) {
							dateSeekBar.setMax(range);
							dateSeekBar.setProgress(relPos);
							dateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
								@Override
								public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
									try {
										// Only user drags count; the setProgress call above also
										// reaches this callback, but with fromUser false.
										if (fromUser) {
											Date constraintDeadline = MilestoneHelper.getPreviousDeadline(milestone);
											GregorianCalendar deadline = new GregorianCalendar();

											// Progress is a day offset from the previous deadline,
											// and the time is set to noon. Progress 4 from 1 March
											// gives 12:00 on 5 March, replacing the deadline's
											// earlier time of day.
											deadline.setTime(constraintDeadline);
											deadline.add(Calendar.DAY_OF_MONTH, progress);

											deadline.set(Calendar.HOUR_OF_DAY, 12);
											deadline.set(Calendar.MINUTE, 0);
											deadline.set(Calendar.SECOND, 0);
											deadline.set(Calendar.MILLISECOND, 0);

											// A drag that stays on the deadline's own day does
											// nothing, so the time is not reset to noon and no
											// change is marked.
											if (!GeneralUtils.isSameDay(deadline.getTime(), milestone.getDeadline())) {
												if (validateDeadline(deadline)) {
													milestone.setDeadline(deadline.getTime());
													pendingChange = true;
													dateTv.setText(getDateText());
													dateDescriptionTv.setText(getRelativeDeadlineText());
												}
											}
										}
									} catch (Exception e) {
										LOG.error(e.getMessage(), e);
									}
								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {
								}

								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {
								}
							});
						} else {
							dateSeekBar.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						LOG.error(e.getMessage(), e);
					}
				} else {
					dateDescriptionTv.setVisibility(View.GONE);
					dateSeekBar.setVisibility(View.GONE);
				}
				toShareContributionsLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// If the def has no state out, the contributions list is opened with -1 as
						// the state id.
						Integer contributionStateId = milestone.getMilestoneDef().getStateOut();
						if (contributionStateId == null) {
							contributionStateId = -1;
						}
						ContributionsListMaterialActivity.startRelativeTo((EvAppCompatActivity) getActivity(), getEvent().getId(), contributionStateId);
					}
				});

				try {
					// The first reminder's trigger sign decides the split. A negative trigger
					// means it falls before the milestone, so it becomes previousReminder and any
					// second one becomes nextReminder; otherwise the roles are swapped. Reminders
					// past the second are not used. Both start empty, so a reused fragment shows no
					// reminder of the milestone it showed before.
					previousReminder = null;
					nextReminder = null;
					if (milestone.getReminders() != null && milestone.getReminders().size() > 0) {
						if (milestone.getReminders().get(0).getTrigger() < 0) {
							previousReminder = milestone.getReminders().get(0);
							if (milestone.getReminders().size() > 1) {
								nextReminder = milestone.getReminders().get(1);
							}
						} else {
							nextReminder = milestone.getReminders().get(0);
							if (milestone.getReminders().size() > 1) {
								previousReminder = milestone.getReminders().get(1);
							}
						}
					} else {
						previousReminder = null;
						nextReminder = null;
					}
					// The fields are filled before the watcher is attached, so this first fill
					// never reaches it.
					refreshReminderViews();
					try {
						TextWatcher textWatcher = new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {

							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {

							}

							@Override
							public void afterTextChanged(Editable s) {
								try {
									// Text set by refreshReminderViews only moves focus back to
									// the root view. User typing marks a change, takes each shown
									// field's text as its reminder's description and rewrites the
									// milestone's reminder list.
									if (reminderUpdating) {
										rootView.requestFocus();
									} else {
										pendingChange = true;
										if (previousReminder != null) {
											previousReminder.setDescription(previousAlarmEdt.getText().toString());
										}
										if (nextReminder != null) {
											nextReminder.setDescription(postAlarmEdt.getText().toString());
										}
										saveReminders();
									}
								} catch (Exception e) {
									LOG.error(e.getMessage(), e);
								}

							}
						};
						if (reminderTextWatcher != null) {
							previousAlarmEdt.removeTextChangedListener(reminderTextWatcher);
							postAlarmEdt.removeTextChangedListener(reminderTextWatcher);
						}
						reminderTextWatcher = textWatcher;
						previousAlarmEdt.addTextChangedListener(textWatcher);
						postAlarmEdt.addTextChangedListener(textWatcher);
						rootView.requestFocus();

					} catch (Exception e) {
						LOG.error(e.getMessage(), e);
					}


					// Each side's container shows only when the milestone has a neighbour on that
					// side. The listener reads the reminder field at click time, so it also sees
					// reminders created later by the delay dialog.
					if (milestone.getPrevious() != null) {
						previousAlarmContainer.setVisibility(View.VISIBLE);
						previousAlarmLayout.setOnClickListener(
								new ReminderLayoutClickListener(
										rootView,
										getResources().getString(R.string.action_id__reminder__relative_to_event_mile_stone)
								) {
									@Override
									protected EvEventReminder getReminder() {
										return previousReminder;
									}

									@Override
									protected boolean isBeforeMilestone() {
										return true;
									}
								}
						);
					} else {
						previousAlarmContainer.setVisibility(View.GONE);
					}

					// This listener keeps the base isBeforeMilestone value of false, so the dialog
					// edits the reminder after the milestone.
					if (milestone.getNext() != null) {
						postAlarmContainer.setVisibility(View.VISIBLE);
						postAlarmLayout.setOnClickListener(
								new ReminderLayoutClickListener(
										rootView,
										getResources().getString(R.string.action_id__reminder__relative_to_event_mile_stone)
								) {
									@Override
									protected EvEventReminder getReminder() {
										return nextReminder;
									}
								}
						);
					} else {
						postAlarmContainer.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
				}

				// Show milestone actions
				try {
					// STATE_TRANSITION actions are skipped here because transitions get their own
					// buttons further down. The action_show_invitees action gets the
					// invitation-status row instead of the generic row. An exception while adding
					// rows hides the whole actions section.
					List<MilestoneAction> actions = milestone.getMilestoneDef().getActions();
					if (actions != null) {
						try {
							actionsLayout.setVisibility(View.VISIBLE);
							actionsLayout.removeAllViews();
							for (int i = 0; i < actions.size(); i++) {
								if (actions.get(i).getType() != MilestoneAction.EnumActionType.STATE_TRANSITION) {
									if (actions.get(i).getId().equals("action_show_invitees")) {
										actionsLayout.addView(
												getShowInviteesActionLayout(actions.get(i))
										);
									} else {
										actionsLayout.addView(
												getActionLayout(actions.get(i))
										);
									}
								}
							}
						} catch (Exception e) {
							actionsLayout.setVisibility(View.GONE);
							LOG.error(e.getMessage());
						}
					} else {
						actionsLayout.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
				}

				try {
					// Done tasks come first, followed by the not-done ones, in a single list of
					// buttons.
					List<Task> doneTasks = milestone.getDoneTasks();
					if (doneTasks != null) {
						doneTasks.addAll(milestone.getNotDoneTasks());
					} else {
						doneTasks = milestone.getNotDoneTasks();
					}

					if (doneTasks != null) {
						tasksLayout.setVisibility(View.VISIBLE);
						tasksLayout.removeAllViews();
						try {
							for (int i = 0; i < doneTasks.size(); i++) {
								View layout = inflater.inflate(R.layout.lifecycle_task_layout, null, false);
								final Task task = doneTasks.get(i);
								final Button taskButton = (Button) layout.findViewById(R.id.taskButton);
								taskButton.setText(task.getTaskDef().getLabel());
								tasksLayout.addView(layout);
								// Every task gets a button. Only tasks with an action are set up,
								// and a click listener is added only when the milestone is not
								// before the current one.
								final LifecycleAction taskAction = TaskActionFactory.create(task.getTaskDef());
								if (taskAction != null) {
									taskAction.setUp(getActivity(), getEvent(), task.getTaskDef(), milestone);
								}
								if (taskAction != null && !MilestoneHelper.isBeforeCurrent(milestone)) {
									taskButton.setOnClickListener(
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													// With a default dialog, the task is marked done
													// only when the dialog reports success. Without one,
													// it is completed at once with progress 100 and the
													// current time.
													if (taskAction.isPossible()) {
														if (taskAction.getDefaultDialog() != null)
															taskAction.showDefaultDialog(new LifecycleAction.OnActionListener() {
																@Override
																public void onActionExecuted(LifecycleAction action, int result, Intent data) {
																	if (action.isSuccess(result)) {
																		action.markAsDone(task);
																	}
																}
															});
														else {
															task.setProgress(100);
															task.setCompletedOn(new Date());
															taskAction.markAsDone(task);
														}
													} else {
														taskAction.showImpossibleDialog();
													}
												}
											}
									);
								}
							}
						} catch (Exception e) {
							tasksLayout.setVisibility(View.GONE);
							LOG.error(e.getMessage());
						}
					} else {
						tasksLayout.setVisibility(View.GONE);
					}

				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
				}
				try {
					// Old buttons are removed first so that rebinding does not duplicate them. A
					// transition is offered only when the event's state equals its stateIn; a null
					// state offers none.
					transitionsLayout.removeAllViews();
					List<Transition> transitions = milestone.getMilestoneDef().getTransitions();
					if (transitions != null) {
						for (final Transition transition : transitions) {
							Integer state = getEvent().getState();
							if (state != null && state.intValue() == transition.getStateIn()) {
								final Button transitionBtn = (Button) inflater.inflate(R.layout.milestone_detail_transition_button, transitionsLayout, false);
								transitionBtn.setText(transition.getActionLabel());
								Integer itemImageResource = ActionIcons.getTransitionIconId(transition);
								// The target state is looked up by its stateOut number as a
								// string. When the config defines it, the button text takes that
								// state's opaque default colour.
								ConfigEventState stateOut = EventConfigHolder.getInstance().getStates().getByValue("" + transition.getStateOut());
								if (stateOut != null)
									transitionBtn.setTextColor(stateOut.getOpaqueDefaultColor());
								if (itemImageResource != null) {
									Drawable drawable = getContext().getResources().getDrawable(itemImageResource);
									// The icon is drawn as a square of the configured size to the
									// left of the label.
									int dimDp = (int) getResources().getDimension(R.dimen.lifecycle_transition_button_drawable_size);
									drawable.setBounds(0, 0, dimDp, dimDp);
									transitionBtn.setCompoundDrawables(drawable, null, null, null);
								}
								transitionBtn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										LifecycleActivity activity = (LifecycleActivity) getActivity();
										activity.doTransition(v, transition, "view.milestone_detail_title");
									}
								});
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT
								);
								lp.leftMargin = (int) getResources().getDimension(R.dimen.milestone_transition_margin);
								transitionsLayout.addView(transitionBtn, lp);
							}
						}
					}
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * The result of getActivity() is cast to LifecycleActivity on every call; the event is not cached in the
	 * fragment.
	 */
	final EvEvent getEvent() {
		return ((LifecycleActivity) getActivity()).getEvent();
	}

	/**
	 * Shows each reminder's offset with a sign and its description: a trigger of -30 shows a minus
	 * sign before the formatted 30. A null reminder shows the add-reminder hint and an emptied,
	 * hidden field. reminderUpdating is cleared in finally, so a failure cannot leave the watcher
	 * muted.
	 */
	final void refreshReminderViews() {
		try {
			reminderUpdating = true;
			if (previousReminder != null) {
				previousAlarmTv.setText("-" + GeneralUtils.formatDurationWithMinutes(Math.abs(previousReminder.getTrigger()), true));
				previousAlarmEdt.setVisibility(View.VISIBLE);
				previousAlarmEdt.setText(previousReminder.getDescription());
			} else {
				previousAlarmTv.setText(R.string.click_to_add_reminder_before_milestone);
				previousAlarmEdt.setText("");
				previousAlarmEdt.setVisibility(View.GONE);
			}

			if (nextReminder != null) {
				postAlarmTv.setText("+" + GeneralUtils.formatDurationWithMinutes(Math.abs(nextReminder.getTrigger()), true));
				postAlarmEdt.setVisibility(View.VISIBLE);
				postAlarmEdt.setText(nextReminder.getDescription());
			} else {
				postAlarmTv.setText(R.string.click_to_add_reminder_after_milestone);
				postAlarmEdt.setText("");
				postAlarmEdt.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		} finally {
			reminderUpdating = false;
		}
	}

	/**
	 * Capitalises only the first character of the formatted long date.
	 */
	final String getDateText() {
		String dateText = DateFormats.formatLongDate(getMilestoneDate(milestone));
		return dateText.substring(0, 1).toUpperCase() + dateText.substring(1);
	}

	final String getTimeText() {
		return DateFormats.formatTime(getMilestoneDate(milestone));
	}

	/**
	 * A reached milestone shows when it was reached; any other shows its deadline.
	 */
	private static Date getMilestoneDate(Milestone milestone) {
		return milestone.getReachedOn() != null ? milestone.getReachedOn() : milestone.getDeadline();
	}

	/**
	 * Empty implementation of the interface's callback; nothing is done when it is called.
	 */
	@Override
	public void onToolTipViewClicked(ToolTipView toolTip) {

	}

	/**
	 * Describes the deadline relative to the def's relative milestone, using whole minutes of
	 * difference. A deadline 90 minutes earlier gives the formatted 90, the before string and that
	 * milestone's label. Equal deadlines give the same-day text. If no relative milestone is
	 * found, an empty string is returned.
	 */
	final String getRelativeDeadlineText() {
		String text = "";
		Milestone relMilestone = milestone.getLifecycle().getMilestone(milestone.getMilestoneDef().getRelativeMilestone());
		if (relMilestone != null) {
			long minutes = (milestone.getDeadline().getTime() - relMilestone.getDeadline().getTime()) / 1000 / 60;
			String diffText = GeneralUtils.formatDurationWithMinutes(Math.abs((int) minutes), true);
			if (minutes < 0) {
				text = diffText + " " + getResources().getString(R.string.lang_before) + " " + relMilestone.getMilestoneDef().getLabel();
			} else if (minutes > 0) {
				text = diffText + " " + getResources().getString(R.string.lang_after) + " " + relMilestone.getMilestoneDef().getLabel();
			} else {
				text = getResources().getString(R.string.same_day_as) + " " + relMilestone.getMilestoneDef().getLabel();
			}
		}
		return text;
	}

	/**
	 * Writes the two reminder fields back in before-then-after order, which matches the order
	 * bindMilestone splits by trigger sign. When both fields are null, the milestone's list is
	 * left as it was, so this method never empties it.
	 */
	public void saveReminders() {
		try {
			if (previousReminder != null || nextReminder != null) {
				List<EvEventReminder> reminders = new ArrayList<EvEventReminder>();
				if (previousReminder != null) {
					reminders.add(previousReminder);
				}
				if (nextReminder != null) {
					reminders.add(nextReminder);
				}
				milestone.setReminders(reminders);
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/** Receives the delay chosen in the reminder delay dialog. */
	private interface ReminderDelayListener {
		void onDelaySelected(int delay);
	}

	/**
	 * Opens a dialog for the delay of the reminder before or after the milestone. It is prefilled
	 * with the current relative reminder's delay, or 15 if there is none. The value is applied on
	 * dismissal: the reminder is created if needed and its trigger is negated for the before side,
	 * so 30 before becomes -30.
	 */
	void showReminderDelayDialog(final boolean beforeMilestone) {
		try {
			// Default delay when there is no relative reminder yet
			int delay = 15;
			if (beforeMilestone) {
				// A reminder with an ABSOLUTE baseline does not supply its trigger as the starting
				// value.
				if (previousReminder != null && !EnumReminderBaseline.ABSOLUTE.equals(previousReminder.getBaseline())) {
					delay = Math.abs(previousReminder.getTrigger());
				}
			} else {
				if (nextReminder != null && !EnumReminderBaseline.ABSOLUTE.equals(nextReminder.getBaseline())) {
					delay = Math.abs(nextReminder.getTrigger());
				}
			}
			final int initialDelay = delay;
			final ReminderDelayListener delayListener = new ReminderDelayListener() {
				@Override
				public void onDelaySelected(int delay) {
					try {
						EvEventReminder reminder = beforeMilestone ? previousReminder : nextReminder;
						if (reminder == null) {
							reminder = EvEventReminder.create(0, null, milestone.getName(), EnumReminderBaseline.MILESTONE);
							// A new reminder gets the lifecycle's vehicle key as its event key and
							// the same relative-to action id that the reminder layout listeners
							// set.
							reminder.setEventKey(milestone.getLifecycle().getVehicleKey());
							reminder.setIsRelativeToActionId(getResources().getString(R.string.action_id__reminder__relative_to_event_mile_stone));
							if (beforeMilestone) {
								previousReminder = reminder;
							} else {
								nextReminder = reminder;
							}
						}
						// The sign records the side, which is how bindMilestone sorts reminders
						// when it binds a milestone again.
						reminder.setTrigger(beforeMilestone ? -delay : delay);
						pendingChange = true;
						refreshReminderViews();
						saveReminders();
					} catch (Exception e) {
						LOG.error(e.getMessage(), e);
					}
				}
			};
			String title = getResources().getString(R.string.select_reminder_delay_title);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(title);
			builder.setView(R.layout.edit_visit_duration_dialog);
			final AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					final EditText durationEdt = (EditText) dialog.findViewById(R.id.durationEdt);
					durationEdt.setVisibility(View.VISIBLE);
					durationEdt.setText(String.valueOf(initialDelay));
					dialog.findViewById(R.id.durationDialogButtonOk).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					// The dismiss listener is set once the dialog is shown, after the field has
					// been found. Every dismissal applies the value; non-numeric text is only
					// logged and the reminders stay as they were.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							try {
								delayListener.onDelaySelected(Integer.parseInt(durationEdt.getText().toString()));
							} catch (NumberFormatException e) {
								LOG.error(e.getMessage(), e);
							}
						}
					});
				}
			});
			dialog.show();
			// The width is set after show, on a copy of the current window attributes, so nothing
			// but the width changes.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(dialog.getWindow().getAttributes());
			params.width = (int) getResources().getDimension(R.dimen.duration_dialog_width);
			dialog.getWindow().setAttributes(params);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Pads single digits with a leading zero: 7 gives 07, while 12 stays 12.
	 */
	static String twoDigits(int value) {
		return value < 10 ? "0" + String.valueOf(value) : String.valueOf(value);
	}

	void showMilestoneNotReachedError() {
		Toast.makeText(getActivity(), R.string.milestone_not_reached_error_msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Base click handler for the reminder rows. The anonymous subclasses choose which reminder
	 * field it reads and which side the delay dialog edits.
	 */
	private class ReminderLayoutClickListener implements View.OnClickListener {
		final String isRelativeToActionId;
		private final View rootView;

		ReminderLayoutClickListener(View rootView, String isRelativeToActionId) {
			this.rootView = rootView;
			this.isRelativeToActionId = isRelativeToActionId;
		}

		@Override
		public void onClick(final View v) {
			// An existing reminder is re-tagged with the relative-to action id before the dialog
			// opens, and focus moves to the root view first.
			EvEventReminder reminder = getReminder();
			if (reminder != null) {
				reminder.setIsRelativeToActionId(isRelativeToActionId);
			}
			rootView.requestFocus();
			showReminderDelayDialog(isBeforeMilestone());
		}

		protected EvEventReminder getReminder() {
			return null;
		}

		protected boolean isBeforeMilestone() {
			return false;
		}
	}

	/**
	 * Hands edits to updateLifecycle at most once per set of changes. The flag is cleared before
	 * the call, so a failed update is logged and not retried.
	 */
	void notifyActivityRefresh() {
		try {
			if (pendingChange) {
				pendingChange = false;


				((LifecycleActivity) getActivity()).updateLifecycle();

			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Accepts a deadline from the previous deadline through the helper's deadline, both ends
	 * included. Anything outside shows a dialog naming that range, and false is returned.
	 */
	private boolean validateDeadline(GregorianCalendar deadline) {
		boolean valid = true;
		if (MilestoneHelper.getPreviousDeadline(milestone).after(deadline.getTime()) ||
				MilestoneHelper.getDeadline(milestone).before(deadline.getTime())) {
			try {
				valid = false;
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setTitle(R.string.wrong_milestone_deadline_title);
				String startDate = DateFormats.formatLongDate(MilestoneHelper.getPreviousDeadline(milestone), true);
				String endDate = DateFormats.formatLongDate(MilestoneHelper.getDeadline(milestone), true);
				builder.setMessage(EvgenieApplication.getAppContext().getResources().getString(
						R.string.wrong_milestone_deadline_message,
						startDate,
						endDate
				));
				builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		}
		return valid;
	}

	/**
	 * Builds the invitation-status row: green when everyone has responded, light red otherwise. In
	 * the red case, the missing-responses text takes priority over the pending text.
	 */
	View getShowInviteesActionLayout(final MilestoneAction action) {
		View layout = inflater.inflate(R.layout.lifecycle_action_show_invitee_layout, null, false);
		TextView actionText = (TextView) layout.findViewById(R.id.text);
		ImageView indicatorImg = (ImageView) layout.findViewById(R.id.indicator);

		if (EventInvitations.allInvitationsAnswered(getEvent())) {
			indicatorImg.setBackgroundResource(R.drawable.circle_green);
			actionText.setText(R.string.all_responded);
			actionText.setTextColor(getResources().getColor(R.color.appThemeGreen));
		} else {
			indicatorImg.setBackgroundResource(R.drawable.circle_light_red);
			actionText.setTextColor(getResources().getColor(R.color.appThemeLightRed));

			if (EventInvitations.allInviteesInvited(getEvent())) {
				actionText.setText(R.string.missing_responses);
			} else {
				actionText.setText(R.string.invitations_pending);
			}
		}
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action runs only when isPossible allows it for the milestone in the field at
				// tap time; otherwise its impossible dialog is shown.
				LifecycleAction lifecycleAction = ActionFactory.create(action);
				if (lifecycleAction == null) {
					return;
				}
				lifecycleAction.setUp(getActivity(), getEvent(), action, milestone);
				if (lifecycleAction.isPossible()) {
					lifecycleAction.execute();
				} else {
					lifecycleAction.showImpossibleDialog();
				}

			}
		});
		return layout;
	}

	/**
	 * Without a dark icon the image is made invisible rather than gone, so it keeps its space and
	 * the row labels stay aligned.
	 */
	View getActionLayout(final MilestoneAction action) {
		View layout = inflater.inflate(R.layout.lifecycle_action_layout, null, false);
		ImageView itemIcon = (ImageView) layout.findViewById(R.id.icon);
		TextView actionText = (TextView) layout.findViewById(R.id.text);
		if (action.getDarkIconResourceId() != null) {
			itemIcon.setVisibility(View.VISIBLE);
			itemIcon.setImageResource(ActionIcons.getDarkIconId(action));
		} else {
			itemIcon.setVisibility(View.INVISIBLE);
		}
		actionText.setText(action.getLabel());
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LifecycleAction lifecycleAction = ActionFactory.create(action);
				if (lifecycleAction == null) {
					return;
				}
				lifecycleAction.setUp(getActivity(), getEvent(), action, milestone);
				if (lifecycleAction.isPossible()) {
					lifecycleAction.execute();
				} else {
					lifecycleAction.showImpossibleDialog();
				}

			}
		});
		return layout;
	}
}
