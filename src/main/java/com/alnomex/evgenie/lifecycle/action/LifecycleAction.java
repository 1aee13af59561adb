package com.alnomex.evgenie.lifecycle.action;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.lifecycle.model.Milestone;
import com.alnomex.evgenie.lifecycle.model.Task;
import com.alnomex.evgenie.lifecycle.model.def.MilestoneAction;
import com.alnomex.evgenie.lifecycle.model.def.TaskDef;
import com.alnomex.evgenie.model.EvEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic action, from milestone or from task.
 */
public abstract class LifecycleAction {
	private static final Logger logger = LoggerFactory.getLogger(LifecycleAction.class);
	/**
	 * Shared state filled by setUp or bindTransition; execute reads it, so one of them must run
	 * first.
	 */
	protected EvEvent event;
	protected MilestoneAction milestoneAction;
	protected Milestone milestone;
	/**
	 * Set only by the task overload of setUp; the milestone overload leaves it untouched.
	 */
	private TaskDef task; // task can be set instead of milestoneAction.
	protected Activity activity;

	/**
	 * Milestone overload; a non-null milestoneAction is what makes DeleteEventAction ask for
	 * confirmation.
	 */
	public final void setUp(Activity activity, EvEvent evEvent, MilestoneAction milestoneAction, Milestone milestone) {
		this.activity = activity;
		this.event = evEvent;
		this.milestoneAction = milestoneAction;
		this.milestone = milestone;
	}

	public final void setUp(Activity activity, EvEvent evEvent, TaskDef task, Milestone milestone) {
		this.activity = activity;
		this.event = evEvent;
		this.task = task;
		this.milestone = milestone;
	}

	public final Activity getActivity() {
		return this.activity;
	}

	public final EvEvent getEvent() {
		return this.event;
	}

	/**
	 * Runs the action.
	 */
	public abstract boolean execute();

	/**
	 * Receives the outcome of an action run from its default dialog.
	 */
	public interface OnActionListener {
		void onActionExecuted(LifecycleAction action, int result, Intent data);
	}

	/**
	 * Actions run only from the current milestone.
	 */
	public boolean isPossible() {
		return milestone != null && MilestoneHelper.isCurrent(milestone);
	}

	/**
	 * Confirmation dialog naming the task or action; null without an activity.
	 */
	public AlertDialog.Builder getDefaultDialog() {
		if (activity == null) {
			return null;
		}
		String label = task != null ? task.getLabel() : (milestoneAction != null ? milestoneAction.getLabel() : "");
		return new AlertDialog.Builder(activity).setTitle(label).setMessage(R.string.lifecycle_action_confirm);
	}

	/**
	 * Shows the default dialog; a yes runs the action and reports its result to the listener.
	 */
	public void showDefaultDialog(final OnActionListener listener) {
		getDefaultDialog().setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int result = execute() ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
				if (listener != null) {
					listener.onActionExecuted(LifecycleAction.this, result, null);
				}
			}
		}).setNegativeButton(R.string.dialog_no, null).show();
	}

	public boolean isSuccess(int result) {
		return result == Activity.RESULT_OK;
	}

	/**
	 * Marks the task done and saves the lifecycle of the milestone set up with this action.
	 */
	public void markAsDone(Task task) {
		try {
			task.setDone(true);
			EventNativeController.getInstance().replaceLifecycle(milestone.getLifecycle());
		} catch (Exception e) {
			task.setDone(false);
			logger.error(e.getMessage(), e);
		}
	}

	public void showImpossibleDialog() {
		new AlertDialog.Builder(activity).setMessage(R.string.milestone_not_reached_error_msg)
				.setPositiveButton(R.string.dialog_ok, null).show();
	}
}
