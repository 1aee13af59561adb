package com.alnomex.evgenie.model;

/** Models the user contact availability to an {@link EvEvent} initiator
 *
 */
public enum EnumAvailability
{
    /**
     * Contact availability that the initiator offers; the constant names are referenced as
     * written.
     */
    AVAILABLE, AVAILABLE_ONLY_BY_PHONE, AVAILABLE_ONLY_BY_EMAIL, AVAILABLE_ONLY_BY_OTHER, BUSY;
}
