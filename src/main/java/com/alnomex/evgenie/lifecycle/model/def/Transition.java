package com.alnomex.evgenie.lifecycle.model.def;

import com.alnomex.evgenie.lifecycle.model.LifecycleHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a change of state.
 */
public class Transition extends HashMap<String, Object> {

	/**
	 * Creates a new empty transition
	 */
	public Transition() {

	}

	/**
	 * Creates a new transition from a map.
	 * 
	 * @param map
	 */
	public Transition(Map<String, Object> map) {
		super(map);
	}

	/**
	 * Returns the input state of the transition.
	 * 
	 * @return
	 */
	public int getStateIn() {
		Object o = this.get("stateIn");
		// -1 means missing or non-numeric; a Double is truncated toward zero.
		return (o instanceof Integer ? ((Integer) o).intValue() : (o instanceof Double ? ((Double) o).intValue() : -1));
	}

	/**
	 * Sets the input state of the transition.
	 * 
	 * @param stateIn
	 */
	public void setStateIn(int stateIn) {
		this.put("stateIn", stateIn);
	}

	/**
	 * Returns the output state of the transition
	 * 
	 * @return
	 */
	public Integer getStateOut() {
		Object o = this.get("stateOut");
		// Returns null when missing, unlike getStateIn, which returns -1.
		return (o instanceof Integer ? (Integer) o : (o instanceof Double ? ((Double) o).intValue() : null));
	}

	/**
	 * Sets the output state of the transition
	 * 
	 * @param stateOut
	 */
	public void setStateOut(int stateOut) {
		this.put("stateOut", stateOut);
	}

	/**
	 * Returns the label of the milestone label.
	 * 
	 * @return
	 */
	public String getMilestoneLabel() {
		// Stores an i18n key; the translated text is resolved on every read.
		return LifecycleHelper.getI18nString((String) this.get("milestoneLabel"));
	}

	/**
	 * Sets the label of the milestone label.
	 * 
	 * @param milestoneLabel
	 */
	public void setMilestoneLabel(String milestoneLabel) {
		this.put("milestoneLabel", milestoneLabel);
	}

	/**
	 * Returns the label of the action associated with this transition.
	 * 
	 * @return
	 */
	public String getActionLabel() {
		return LifecycleHelper.getI18nString((String) this.get("actionLabel"));
	}

	/**
	 * Sets the label of the action associated with this transition.
	 * 
	 * @param actionLabel
	 */
	public void setActionLabel(String actionLabel) {
		this.put("actionLabel", actionLabel);
	}

	/**
	 * Returns the id of the icon linked to the action.
	 * 
	 * @return
	 */
	public String getIconResourceId() {
		return (String) this.get("iconResourceId");
	}

	/**
	 * Sets the id of the icon linked to the action.
	 * 
	 * @param iconResourceId
	 */
	public void setIconResourceId(String iconResourceId) {
		this.put("iconResourceId", iconResourceId);
	}

}
