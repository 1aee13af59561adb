package com.alnomex.evgenie.model;

/** List of values defining a possible EventReminder{@link EvEventReminder} baseline type
 *
 */
public enum EnumReminderBaseline
{
    /**
     * ABSOLUTE and MILESTONE differ from the event-relative baselines.
     */
    EVENT_CREATION, EVENT_START, EVENT_END, MILESTONE, ABSOLUTE;
}
