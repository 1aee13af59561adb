package com.alnomex.evgenie.calendar_v2;

import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.controller.WeekDaysManager;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.WorkingDay;

import java.util.Calendar;
import java.util.Date;

/**
 * Colours the calendar views give to days and events.
 */
public final class MilestoneSelectionListener {

    private static final int DEFAULT_EVENT_COLOR = 0xFF1E88E5;

    private MilestoneSelectionListener() {
    }

    /**
     * White for a working day, light grey for a day off.
     */
    public static int getDayBackgroundColor(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        try {
            WorkingDay workingDay = WeekDaysManager.getWorkingDay(calendar.get(Calendar.DAY_OF_WEEK));
            if (workingDay != null && !workingDay.isWorkingDay()) {
                return 0xFFEEEEEE;
            }
        } catch (Exception e) {
            // without working days every day is drawn as a working day
        }
        return 0xFFFFFFFF;
    }

    /**
     * The colour of the event's state, as configured; blue when the state is unknown.
     */
    public static int getEventColor(EvEvent event) {
        try {
            ConfigItem state = EventConfigHolder.getInstance().getStates().getByValue(String.valueOf(event.getState()));
            if (state != null) {
                return state.getOpaqueColor();
            }
        } catch (Exception e) {
            // falls back to the default colour
        }
        return DEFAULT_EVENT_COLOR;
    }
}
