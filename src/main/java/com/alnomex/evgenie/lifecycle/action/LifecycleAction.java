package com.alnomex.evgenie.lifecycle.action;

import android.app.Activity;

import com.alnomex.evgenie.lifecycle.model.Milestone;
import com.alnomex.evgenie.lifecycle.model.def.MilestoneAction;
import com.alnomex.evgenie.lifecycle.model.def.TaskDef;
import com.alnomex.evgenie.model.EvEvent;

/**
 * Generic action, from milestone or from task.
 */
public abstract class LifecycleAction {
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
}
