/*
 * Holds a weekly schedule document with one WorkingDay entry per weekday, keyed monday through
 * sunday. create fills all seven with WorkingDay defaults. Each getter also creates and stores a
 * default for its day when the key is absent, so reading a partial document fills it in. Entries
 * that arrive as plain maps are wrapped on every read by checkType.
 */
package com.alnomex.evgenie.model;

import java.util.Calendar;
import java.util.Map;

public class WeekDays extends CouchbaseDocument {

    public static final String DOC_TYPE = "WeekDays";

    /**
     * Private, so a new schedule can only come from create, which always sets the doc type and
     * creator data.
     */
    private WeekDays() {
    }

    public WeekDays(Map<String, Object> map) {
        super(map);
    }

    public static WeekDays create() {
        WeekDays weekDays = new WeekDays();
        weekDays.setDocType(DOC_TYPE);
        weekDays.setCreatorData();
        weekDays.setMonday(new WorkingDay(Calendar.MONDAY));
        weekDays.setTuesday(new WorkingDay(Calendar.TUESDAY));
        weekDays.setWednesday(new WorkingDay(Calendar.WEDNESDAY));
        weekDays.setThursday(new WorkingDay(Calendar.THURSDAY));
        weekDays.setFriday(new WorkingDay(Calendar.FRIDAY));
        weekDays.setSaturday(new WorkingDay(Calendar.SATURDAY));
        weekDays.setSunday(new WorkingDay(Calendar.SUNDAY));
        return weekDays;
    }

    /**
     * When the key is missing, a default Monday is built, stored and returned, so later reads see
     * that same instance. A present entry goes through checkType instead.
     */
    public WorkingDay getMonday() {
        Object object = get("monday");
        if (object == null) {
            WorkingDay monday = new WorkingDay(Calendar.MONDAY);
            setMonday(monday);
            return monday;
        }
        return checkType(object);
    }

    /**
     * A WorkingDay is returned as is, and any type other than WorkingDay or Map gives null. A
     * plain Map is copied into a new WorkingDay that is not put back. Changes to that copy
     * therefore reach the document only through the matching setter.
     */
    private WorkingDay checkType(Object object) {
        if (object instanceof WorkingDay) {
            return (WorkingDay)object;
        } else if (object instanceof Map) {
            return new WorkingDay((Map)object);
        } else {
            return null;
        }
    }

    public void setMonday(WorkingDay monday) {
        put("monday", monday);
    }

    public WorkingDay getTuesday() {
        Object object = get("tuesday");
        if (object == null) {
            WorkingDay tuesday = new WorkingDay(Calendar.TUESDAY);
            setTuesday(tuesday);
            return tuesday;
        }
        return checkType(object);
    }

    public void setTuesday(WorkingDay tuesday) {
        put("tuesday", tuesday);
    }

    public WorkingDay getWednesday() {
        Object object = get("wednesday");
        if (object == null) {
            WorkingDay wednesday = new WorkingDay(Calendar.WEDNESDAY);
            setWednesday(wednesday);
            return wednesday;
        }
        return checkType(object);
    }

    public void setWednesday(WorkingDay wednesday) {
        put("wednesday", wednesday);
    }

    public WorkingDay getThursday() {
        Object object = get("thursday");
        if (object == null) {
            WorkingDay thursday = new WorkingDay(Calendar.THURSDAY);
            setThursday(thursday);
            return thursday;
        }
        return checkType(object);
    }

    public void setThursday(WorkingDay thursday) {
        put("thursday", thursday);
    }

    public WorkingDay getFriday() {
        Object object = get("friday");
        if (object == null) {
            WorkingDay friday = new WorkingDay(Calendar.FRIDAY);
            setFriday(friday);
            return friday;
        }
        return checkType(object);
    }

    public void setFriday(WorkingDay friday) {
        put("friday", friday);
    }

    public WorkingDay getSaturday() {
        Object object = get("saturday");
        if (object == null) {
            WorkingDay saturday = new WorkingDay(Calendar.SATURDAY);
            setSaturday(saturday);
            return saturday;
        }
        return checkType(object);
    }

    public void setSaturday(WorkingDay saturday) {
        put("saturday", saturday);
    }

    /**
     * As with the other days, a missing Sunday is filled with a default, which the WorkingDay
     * constructor marks as non-working.
     */
    public WorkingDay getSunday() {
        Object object = get("sunday");
        if (object == null) {
            WorkingDay sunday = new WorkingDay(Calendar.SUNDAY);
            setSunday(sunday);
            return sunday;
        }
        return checkType(object);
    }

    public void setSunday(WorkingDay sunday) {
        put("sunday", sunday);
    }
}
