/*
 * Holds a calendar's name and numeric id in a HashMap; toString shows them as e.g. "Work (3)". The
 * int constructor stores an Integer id, while setNumber stores a String that getId parses.
 */
package com.alnomex.evgenie.model;

import java.io.Serializable;
import java.util.HashMap;

public class AndroidCalendar extends HashMap<String, Object> implements Serializable {

	public AndroidCalendar() {
		super();
	}

	public AndroidCalendar(int cId, String name) {
		put("name", name);
		put("id", cId);
	}

	public String getName() {
		return (String)get("name");
	}

	public void setName(String name) {
		put("name", name);
	}

	public int getId() {
		// Throws if the id is absent; a String stored through setNumber is parsed.
		Object id = get("id");
		return id instanceof String ? Integer.parseInt((String)id) : (Integer)id;
	}

	public void setNumber(String number) {
		put("id", number);
	}

	@Override
	public String toString() {
		return getName()+" ("+getId()+")";
	}
}
