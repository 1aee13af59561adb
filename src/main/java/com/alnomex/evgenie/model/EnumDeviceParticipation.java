package com.alnomex.evgenie.model;

/**
 * Defines the possible user choice about the participation of a device to a
 * visit
 */
public enum EnumDeviceParticipation
{
	/**
	 * An unknown or missing value is read as NO by DeviceParticipation.
	 */
	YES, NO
}
