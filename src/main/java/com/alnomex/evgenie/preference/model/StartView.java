/*
 * Names the start views; StartViewPrefs stores and parses them by their constant names.
 */
package com.alnomex.evgenie.preference.model;

public enum StartView {
    NEWS,
    LIST,
    CALENDAR,
    MAP,
    viewType,
    oldFirstVisibleView,
    CONTRIBUTION
}
