/*
 * Represents a user's saved place as a document map: latitude, longitude, name, note, tag and a
 * hit count. The create factories set the doc type and creator data and start hit at 1. equals and
 * getStringForHash both use only coordinates, name and note.
 */
package com.alnomex.evgenie.model;

import java.util.Date;
import java.util.Map;

public class EvgenieUserLocation extends CouchbaseDocument implements Cloneable {

	public static final String KEY_TAG = "tag";
	public static final String KEY_HIT = "hit";
	public static final String DOC_TYPE = "UserLocation";

	/**
	 * Only this constructor seeds hit; a map lacking "hit" reads as 0.
	 */
	public EvgenieUserLocation() {
		super();
		setHit(1);
	}

	public EvgenieUserLocation(Map<String, Object> map) {
		super(map);
	}

	public static EvgenieUserLocation create() {
		EvgenieUserLocation location = new EvgenieUserLocation();
		location.setDocType(DOC_TYPE);
		location.setCreatorData();
		return location;
	}

	public static EvgenieUserLocation create(String name, double latitude, double longitude) {
		EvgenieUserLocation location = create();
		location.setName(name);
		location.setLongitude(latitude);
		location.setLatitude(longitude);
		location.setHit(1);
		return location;
	}

	public static EvgenieUserLocation create(String name, String address, Double latitude, Double longitude) {
		EvgenieUserLocation location = create();
		location.setName(name);
		location.setLongitude(latitude);
		location.setLatitude(longitude);
		location.setHit(1);
		location.setNote(address);
		return location;
	}

	public Double getLongitude() {
		return (Double) get("longitude");
	}

	public void setLongitude(Double longitude) {
		put("longitude", longitude);
	}

	public Double getLatitude() {
		return (Double) get("latitude");
	}

	public void setLatitude(Double latitude) {
		put("latitude", latitude);
	}

	public String getName() {
		return (String) get("name");
	}

	public void setName(String name) {
		put("name", name);
	}

	/**
	 * An empty note reads as null, so equals and getStringForHash treat "" and a missing note
	 * alike.
	 */
	public String getNote() {
		String result = (String) get("note");
		if ("".equals(result)) {
			result = null;
		}
		return result;
	}

	public void setNote(String note) {
		put("note", note);
	}

	public String getTag() {
		return (String) get(KEY_TAG);
	}

	public void setTag(String tag) {
		put(KEY_TAG, tag);
	}

	public Date getCreationDate() {
		return getDateValue("creationDate");
	}

	/**
	 * Null is ignored, keeping any earlier date.
	 */
	public void setCreationDate(Date creationDate) {
		if (creationDate != null)
			put("creationDate", creationDate);
	}

	/**
	 * A non-Integer value such as a Long also yields 0.
	 */
	public int getHit() {
		Object hit = get(KEY_HIT);
		int result = 0;
		if (hit == null) {
			result = 0;
		} else if (hit instanceof Integer) {
			result = (int) hit;
		}
		return result;
	}

	public void setHit(int hit) {
		put(KEY_HIT, hit);
	}

	@Override
	public String toString() {
		return getName();
	}


	/**
	 * Tag "Home" with name "Main" gives "Home : Main", and a tag alone gives "Home". With no tag,
	 * a null or empty name gives "".
	 */
	public String buildTaggedName() {
		String result;
		
		if (getTag() != null) {
			result = getTag();
			if (getName() != null) {
				result += " : " + getName();
			}
		} else {
			if (getName() != null && !"".equals(getName())) {
				result = getName();
			} else {
				result = "";
			}
		}
		return result;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Map) {
			EvgenieUserLocation other = new EvgenieUserLocation((Map) obj);
			return (getLongitude() == null ? other.getLongitude() == null
					: getLongitude().equals(other.getLongitude()))
					&& (getLatitude() == null ? other.getLatitude() == null
							: getLatitude().equals(other.getLatitude()))
					&& (getName() == null ? other.getName() == null : getName().equals(other.getName()))
					&& (getNote() == null ? other.getNote() == null : getNote().equals(other.getNote()))
					;
		} else {
			return false;
		}
	}

	@Override
	public Object clone() {
		Object result = null;
		try {
			result = super.clone();
		} catch (Exception e) {
		}
		return result;
	}

	/*
	 * latitude, longitude, name and note used to create a hash - code
	 */
	public String getStringForHash() {
		String text = "{" + "latitude" + " : " + getLatitude();
		text += ",\n" + "longitude" + " : " + getLongitude();
		text += ",\n" + "name" + " : " + getName();
		text += ",\n" + "note" + " : " + getNote();
		text += "}";
		return text;
	}
}
