/*
 * Lists the events a milestone's deadline can be counted from.
 */
package com.alnomex.evgenie.lifecycle.model.def;

public enum EnumEventBaseline {
	/**
	 * Used when a milestone's baseline is missing or unknown.
	 */
	EVENT_CREATION,
	EVENT_START,
	EVENT_END,
	MILESTONE,
	PREVIOUS_MILESTONE,
	NEXT_MILESTONE,
	PERCENT_BETWEEN_MILESTONES,
	FIXED_DATE
}
