/*
 * Keeps a device's participation choice as entries of a string-keyed map, so a record can be built
 * from raw map data. The participation value may be held as an enum constant or as its name. The
 * getter turns a name into the constant and writes it back, and falls back to NO for missing,
 * unknown or unreadable values. Equality and hashing rest on the UUID and that resolved
 * participation.
 */
package com.alnomex.evgenie.model;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds info about the event participation chosen by a device<br>
 * deviceUuid -> String UUID of the related {@link EvgenieDevice}<br>
 * participation -> {@link EnumDeviceParticipation}<br>
 * 
 * 
 */
@SuppressWarnings({ "serial", "synthetic-access" })
public class DeviceParticipation extends HashMap<String, Object> {
	private static final String KEY_DEVICE_UUID = "deviceUuid";
	private final static Logger logger = LoggerFactory
			.getLogger(DeviceParticipation.class);

	public DeviceParticipation(EnumDeviceParticipation participation) {
		setDeviceParticipation(participation);
	}

	// Copies the given entries as they are; a participation held as a String is converted only on
	// the first getDeviceParticipation call.
	public DeviceParticipation(Map<String, Object> data) {
		super(data);
	}

	/**
	 * Init constructor
	 */
	public DeviceParticipation(String deviceUuid, boolean participation) {
		setDeviceUuid(deviceUuid);
		setDeviceParticipation(participation ? EnumDeviceParticipation.YES
				: EnumDeviceParticipation.NO);
	}

	public void setDeviceUuid(String deviceUuid) {
		put(KEY_DEVICE_UUID, deviceUuid);
	}

	/**
	 * @return related {@link EvgenieDevice} UUID
	 */
	public String getDeviceUuid() {
		return (String) get(KEY_DEVICE_UUID);
	}

	public void setDeviceParticipation(EnumDeviceParticipation participation) {
		put("participation", participation);
	}

	/**
	 * @return device {@link EnumDeviceParticipation} value
	 */
	public EnumDeviceParticipation getDeviceParticipation() {
		EnumDeviceParticipation returnedObject=null;
		try
		{
			Object existingParticipation = get("participation");
			if (existingParticipation != null) {
				if (existingParticipation instanceof EnumDeviceParticipation)
					returnedObject = (EnumDeviceParticipation) existingParticipation;
				else if (existingParticipation instanceof String)
				{
					returnedObject = EnumDeviceParticipation
							.valueOf((String) existingParticipation);
					// Replaces the string, e.g. "YES", with EnumDeviceParticipation.YES so later
					// reads skip the conversion.
					setDeviceParticipation(returnedObject);
				}
				else 
					returnedObject = EnumDeviceParticipation.NO;
			}
			else 
				returnedObject = EnumDeviceParticipation.NO;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(),ex);
			// An unknown name such as "MAYBE" makes valueOf throw; the error is logged and the
			// value is read as NO.
			returnedObject = EnumDeviceParticipation.NO;
		}
		return returnedObject;
	}

	@Override
	public boolean equals(final Object o) {
		boolean returnedObject;
		try {
			returnedObject=false;
			final DeviceParticipation other;
			// Equality uses only the UUID and participation, ignoring any other keys in the map;
			// hashCode follows the same fields.
			if (o instanceof DeviceParticipation) {
				other=(DeviceParticipation)o;
				returnedObject=getDeviceUuid().equals(other.getDeviceUuid())
						&& getDeviceParticipation().equals(
								other.getDeviceParticipation());
				
			} else
				returnedObject= false;
		} catch (Exception ex) {
			logger.error(ex.getMessage(),ex);
			// A null UUID on this side throws above, so comparison falls back to plain map
			// equality.
			returnedObject= super.equals(o);
		}
		return returnedObject;
	}

	@Override
	public int hashCode() {
		String deviceUuid = getDeviceUuid();
		if (deviceUuid == null)
			return super.hashCode();
		// getDeviceParticipation returns NO rather than null, so name() always has a value here.
		return 31 * deviceUuid.hashCode()
				+ getDeviceParticipation().name().hashCode();
	}

}
