package com.alnomex.evgenie.calendar_v2;

import com.alnomex.evgenie.controller.WeekDaysManager;
import com.alnomex.evgenie.model.WorkingDay;

import java.util.Calendar;

/**
 * Colours of the day view's grid and of the shading outside working hours, and the shaded bounds
 * of a day.
 */
public final class CalendarColors {

    private CalendarColors() {
    }

    public static int getGridColor() {
        return 0xFFDDDDDD;
    }

    public static int getShadeColor() {
        return 0x1A000000;
    }

    /**
     * Height of the shaded band above the working hours and of the band below them, for the given
     * hour height; a day that is not a working day is shaded whole.
     */
    public static int[] getDayBounds(Calendar day, float hourHeight) {
        WorkingDay workingDay = WeekDaysManager.getWorkingDay(day.get(Calendar.DAY_OF_WEEK));
        if (workingDay == null || !workingDay.isWorkingDay()) {
            return new int[]{(int) (24 * hourHeight), 0};
        }
        int top = (int) ((workingDay.getStartHour() + workingDay.getStartMinute() / 60f) * hourHeight);
        int bottom = (int) ((24 - workingDay.getEndHour() - workingDay.getEndMinute() / 60f) * hourHeight);
        return new int[]{top, bottom};
    }
}
