package com.alnomex.evgenie.calendar_v2;

/**
 * Reload requests a calendar view answers; a view without a selected day or date ignores the
 * requests it has no use for.
 */
public interface CalendarViewCallbacks {

    void reloadEvents();

    default void reloadCurrentDate() {
    }

    default void reloadSelectedDate() {
    }

    default void refreshDaysOnUi() {
    }

    default void onConfigurationChanged() {
    }
}
