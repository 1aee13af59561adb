package com.alnomex.evgenie.model;

/**
 * Models states reported by the latest synchronization session 
 *
 *
 */
public enum EnumPullState
{
	/**
	 * Result of the latest synchronization for a record.
	 */
	SYNCED, NEW_INCOMING, UPDATED, REMOVED
}
