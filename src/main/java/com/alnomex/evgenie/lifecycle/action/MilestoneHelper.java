package com.alnomex.evgenie.lifecycle.action;

import com.alnomex.evgenie.config.ConfigEventState;
import com.alnomex.evgenie.config.ConfigEventStateList;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.lifecycle.LifecycleLoader;
import com.alnomex.evgenie.lifecycle.model.EventLifecycle;
import com.alnomex.evgenie.lifecycle.model.LifecycleHelper;
import com.alnomex.evgenie.lifecycle.model.Milestone;
import com.alnomex.evgenie.lifecycle.model.def.LifecycleDef;
import com.alnomex.evgenie.lifecycle.model.def.MilestoneDef;
import com.alnomex.evgenie.lifecycle.model.def.Transition;
import com.alnomex.evgenie.licence.ActionLicenceRules;
import com.alnomex.evgenie.licence.model.LicenceFeature;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventReminder;
import com.alnomex.evgenie.model.EvgenieEventData;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Milestone helper.
 * 
 */
public class MilestoneHelper {
	private static final Logger logger = LoggerFactory.getLogger(MilestoneHelper.class);

	/**
	 * Is there a transition of a milestone between these two states?
	 */
	public static boolean hasMilestoneTransition(EvEvent event, int targetState) {
		return hasMilestoneTransition(event.getEventData(), targetState);
	}

	/**
	 * Is there a transition of a milestone between these two states?
	 */
	public static boolean hasMilestoneTransition(EvgenieEventData eventData, int targetState) {
		// Integer values are unboxed for the == comparisons below, so null checks must come first.
		int currentState = eventData.getState();
		LifecycleDef lifecycleDef = LifecycleLoader.load(eventData.getNature());
		if (lifecycleDef != null) {
			for (MilestoneDef milestoneDef : lifecycleDef.getMilestones()) {
				Integer stateIn = milestoneDef.getStateIn();
				Integer stateOut = milestoneDef.getStateOut();
				// milestone level
				if (stateIn != null && stateOut != null && stateIn == currentState && stateOut == targetState) {
					return true;
				}
				// transition level
				List<Transition> transitions = milestoneDef.getTransitions();
				if (transitions != null) {
					for (Transition transition : transitions) {
						Integer stateInT = transition.getStateIn();
						Integer stateOutT = transition.getStateOut();
						if (stateInT != null && stateOutT != null && stateInT == currentState
								&& stateOutT == targetState) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Build a licence items list, given a Lifecycle def name and a current state: one item for each state reachable
	 * from a milestone starting at that state.
	 */
	public static List<LicenceFeature> buildLicenceItems(String nature, Integer state) {
		List<LicenceFeature> res = new ArrayList<LicenceFeature>();
		LifecycleDef lifecycleDef = LifecycleLoader.load(nature);
		ConfigEventStateList allStates = EventConfigHolder.getInstance().getStates();
		if (lifecycleDef != null) {
			for (MilestoneDef milestoneDef : lifecycleDef.getMilestones()) {
				Integer stateIn = milestoneDef.getStateIn();
				Integer stateOut = milestoneDef.getStateOut();
				// milestone level
				if (stateIn != null && stateOut != null && stateIn.equals(state)) {
					ConfigEventState configState = allStates.getByValue(String.valueOf(stateOut));
					if (configState != null) {
						res.add(new LicenceFeature(configState.getLabel(), configState,
								ActionLicenceRules.allowedSinceFreeId));
					}
				}
			}
		}
		return res;
	}

	public static String formatReminderTrigger(EvEventReminder rem) {
		// Returns null for a null reminder rather than an empty string.
		return (rem != null ? GeneralUtils.formatDuration(rem.getTrigger(), true, true).toString() : null);
	}

	/**
	 * Get state number to display: the state of the event if this is the current milestone and that state is one of
	 * its possible states, else the "in" state of the milestone.
	 * 
	 */
	public static Integer getDisplayState(Milestone milestone) {
		try {
			if (MilestoneHelper.isCurrent(milestone)) {

				// then get the real state of the event
				int currentEventState = EventController2.findEvent(milestone.getLifecycle().getEventId()).getState();

				for (Integer possibleState : milestone.getMilestoneDef().getPossibleStates()) {
					// possibleState is unboxed here; a null entry throws and is caught, leading to
					// the in state.
					if (possibleState == currentEventState) {
						return currentEventState;
					}
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return milestone.getMilestoneDef().getStateIn();
	}

	/**
	 * Get deadline of milestone previous to this one, if any.
	 * 
	 */
	public static Date getPreviousDeadline(Milestone milestone) {
		Date d = null;
		try {
			Milestone previous = milestone.getPrevious();
			if (previous != null) {
				d = previous.getDeadline();
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return d;
	}

	/**
	 * Deadline for milestone.
	 * 
	 */
	public static Date getDeadline(Milestone milestone) {
		Date d = null;
		try {
			// A negative delay means this milestone has no own deadline and takes the next
			// milestone's, which may chain further.
			int maxDelaySinceBaseline = milestone.getMilestoneDef().getMaxDelaySinceBaseline();
			if (maxDelaySinceBaseline < 0) {
				Milestone next = milestone.getNext();
				if (next != null) {
					d = next.getDeadline();
				}
			} else {
				// main case
				EvgenieEventData eventData = EventController2.findEvent(milestone.getLifecycle().getEventId())
						.getEventData();
				d = LifecycleHelper.calculateMilestoneDate(eventData, maxDelaySinceBaseline, milestone.getMilestoneDef());
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return d;
	}

	/**
	 * Determine current milestone: the first one whose possible states include the state of the event.
	 * 
	 */
	public static Milestone findCurrentMilestone(EventLifecycle lifecycle) {
		Milestone res = null;
		try {
			EvEvent event = EventController2.findEvent(lifecycle.getEventId());
			if (event != null) {
				Integer currentState = event.getState();
				for (Milestone m : lifecycle.getMilestones()) {
					for (Integer possibleState : m.getMilestoneDef().getPossibleStates()) {
						if (possibleState != null && possibleState.equals(currentState)) {
							return m;
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return res;
	}

	/**
	 * Is milestone already passed?
	 * 
	 */
	public static boolean isPassed(Milestone milestone) {
		return isBeforeCurrent(milestone);
	}

	public static boolean isCurrent(Milestone milestone) {
		Milestone currentMilestone = findCurrentMilestone(milestone.getLifecycle());
		if (currentMilestone != null) {
			// Milestones are compared by name, so names must be unique within a lifecycle.
			return currentMilestone.getName().equals(milestone.getName());
		}
		return false;
	}

	/**
	 * Is milestone before the current one, in the lifecycle of the event?
	 * 
	 */
	public static boolean isBeforeCurrent(Milestone milestone) {
		Milestone currentMilestone = findCurrentMilestone(milestone.getLifecycle());
		if (currentMilestone != null) {
			for (Milestone m : milestone.getLifecycle().getMilestones()) {
				if (m.getName().equals(currentMilestone.getName())) {
					return false;
				} else if (m.getName().equals(milestone.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get the possible allowed transitions for an event (from current milestone).
	 */
	public static List<Transition> getCurrentTransitions(EvEvent event) {
		List<Transition> res = new ArrayList<Transition>();
		if (event.getEventAdminData() != null && event.getEventAdminData().getLifecycle() != null) {
			EventLifecycle lifecycle = event.getEventAdminData().getLifecycle();
			if (lifecycle != null) {

				// retrieve appropriate milestone
				Milestone m = findCurrentMilestone(lifecycle);

				if (m != null) {
					Transition t1 = null;
					Transition t2 = null;
					for (Transition t : m.getMilestoneDef().getTransitions()) {
						// getState is unboxed, so a null event state throws here.
						if (t.getStateIn() == event.getState().intValue()) {
							if (t1 == null) {
								t1 = t;
							} else {
								t2 = t;
								break;
							}
						}
					}
					if (t1 != null) {
						res.add(t1);
					}
					if (t2 != null) {
						res.add(t2);
					}
				}
			}
		}
		return res;
	}
}
