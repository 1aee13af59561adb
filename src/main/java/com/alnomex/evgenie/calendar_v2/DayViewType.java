package com.alnomex.evgenie.calendar_v2;

/**
 * Display modes of the day view; the saved preference holds the mode minus one, an index into
 * values().
 */
public final class DayViewType {

    public static final int OVERVIEW = 1;
    public static final int DAY = 2;
    public static final int SCALED = 3;
    public static final int WORK = 4;

    private DayViewType() {
    }

    public static int[] values() {
        return new int[]{OVERVIEW, DAY, SCALED, WORK};
    }
}
