/*
 * Maps participation-type and invitation-response enum values to localized display strings from
 * the application's resources. A value without a case gets an empty string. Both methods read
 * resources through EvgenieApplication.getAppContext() on every call, so the application context
 * must be set first.
 */
package com.alnomex.evgenie.utils;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EnumParticipationType;

public final class ParticipationTypeFormatter {

//     Public Methods   //////////////////////////////////////////////////////////

    /**
     * returns a string representation of the adequate participation type.
     *
     * @param type any participation type
     * @return a readable string representation of the adequate participation type
     */
    public static String getParticipationText(EnumParticipationType type) {
        String res;

        // A null type makes the switch throw NullPointerException before any case runs.
        switch (type) {

            case OPTIONAL:
                res = EvgenieApplication.getAppContext().getResources().getString(R.string.participant_status_optional);
                break;

            case MANDATORY:
                res = EvgenieApplication.getAppContext().getResources().getString(R.string.participant_status_mandatory);
                break;

            case FYI:
                res = EvgenieApplication.getAppContext().getResources().getString(R.string.participant_status_fyi);
                break;

            // Any EnumParticipationType value other than the three above yields an empty string
            // instead of an exception.
            default:
                res = "";
                break;
        }
        return res;
    }

    public static String getResponseText(EnumInvitationResponse response) {
        String res;

        // The same null rule applies here: a null response throws from the switch.
        switch (response) {

            // Six responses are mapped. For example, MAYBE resolves
            // R.string.participant_status_maybe in the current locale's resources.
            case NO_RESPONSE:
                res = EvgenieApplication.getAppContext().getResources().getString(R.string.participant_status_missing_response);
                break;

            case MAYBE:
                res = EvgenieApplication.getAppContext().getResources().getString(R.string.participant_status_maybe);
                break;
            case NO_BUT_KEEP_ME_POSTED:
                res = EvgenieApplication.getAppContext().getResources().getString(R.string.participant_status_no_keep_posted);
                break;
            case NO_PARTICIPATION:
                res = EvgenieApplication.getAppContext().getResources().getString(R.string.participant_status_no_participation);
                break;
            case REMOTE:
                res = EvgenieApplication.getAppContext().getResources().getString(R.string.participant_status_remote);
                break;
            case PRESENT:
                res = EvgenieApplication.getAppContext().getResources().getString(R.string.participant_status_present);
                break;

            // Any other response value yields an empty string.
            default:
                res = "";
                break;
        }

        return res;
    }


}
