package com.alnomex.evgenie.calendar_v2;

import java.util.Date;

/**
 * What the calendar fragments ask of the activity that hosts them: the tile selected for a paste,
 * and the switch between the day, weeks and month views.
 */
public interface CalendarActivityCallbacks {

    EventTile2 getSelectedTile();

    void setSelectedTile(EventTile2 selectedTile);

    void clearSelectedTile();

    boolean hasSelectedTile();

    void showWeeks(Date date, boolean zoomOut);

    void showDay(Date date, Integer zoomLevel);

    void showMonth(Integer zoomLevel);

    void setDate(Date newDatetime);
}
