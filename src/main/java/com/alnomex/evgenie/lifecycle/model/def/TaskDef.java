package com.alnomex.evgenie.lifecycle.model.def;

import com.alnomex.evgenie.lifecycle.model.LifecycleHelper;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All tasks attached to the milestone.
 */
public class TaskDef extends HashMap<String, Object> {

	private static final Logger logger = LoggerFactory.getLogger(TaskDef.class);
	private MilestoneDef milestoneDef;

	/**
	 * Creates a new empty task definition.
	 */
	public TaskDef() {
		super();
	}

	/**
	 * Creates a new task definition from a map.
	 * 
	 * @param map
	 */
	public TaskDef(Map<String, Object> map) {
		super(map);
	}

	/**
	 * Returns the id of the task.
	 * 
	 * @return
	 */
	public String getId() {
		return (String) this.get("id");
	}

	/**
	 * Sets the id of the task.
	 * 
	 * @param id
	 */
	public void setId(String id) {
		this.put("id", id);
	}

	/**
	 * Returns the label of the task.
	 * 
	 * @return
	 */
	public String getLabel() {
		return LifecycleHelper.getI18nString((String) this.get("label"));
	}

	/**
	 * Sets the label of the task.
	 * 
	 * @param label
	 */
	public void setLabel(String label) {
		this.put("label", label);
	}

	/**
	 * Returns the type of the task.
	 * 
	 * @return
	 */
	public EnumTaskType getType() {
		EnumTaskType result = null;
		try {
			Object o = this.get("type");
			if (o != null) {
				if (o instanceof EnumTaskType) {
					result = (EnumTaskType) o;
				} else if (o instanceof String) {
					// Unknown names are logged and treated as USER_TASK, which is also the
					// default.
					result = EnumTaskType.valueOf((String) o);
					this.setType(result);
				} else {
					result = EnumTaskType.USER_TASK;
				}
			} else {
				result = EnumTaskType.USER_TASK;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			result = EnumTaskType.USER_TASK;
		}
		return result;
	}

	/**
	 * Sets the type of the task.
	 * 
	 * @param type
	 */
	public void setType(EnumTaskType type) {
		this.put("type", type);
	}

	/**
	 * Returns a flag specifying if the task has to be started on state transitions or not.
	 * 
	 * @return
	 */
	public boolean isFireOnStateTransition() {
		Object fireOnStateTransition = this.get("fireOnStateTransition");
		// Only a real Boolean counts; a string such as "true" reads as false.
		return fireOnStateTransition != null && fireOnStateTransition instanceof Boolean ? ((Boolean) fireOnStateTransition).booleanValue() : false;
	}

	/**
	 * Sets the flag specifying if the task has to be started on state transitions or not.
	 * 
	 * @param fireOnStateTransition
	 */
	public void setFireOnStateTransition(boolean fireOnStateTransition) {
		this.put("fireOnStateTransition", fireOnStateTransition);
	}

	/**
	 * Returns the id of the task icon.
	 * 
	 * @return
	 */
	public String getLightIconResourceId() {
		return (String) this.get("lightIconResourceId");
	}

	/**
	 * Sets the id of the task icon.
	 * 
	 * @param lightIconResourceId
	 */
	public void setLightIconResourceId(String lightIconResourceId) {
		this.put("lightIconResourceId", lightIconResourceId);
	}

	/**
	 * Return the milestone linked to this taskdef
	 * 
	 * @return
	 */
	public MilestoneDef getMilestoneDef() {
		return this.milestoneDef;
	}

	/**
	 * Sets the milestone linked to this taskdef
	 * 
	 * @param milestoneDef
	 */
	public void setMilestoneDef(MilestoneDef milestoneDef) {
		this.milestoneDef = milestoneDef;
	}

	/**
	 * Enumerated values for the different type of tasks.
	 */
	public enum EnumTaskType {
		USER_TASK,
		SERVICE_TASK
	}

}
