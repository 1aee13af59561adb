/*
 * Represents one day's working hours as a map of boxed values under fixed keys. The int
 * constructor fills defaults: 8:00 to 18:00 with a 60-minute lunch at 12:00, and only Saturday and
 * Sunday are non-working. The map constructor takes an existing entry's values without adding
 * defaults.
 */
package com.alnomex.evgenie.model;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class WorkingDay extends HashMap<String, Object> {

    public WorkingDay(int weekDay) {
        setWeekDay(weekDay);
        setStartHour(8);
        setStartMinute(0);
        setEndHour(18);
        setEndMinute(0);
        setLunchHour(12);
        setLunchMinute(0);
        setLunchDuration(60);
        if (weekDay == Calendar.SUNDAY || weekDay == Calendar.SATURDAY) {
            setWorkingDay(false);
        } else {
            setWorkingDay(true);
        }
    }

    /**
     * Copies the given map's entries. No defaults are added, so any key absent from the source
     * stays absent.
     */
    public WorkingDay(Map<? extends String, ?> map) {
        super(map);
    }

    /**
     * Each getter casts and unboxes. A missing key throws NullPointerException, and a value stored
     * as another type, such as Long, throws ClassCastException.
     */
    public int getWeekDay() {
        return (Integer)get("weekDay");
    }

    public void setWeekDay(int weekDay) {
        put("weekDay", weekDay);
    }

    /**
     * Same casting rule as the int getters: the value must be a Boolean, and a missing key throws
     * when unboxed.
     */
    public boolean isWorkingDay() {
        return (Boolean)get("workingDay");
    }

    public void setWorkingDay(boolean workingDay) {
        put("workingDay", workingDay);
    }

    public int getStartHour() {
        return (Integer)get("startHour");
    }

    public void setStartHour(int startHour) {
        put("startHour", startHour);
    }

    public int getStartMinute() {
        return (Integer)get("startMinute");
    }

    public void setStartMinute(int startMinute) {
        put("startMinute", startMinute);
    }

    public int getEndHour() {
        return (Integer)get("endHour");
    }

    public void setEndHour(int endHour) {
        put("endHour", endHour);
    }

    public int getEndMinute() {
        return (Integer)get("endMinute");
    }

    public void setEndMinute(int endMinute) {
        put("endMinute", endMinute);
    }

    public int getLunchHour() {
        return (Integer)get("lunchHour");
    }

    public void setLunchHour(int lunchHour) {
        put("lunchHour", lunchHour);
    }

    public int getLunchMinute() {
        return (Integer)get("lunchMinute");
    }

    public void setLunchMinute(int lunchMinute) {
        put("lunchMinute", lunchMinute);
    }

    public int getLunchDuration() {
        return (Integer)get("lunchDuration");
    }

    public void setLunchDuration(int lunchDuration) {
        put("lunchDuration", lunchDuration);
    }

}
