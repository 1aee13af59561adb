package com.alnomex.evgenie.model;

import com.alnomex.evgenie.resources.ResourceFacade;

/**
 * Defines the possible response of a user to an event invitation
 * 
 */
public enum EnumInvitationResponse
{
    NO_RESPONSE, MAYBE, NO_BUT_KEEP_ME_POSTED, NO_PARTICIPATION,
    REMOTE, PRESENT;

    /**
     * 
     * @return the i18n text for this {@link EnumInvitationResponse} enum value
     */
    @Override
    public final String toString() {
        // The raw constant name is both the key suffix and the format argument, so a template may
        // show it.
        final String responseName = super.toString();
        return ResourceFacade.getFormattedString("response_" + responseName, new Object[] { responseName });
    }

}
