/*
 * Holds stored devices as a serializable list of EvgenieDevice entries; the copy constructor fills
 * a new list from any collection of devices.
 */
package com.alnomex.evgenie.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * List of stored devices<br>
 *
 */
@SuppressWarnings({ "serial" })
public class DeviceList extends ArrayList<EvgenieDevice> implements Serializable
{

	/**
	 * Init constructor
	 */
	public DeviceList()
	{
		super();
	}
	

	/**
	 * Copy constructor
	 */
	public DeviceList(final Collection<? extends EvgenieDevice> listToCopy)
	{
		super(listToCopy);
	}



}
