package com.alnomex.evgenie.utils;

public final class IsoDuration {

    private int days;
    private int hours;
    private int minutes;
    private int sign;

//     Constructor   /////////////////////////////////////////////////////////////

    /**
     * Builds an IsoDuration instance from an amount of minutes
     *
     * @param minutes the number of minutes
     */
    public IsoDuration(final int minutes) {

        long millis = (long) minutes * 60 * 1000;

        if (millis < 0) {
            sign = -1;
            millis = millis * -1;
        } else {
            sign = 1;
        }

        // milliseconds per day, per hour and per minute
        days = (int) (millis / 86400000L);
        long remainder = millis % 86400000L;

        hours = (int) (remainder / 3600000L);
        remainder = remainder % 3600000L;

        this.minutes = (int) (remainder / 60000L);

    }


//     Getters and Setters   /////////////////////////////////////////////////////


    public final int getDays() {
        return days;
    }


    public final int getHours() {
        return hours;
    }

    public final int getMinutes() {
        return minutes;
    }


//     Inherited Methods   ///////////////////////////////////////////////////////


    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();

        if (sign < 0) {
            sb.append("-");
        }

        sb.append("P");

        if (days > 0) {
            sb.append(days).append('D');
        }

        // we don't care about months or years
        sb.append('T');

        if (hours > 0) {
            sb.append(hours).append('H');
        }

        if (minutes > 0) {
            sb.append(minutes).append('M');
        }

        // we don't care about seconds
        sb.append('0').append('S');

        return sb.toString();
    }
}
