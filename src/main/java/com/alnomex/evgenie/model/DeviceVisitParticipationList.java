package com.alnomex.evgenie.model;

import java.util.ArrayList;

/**
 * list holding the user preferences about visit participation for each device
 */

@SuppressWarnings("serial")
public class DeviceVisitParticipationList extends
		ArrayList<DeviceParticipation>
{

	/**
	 * Init constructor
	 */
	public DeviceVisitParticipationList()
	{
		// Holds one entry per device; the element order is the order of insertion.
		super();
	}

}
