package com.alnomex.evgenie.model;

/**
 * Type of possible event displayed into the pending list on the
 * launcher
 */
public enum EnumNotificationGridType
{
    /**
     * ALL is listed with the single types, so code that goes through values() includes it.
     */
    INVITATIONS, UPDATES, REMINDER, WARNINGS, CONTRIBUTION, TODAY, ALL
}
