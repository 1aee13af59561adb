package com.alnomex.evgenie.model;

/** List of available actions for a database history revision record
 *
 */
public enum EnumHistoryAction
{
	/**
	 * Action stored with a history revision record; renaming one changes its stored name.
	 */
	CREATE, UPDATE, DELETE;


}
