package com.alnomex.evgenie.lifecycle.model.def;

import com.alnomex.evgenie.lifecycle.model.LifecycleHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every milestone define in the workflow
 * 
 */
public class MilestoneDef extends HashMap<String, Object> {

	private static final Logger logger = LoggerFactory.getLogger(MilestoneDef.class);
	private LifecycleDef lifecycleDef;

	/**
	 * Creates a new empty milestone definition.
	 */
	public MilestoneDef() {

	}

	/**
	 * Creates a new milestone definition from a map.
	 * 
	 * @param map
	 */
	public MilestoneDef(Map<String, Object> map) {
		super(map);
	}

	/**
	 * Returns the name of the milestone.
	 * 
	 * @return
	 */
	public String getName() {
		return (String) this.get("name");
	}

	/**
	 * Sets the name of the milestone.
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.put("name", name);
	}

	/**
	 * Return the displayed name of the milestone
	 * 
	 * @return
	 */
	public String getLabel() {
		return LifecycleHelper.getI18nString((String) this.get("label"));
	}

	/**
	 * Sets the displayed name of the milestone
	 * 
	 * @param label
	 */
	public void setLabel(String label) {
		this.put("label", label);
	}

	/**
	 * Returns the description of the milestone.
	 * 
	 * @return
	 */
	public String getDescription() {
		return LifecycleHelper.getI18nString((String) this.get("description"));
	}

	/**
	 * Sets the description of the milestone
	 * 
	 * @param description
	 */
	public void setDescription(String description) {
		this.put("description", description);
	}

	/**
	 * Returns the input state of the milestone.
	 * 
	 * @return
	 */
	public Integer getStateIn() {
		Object o = this.get("stateIn");
		// Numbers parsed from JSON-like data may arrive as Double; they are truncated to int, for
		// example 3.0 gives 3. Any other type gives null.
		return (o instanceof Integer ? (Integer) o : (o instanceof Double ? ((Double) o).intValue() : null));
	}

	/**
	 * Sets the input state of the milestone.
	 * 
	 * @param stateIn
	 */
	public void setStateIn(Integer stateIn) {
		this.put("stateIn", stateIn);
	}

	/**
	 * Return the state out.
	 * 
	 * @return
	 */
	public Integer getStateOut() {
		Object o = this.get("stateOut");
		return (o instanceof Integer ? (Integer) o : (o instanceof Double ? ((Double) o).intValue() : null));
	}

	/**
	 * Sets the state out.
	 * 
	 * @param stateOut
	 */
	public void setStateOut(Integer stateOut) {
		this.put("stateOut", stateOut);
	}

	/**
	 * Return the list of action button linked this milestone.
	 * 
	 * @return
	 */
	public List<MilestoneAction> getActions() {
		Object o = this.get("actions");
		List<MilestoneAction> result = null;
		if (o == null) {
			result = new ArrayList<MilestoneAction>();
		} else if (o instanceof Collection) {
			Collection coll = (Collection) o;
			// Same lazy conversion as LifecycleDef.getMilestones: map entries become
			// MilestoneAction and the list is stored back so identity is kept.
			result = new ArrayList<MilestoneAction>(coll);
			for (int i = 0; i < result.size(); i++) {
				o = result.get(i);
				if (!(o instanceof MilestoneAction) && o instanceof Map) {
					result.set(i, new MilestoneAction((Map<String, Object>) o));
				}
			}
			this.setActions(result);
		} else {
			result = new ArrayList<MilestoneAction>();
		}
		return result;
	}

	/**
	 * Sets the list of action button linked this milestone.
	 * 
	 * @param actions
	 */
	public void setActions(List<MilestoneAction> actions) {
		this.put("actions", actions);
	}

	/**
	 * Return the list of conditionnal state transitions available in this milestone.
	 * 
	 * @return
	 */
	public List<Transition> getTransitions() {
		Object o = this.get("transitions");
		List<Transition> result = null;
		if (o == null) {
			result = new ArrayList<Transition>();
		} else if (o instanceof Collection) {
			Collection coll = (Collection) o;
			result = new ArrayList<Transition>(coll);
			for (int i = 0; i < result.size(); i++) {
				o = result.get(i);
				if (!(o instanceof Transition) && o instanceof Map) {
					result.set(i, new Transition((Map<String, Object>) o));
				}
			}
			this.setTransitions(result);
		} else {
			result = new ArrayList<Transition>();
		}
		return result;
	}

	/**
	 * Sets the list of conditionnal state transitions available in this milestone.
	 * 
	 * @param transitions
	 */
	public void setTransitions(List<Transition> transitions) {
		this.put("transitions", transitions);
	}

	/**
	 * Return the list of tasks created on this milestone.
	 * 
	 * @return
	 */
	public List<TaskDef> getNextTasks() {
		Object o = this.get("nextTasks");
		List<TaskDef> result = null;
		if (o == null) {
			result = new ArrayList<TaskDef>();
		} else if (o instanceof Collection) {
			Collection coll = (Collection) o;
			result = new ArrayList<TaskDef>(coll);
			for (int i = 0; i < result.size(); i++) {
				o = result.get(i);
				if (!(o instanceof TaskDef) && o instanceof Map) {
					result.set(i, new TaskDef((Map<String, Object>) o));
				}
			}
			this.setNextTasks(result);
		} else {
			result = new ArrayList<TaskDef>();
		}
		return result;
	}

	/**
	 * Sets the list of tasks created on this milestone
	 * 
	 * @param nextTasks
	 */
	public void setNextTasks(List<TaskDef> nextTasks) {
		this.put("nextTasks", nextTasks);
	}

	/**
	 * Return the default deadline linked to this milestone.
	 * 
	 * @return
	 */
	public int getDefaultDeadlineSinceBaseline() {
		Object o = this.get("defaultDeadlineSinceBaseline");
		// Missing or non-numeric values give 0; a Double such as 2.7 is truncated to 2.
		return (o instanceof Integer ? ((Integer) o).intValue() : (o instanceof Double ? ((Double) o).intValue() : 0));
	}

	/**
	 * Sets the default deadline linked to this milestone.
	 * 
	 * @param defaultDeadline
	 */
	public void setDefaultDeadlineSinceBaseline(int defaultDeadline) {
		this.put("defaultDeadlineSinceBaseline", defaultDeadline);
	}

	/**
	 * Returns the baseline used to compute the deadline.
	 * 
	 * @return
	 */
	public EnumEventBaseline getBaseline() {
		EnumEventBaseline result = null;
		try {
			Object o = this.get("baseline");
			if (o != null) {
				if (o instanceof EnumEventBaseline) {
					result = (EnumEventBaseline) o;
				} else if (o instanceof String) {
					// Unknown names throw, are logged and fall back to EVENT_CREATION, which is
					// also the default when unset.
					result = EnumEventBaseline.valueOf((String) o);
					this.setBaseline(result);
				} else {
					result = EnumEventBaseline.EVENT_CREATION;
				}
			} else {
				result = EnumEventBaseline.EVENT_CREATION;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			result = EnumEventBaseline.EVENT_CREATION;
		}
		return result;
	}

	/**
	 * Sets the baseline used to compute the deadline
	 * 
	 * @param baseline
	 */
	public void setBaseline(EnumEventBaseline baseline) {
		this.put("baseline", baseline);
	}

	/**
	 * Return the base milestone linked to this milestone.
	 * 
	 * @return
	 */
	public String getBaseMilestone() {
		return (String) this.get("baseMilestone");
	}

	/**
	 * Sets the base milestone linked to this milestone.
	 * 
	 * @param baseMilestone
	 */
	public void setBaseMilestone(String baseMilestone) {
		this.put("baseMilestone", baseMilestone);
	}

	/**
	 * Return the relative milestone linked to this milestone, or the base milestone if none is set.
	 * 
	 * @return
	 */
	public String getRelativeMilestone() {
		Object o = this.get("relativeMilestone");

		// relativeMilestone falls back to baseMilestone only when the key is absent.
		return o == null ? getBaseMilestone() : (String) o;
	}

	/**
	 * Sets the relative milestone linked to this milestone.
	 * 
	 * @param relativeMilestone
	 */
	public void setRelativeMilestone(String relativeMilestone) {
		this.put("relativeMilestone", relativeMilestone);
	}

	/**
	 * Returns the second base milestone linked to this milestone.
	 * 
	 * @return
	 */
	public String getSecondBaseMilestone() {
		return (String) this.get("secondBaseMilestone");
	}

	/**
	 * Sets the second base milestone linked to this milestone.
	 * 
	 * @param secondBaseMilestone
	 */
	public void setSecondBaseMilestone(String secondBaseMilestone) {
		this.put("secondBaseMilestone", secondBaseMilestone);
	}

	/**
	 * Returns the maximum delay between this milestone and related milestone.
	 * 
	 * @return
	 */
	public int getMaxDelaySinceRelativeMilestone() {
		Object o = this.get("maxDelaySinceRelativeMilestone");
		// Missing or non-numeric values give 0.
		return (o == null ? 0 : (o instanceof Integer ? ((Integer) o).intValue() : (o instanceof Double ? ((Double) o).intValue() : 0)));
	}

	/**
	 * Sets the minimum delay between this milestone and related milestone.
	 * 
	 * @param delay
	 */
	public void setMinDelaySinceRelativeMilestone(int delay) {
		// Stores the key minDelaySinceRelativeMilestone, which getMaxDelaySinceRelativeMilestone
		// does not read.
		this.put("minDelaySinceRelativeMilestone", delay);
	}

	/**
	 * Returns the maximum delay between this milestone and baseline.
	 * 
	 * @return
	 */
	public int getMaxDelaySinceBaseline() {
		Object o = this.get("maxDelaySinceBaseline");
		// -1 is returned when the value is missing or not numeric, unlike the 0 default of the
		// other delays.
		return (o == null ? -1 : (o instanceof Integer ? ((Integer) o).intValue() : (o instanceof Double ? ((Double) o).intValue() : -1)));
	}

	/**
	 * Sets the maximum delay between this milestone and baseline.
	 * 
	 * @param delay
	 */
	public void setMaxDelaySinceBaseline(int delay) {
		this.put("maxDelaySinceBaseline", delay);
	}

	/**
	 * Returns the flag indicating that the deadline is updatable.
	 * 
	 * @return
	 */
	public boolean isDeadlineUpdatable() {
		// Throws ClassCastException if the stored value is not a Boolean; null reads as false.
		Boolean updatable = (Boolean) this.get("deadlineUpdatable");
		return updatable == null ? false : updatable.booleanValue();
	}

	/**
	 * Sets the flag indicating that the deadline is updatable.
	 * 
	 * @param updatable
	 */
	public void setDeadlineUpdatable(boolean updatable) {
		this.put("deadlineUpdatable", updatable);
	}

	/**
	 * Returns the type of the milestone
	 * 
	 * @return
	 */
	public EnumMilestoneType getType() {
		EnumMilestoneType result = null;
		try {
			Object o = this.get("type");
			if (o != null) {
				if (o instanceof EnumMilestoneType) {
					result = (EnumMilestoneType) o;
				} else if (o instanceof String) {
					// Unknown names fall back to CUSTOM, which is also the default when the type
					// is unset.
					result = EnumMilestoneType.valueOf((String) o);
					this.setType(result);
				} else {
					result = EnumMilestoneType.CUSTOM;
				}
			} else {
				result = EnumMilestoneType.CUSTOM;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			result = EnumMilestoneType.CUSTOM;
		}
		return result;
	}

	/**
	 * Sets the type of the milestone
	 * 
	 * @param type
	 */
	public void setType(EnumMilestoneType type) {
		this.put("type", type);
	}

	/**
	 * Returns the id of the milestone icon.
	 * 
	 * @return
	 */
	public String getIconResourceId() {
		return (String) this.get("iconResourceId");
	}

	/**
	 * Sets the id of the milestone icon.
	 * 
	 * @param iconResourceId
	 */
	public void setIconResourceId(String iconResourceId) {
		this.put("iconResourceId", iconResourceId);
	}

	/**
	 * Return the lifecycle def containing this milestone
	 * 
	 * @return
	 */
	public LifecycleDef getLifecycleDef() {
		return this.lifecycleDef;
	}

	/**
	 * Sets the lifecycle def containing this milestone
	 * 
	 * @param lifecycleDef
	 */
	public void setLifecycleDef(LifecycleDef lifecycleDef) {
		this.lifecycleDef = lifecycleDef;
	}

	/**
	 * Links this milestone to the given lifecycle, and its actions and tasks to this milestone.
	 * 
	 * @param lifecycleDef
	 */
	public void buildHierarchy(LifecycleDef lifecycleDef) {
		// getActions and getNextTasks convert map entries in place, so the back references set
		// here stick to the stored objects.
		this.setLifecycleDef(lifecycleDef);
		for (MilestoneAction milestoneAction : this.getActions()) {
			milestoneAction.setMilestoneDef(this);
		}

		for (TaskDef taskDef : this.getNextTasks()) {
			taskDef.setMilestoneDef(this);
		}
	}

	/**
	 * Returns the milestone previous to this one.
	 * 
	 * @return
	 */
	public MilestoneDef getPrevious() {
		MilestoneDef previous = null;

		// Requires buildHierarchy to have run first, otherwise lifecycleDef is null. Returns null
		// for the first milestone, and the last milestone when the name is not found.
		for (MilestoneDef milestone : this.lifecycleDef.getMilestones()) {
			if (milestone.getName().equals(this.getName())) {
				break;
			}

			previous = milestone;
		}

		return previous;
	}

	/**
	 * Returns the milestone following this one.
	 * 
	 * @return
	 */
	public MilestoneDef getNext() {
		for (int i = 0; i < this.lifecycleDef.getMilestones().size(); i++) {
			// The last milestone has no successor.
			if (this.lifecycleDef.getMilestones().get(i).getName().equals(this.getName())
					&& i < this.lifecycleDef.getMilestones().size() - 1) {
				return this.lifecycleDef.getMilestones().get(i + 1);
			}
		}

		return null;
	}

	/**
	 * Returns the task of this milestone with the given id, or null if none matches.
	 * 
	 * @param taskId
	 * @return
	 */
	public TaskDef getTask(String taskId) {
		for (TaskDef t : this.getNextTasks()) {
			// Throws NullPointerException if a task has no id.
			if (t.getId().equals(taskId)) {
				return t;
			}
		}

		return null;
	}

	/**
	 * Returns the list of states linked to the transitions defined in this milestones.
	 * 
	 * @return
	 */
	public List<Integer> getPossibleStates() {
		List<Integer> result = new ArrayList<Integer>();

		// The milestone's own stateIn is always added first, even when it is null.
		result.add(this.getStateIn());

		List<Transition> transitions = this.getTransitions();
		if (transitions != null) {
			for (Transition transition : transitions) {
				int stateIn = (int) transition.getStateIn();

				// Transitions with no valid stateIn (read as -1) or with 0 are skipped, as is the
				// state equal to this milestone's stateOut. Duplicates are not removed.
				if (stateIn > 0 && (this.getStateOut() == null || this.getStateOut() != stateIn)) {
					result.add(stateIn);
				}
			}
		}

		return result;
	}

	/**
	 * Enumerated values for the different type of milestones
	 */
	public enum EnumMilestoneType {
		EVENT_CREATION, // Creation of the event.
		EVENT_START, // Start of the event.
		CUSTOM, // Custom state.
		EVENT_END, // End of the event.
		RETENTION, // Retention status.
		EVENT_DELETION, // Deletion status.
	}
}
