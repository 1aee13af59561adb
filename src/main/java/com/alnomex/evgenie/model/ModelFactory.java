package com.alnomex.evgenie.model;

import com.alnomex.evgenie.account.manager.AccountFacade;

import java.util.Date;

public class ModelFactory {

    public static EventTemplate createNewModel() {
        return EventTemplate.create();
    }

    /**
     * If no date is set, startTimeMillis is used as epoch millis, rounded down to the minute. Example:
     * 125999 gives 120000. The end is one hour after the start.
     */
    public static EventTemplate createNewModelDetail(int natureCode, Date startLocalTime, boolean isDateSet, long startTimeMillis) {
        EventTemplate model = createNewModel();
        model.setNature(EvEventFactory.initNewVisitNature(natureCode));
        if (!isDateSet) {
            if (startTimeMillis > 0) {
                long roundedStart = startTimeMillis;
                //round down to the minute
                roundedStart = roundedStart / 60000;
                roundedStart = roundedStart * 60000;
                startLocalTime = new Date(roundedStart);
                model.setStart(startLocalTime);
                model.setEnd(new Date(startLocalTime.getTime() + 3600000));
            }
        } else if (startLocalTime != null) {
            model.setStart(startLocalTime);
            model.setEnd(new Date(startLocalTime.getTime() + 3600000));
        }

        AddressBookPersonEntry model_user = AccountFacade.createAddressBookEntry();
        EvEventRole me = EvEventRole.createCreatorRole();
        model_user.setParticipantRole(me, true);
        // The same entry is then replaced by an admin clone with the same email, so only one entry
        // is left.
        model.getInvitees().add(model_user);
        model.getInvitees().initNewVisitManagers(model_user);
        return model;
    }


}
