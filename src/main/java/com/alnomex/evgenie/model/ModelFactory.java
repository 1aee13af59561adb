package com.alnomex.evgenie.model;

import com.alnomex.evgenie.account.manager.AccountFacade;

import java.util.Date;

public class ModelFactory {

    public static EventTemplate createNewModel() {
        return EventTemplate.create();
    }

    /**
     * If no date is set, eventIdFake is used as epoch millis, rounded down to the minute. Example:
     * 125999 gives 120000. The end is one hour after the start.
     */
    public static EventTemplate createNewModelDetail(int visitType, Date startLocalTime, boolean isDateSet, long eventIdFake) {
        EventTemplate model = createNewModel();
        model.setNature(EvEventFactory.initNewVisitNature(visitType));
        if (!isDateSet) {
            if (eventIdFake > 0) {
                long endTime = eventIdFake;
                //round down to the minute
                endTime = endTime / 60000;
                endTime = endTime * 60000;
                startLocalTime = new Date(endTime);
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
