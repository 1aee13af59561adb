package com.alnomex.evgenie.model;

/**
 * Indicates available synchronization actions <br>
 */
public enum EnumSyncAction
{
	/**
	 * Synchronization operation on a record.
	 */
	ACTION_NEW, ACTION_UPDATE, ACTION_DELETE
}
