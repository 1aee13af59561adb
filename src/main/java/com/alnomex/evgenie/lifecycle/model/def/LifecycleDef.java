package com.alnomex.evgenie.lifecycle.model.def;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lifecycle definition stored as a map, so it can be built straight from parsed data; typed
 * getters convert nested maps lazily.
 */
public class LifecycleDef extends HashMap<String, Object> {

	/**
	 * Cache of milestones by name, filled on demand by getMilestoneDef and not cleared when the
	 * milestones list changes.
	 */
	private Map<String, MilestoneDef> mapMilestones = new HashMap<String, MilestoneDef>();

	/**
	 * Creates a new empty lifecycle object.
	 */
	public LifecycleDef() {
		// Nothing to do here
	}

	/**
	 * Creates a new lifecycle object from a map.
	 * 
	 * @param map
	 */
	public LifecycleDef(Map<String, Object> map) {
		super(map);
		// Links each milestone, action and task to its parent right after loading, so back
		// references are set before use.
		this.buildHierarchy();
	}

	/**
	 * Builds the reference to the several milestones objects.
	 */
	public void buildHierarchy() {
		for (MilestoneDef milestoneDef : this.getMilestones()) {
			milestoneDef.buildHierarchy(this);
		}
	}

	/**
	 * Builds a map of the milestone definitions indexed by their name.
	 */
	private void buildMapMilestone() {
		// Cleared first so names dropped from the list no longer resolve; duplicate names keep the
		// last milestone in list order.
		this.mapMilestones.clear();

		for (MilestoneDef milestoneDef : this.getMilestones()) {
			this.mapMilestones.put(milestoneDef.getName(), milestoneDef);
		}
	}

	/**
	 * Returns the name of the lifecycle.
	 * 
	 * @return
	 */
	public String getName() {
		return (String) this.get("name");
	}

	/**
	 * Sets the name of the lifecycle.
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.put("name", name);
	}

	/**
	 * Returns the lifecycle version.
	 * 
	 * @return
	 */
	public String getVersion() {
		return (String) this.get("version");
	}

	/**
	 * Sets the lifecycle version.
	 * 
	 * @param version
	 */
	public void setVersion(String version) {
		this.put("version", version);
	}

	/**
	 * Returns the list of milestones define in the lifecycle
	 * 
	 * @return
	 */
	public List<MilestoneDef> getMilestones() {
		// Entries that are plain maps are wrapped as MilestoneDef and the new list is stored back,
		// so later calls return the same objects and back references set on them persist.
		Object o = this.get("milestones");
		List<MilestoneDef> result = null;
		if (o == null) {
			result = new ArrayList<MilestoneDef>();
		} else if (o instanceof Collection) {
			Collection coll = (Collection) o;
			result = new ArrayList<MilestoneDef>(coll);
			for (int i = 0; i < result.size(); i++) {
				o = result.get(i);
				if (!(o instanceof MilestoneDef) && o instanceof Map) {
					result.set(i, new MilestoneDef((Map<String, Object>) o));
				}
			}
			this.setMilestones(result);
		} else {
			// A value that is not a collection yields an empty list and is left in the map
			// unchanged.
			result = new ArrayList<MilestoneDef>();
		}
		return result;
	}

	/**
	 * Sets the list of milestones define in the lifecycle
	 * 
	 * @param milestones
	 */
	public void setMilestones(List<MilestoneDef> milestones) {
		this.put("milestones", milestones);
	}

	/**
	 * Returns the milestone definition of a given milestone name.
	 * 
	 * @param milestoneName
	 * @return
	 */
	public MilestoneDef getMilestoneDef(String milestoneName) {
		if (this.mapMilestones == null) {
			this.mapMilestones = new HashMap<String, MilestoneDef>();
		}

		// A miss rebuilds the whole cache once; a name that is still unknown returns null.
		MilestoneDef milestoneDef = this.mapMilestones.get(milestoneName);
		if (milestoneDef == null) {
			this.buildMapMilestone();
		}

		return this.mapMilestones.get(milestoneName);
	}

}
