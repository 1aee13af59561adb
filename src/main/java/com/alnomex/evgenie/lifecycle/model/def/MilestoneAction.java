package com.alnomex.evgenie.lifecycle.model.def;

import com.alnomex.evgenie.lifecycle.model.LifecycleHelper;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contextual actions linked to a milestone.
 * <ul>
 * <li>id : Id of the action.</li>
 * <li>label : Label of the action.</li>
 * <li>desc : Description of the action.</li>
 * <li>darkIconResourceId : icon displayed on dark background.</li>
 * <li>lightIconResourceId : icon displayed on light background.</li>
 * <li>type : Type of the action.</li>
 * 
 * </ul>
 */
public class MilestoneAction extends HashMap<String, Object> {

	/**
	 * Used only to log unknown type strings, which then fall back to OTHER.
	 */
	private static final Logger logger = LoggerFactory.getLogger(MilestoneAction.class);
	private MilestoneDef milestoneDef;

	/**
	 * Creates a new empty milestone action.
	 */
	public MilestoneAction() {

	}

	/**
	 * Creates a new milestone action from a map.
	 * 
	 * @param map
	 */
	public MilestoneAction(Map<String, Object> map) {
		super(map);
	}

	/**
	 * Returns the id of the milestone action.
	 * 
	 * @return
	 */
	public String getId() {
		return (String) this.get("id");
	}

	/**
	 * Sets the id of the milestone action.
	 * 
	 * @param id
	 */
	public void setId(String id) {
		this.put("id", id);
	}

	/**
	 * Returns the label of the milestone action.
	 * 
	 * @return
	 */
	public String getLabel() {
		// The stored value is a key passed to LifecycleHelper.getI18nString, not the displayed
		// text.
		return LifecycleHelper.getI18nString((String) this.get("label"));
	}

	/**
	 * Sets the label of the milestone action.
	 * 
	 * @param label
	 */
	public void setLabel(String label) {
		this.put("label", label);
	}

	/**
	 * Returns the description of the action.
	 * 
	 * @return
	 */
	public String getDesc() {
		return LifecycleHelper.getI18nString((String) this.get("desc"));
	}

	/**
	 * Sets the description of the milestone action.
	 * 
	 * @param desc
	 */
	public void setDesc(String desc) {
		this.put("desc", desc);
	}

	/**
	 * Returns the type of the action.
	 * 
	 * @return
	 */
	public EnumActionType getType() {
		EnumActionType result = null;
		try {
			Object o = this.get("type");
			if (o != null) {
				if (o instanceof EnumActionType) {
					result = (EnumActionType) o;
				} else if (o instanceof String) {
					// valueOf throws for unknown names; the catch maps that to OTHER. A valid
					// string is replaced by the enum so later reads skip parsing.
					result = EnumActionType.valueOf((String) o);
					this.setType(result);
				} else {
					// Any other stored type, or a missing type, is treated as OTHER.
					result = EnumActionType.OTHER;
				}
			} else {
				result = EnumActionType.OTHER;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			result = EnumActionType.OTHER;
		}
		return result;
	}

	/**
	 * Sets the type of the action.
	 * 
	 * @param type
	 */
	public void setType(EnumActionType type) {
		this.put("type", type);
	}

	/**
	 * Returns the id of the icon to be displayed on dark background.
	 * 
	 * @return
	 */
	public String getDarkIconResourceId() {
		return (String) this.get("darkIconResourceId");
	}

	/**
	 * Sets the id of the icon to be displayed on dark background.
	 * 
	 * @param darkIconResourceId
	 */
	public void setDarkIconResourceId(String darkIconResourceId) {
		this.put("darkIconResourceId", darkIconResourceId);
	}

	/**
	 * Returns the id of the icon to be displayed on light background.
	 * 
	 * @return
	 */
	public String getLightIconResourceId() {
		return (String) this.get("lightIconResourceId");
	}

	/**
	 * Sets the id of the icon to be displayed on light background.
	 * 
	 * @param lightIconResourceId
	 */
	public void setLightIconResourceId(String lightIconResourceId) {
		this.put("lightIconResourceId", lightIconResourceId);
	}

	/**
	 * Returns the milestone definition linked to this action
	 * 
	 * @return
	 */
	public MilestoneDef getMilestoneDef() {
		return this.milestoneDef;
	}

	/**
	 * Sets the milestone definition linked to this action
	 * 
	 * @param milestoneDef
	 */
	public void setMilestoneDef(MilestoneDef milestoneDef) {
		this.milestoneDef = milestoneDef;
	}

	/**
	 * Enumerated values for different type of action.
	 */
	public enum EnumActionType {
		STATE_TRANSITION, // Change the status.
		OTHER // Other type of action.
	}
}
