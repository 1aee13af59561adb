package com.alnomex.evgenie.model;

/**
 * Models possible user applied participation mode to an event<br>
 */
public enum EnumParticipationType
{
    /**
     * The creator is added as MANDATORY by EvEventFactory.
     */
    OPTIONAL, MANDATORY, FYI
}
