package com.alnomex.evgenie.model;

import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.device.DeviceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EvEvent-specific object factory convenience class
 * Use this class each time you need to 
 * <ul>
 * <li>create a new {@link EvEvent} </li>
 * <li>create a new {@link EvEvent} from an existing {@link EvEvent}</li>
 * </ul>
 * 
 */
public class EvEventFactory {
    /**
     * Failures while cloning are logged here and reported to callers as null.
     */
    private final static Logger logger = LoggerFactory.getLogger(EvEventFactory.class);
	
    /**
     * Convenience init implementation
     * 
     * @return an initialized new {@link EvEvent} instance
     */
    public static EvEvent createNewEvent() {
        final EvEvent returnedObject = new EvEvent();
        // Devices listed as participating default to YES; inactive devices are set to NO by
        // buildInitialDeviceParticipation.
        returnedObject.getUserData().setDevicesParticipationList(
                buildInitialDeviceParticipation(EnumDeviceParticipation.YES));
        /*	Set creator as first VisitManager */
        final AddressBookPersonEntry organizerContact = AccountFacade.createAddressBookEntry();
        // The creator is added to the invitees before becoming the first visit manager, since
        // initNewVisitManagers is given that same entry.
        organizerContact.setParticipantRole(EvEventRole.createCreatorRole(), true);
        organizerContact.setParticipationType(EnumParticipationType.MANDATORY);
        returnedObject.getInvitees().add(organizerContact);
        returnedObject.getInvitees().initNewVisitManagers(organizerContact);
        return returnedObject;
    }

    /**
     * sets the initial list of devices / participation flag
     * 
     */
    static ArrayList<DeviceParticipation> buildInitialDeviceParticipation(
            final EnumDeviceParticipation defaultParticipation) {
        final List<EvgenieDevice> devicesList = DeviceManager.getAllDevices();
        final ArrayList<DeviceParticipation> returnedObject = new ArrayList<DeviceParticipation>();
        for (int i = 0; i < devicesList.size(); i++) {
            final EvgenieDevice currentDevice = devicesList.get(i);
            // Only ACTIVE devices get the requested default; all other states, including null, get
            // NO.
            final EnumDeviceParticipation currentDefaultParticipation = EvgenieDevice.EnumDeviceState.ACTIVE
                    .equals(currentDevice.getState()) ? defaultParticipation : EnumDeviceParticipation.NO;
            final DeviceParticipation currentDeviceParticipation = new DeviceParticipation(
                    currentDefaultParticipation);
            // Devices keep the order returned by DeviceManager.
            currentDeviceParticipation.setDeviceUuid(currentDevice.getUuid());
            returnedObject.add(currentDeviceParticipation);
        }
        return returnedObject;
    }

    /**
     *  static Init method with init parameters defining the new visit nature and a default time parameter<br>
     * 
     * @param pNatureCode
     *            as {@link EvEvent#NATURE_INSTANT} or
     *            {@link EvEvent#NATURE_SIMPLE} or
     *            {@link EvEvent#NATURE_PLANNED}
     * @param pInitDate
     *            an {@link Date} defining the event start (can be null for
     *            a rounded date)
     * @return an initialized {@link EvEvent} instance
     */
    public static EvEvent createNewEvent(final int pNatureCode, final Date pInitDate) {
        final EvEvent returnedObject = createNewEvent();
        returnedObject.setNature(initNewVisitNature(pNatureCode));
        if (pInitDate != null) {
            returnedObject.setStart(pInitDate);
            // The default length is one hour, 3,600,000 ms.
            returnedObject.setEnd(new Date(pInitDate.getTime() + 1000 * 60 * 60));
        } else {
            // Integer division truncates to the minute; for example 10:07:42 becomes 10:07:00.
            final long printStartTime = (new Date().getTime() / (60000)) * 60000;
            // start now, rounded down to the minute
            returnedObject.setStart(new Date(printStartTime));
            // end one hour later
            returnedObject.setEnd(new Date(printStartTime + 1000 * 60 * 60));
        }
        // An instant visit starts in the active state instead of the default state.
        if (pNatureCode == EvEvent.NATURE_INSTANT) {
            returnedObject.setState(EvEvent.STATE_ACTIVE);
        }
        return returnedObject;
    }

    /**
     * creates a new visit based on a device time setting and an optional offset
     */
    public static EvEvent createNewEvent(final int pNatureCode, final Date pInitDate, final int pDateOffset) {
        final EvEvent returnedObject = createNewEvent();
        if (pNatureCode == EvEvent.NATURE_SIMPLE || pNatureCode == EvEvent.NATURE_PLANNED) {
            // round to next 15 minute window
            final long printStartTime = ((System.currentTimeMillis() / (1000 * 60 * 15)) + 1) * 1000 * 60 * 15;
            returnedObject.setStart(new Date(printStartTime));
            // end one hour later
            returnedObject.setEnd(new Date(printStartTime + 1000 * 60 * 60));
        }
        returnedObject.setNature(initNewVisitNature(pNatureCode));
        // An explicit date overrides the rounded start for every nature.
        if (pInitDate != null) {
            returnedObject.setStart(pInitDate);
            returnedObject.setEnd(new Date(pInitDate.getTime() + 1000 * 60 * 60));
        }
        if (pNatureCode == EvEvent.NATURE_INSTANT) {
            returnedObject.setState(EvEvent.STATE_ACTIVE);
        }
        // Whole days are added through Calendar, so the local time of day stays the same across a
        // daylight saving change.
        if (pDateOffset != 0) {
            final Calendar tempCal = Calendar.getInstance();
            tempCal.setTime(returnedObject.getStart());
            tempCal.add(Calendar.DATE, pDateOffset);
            returnedObject.setStart(tempCal.getTime());
            tempCal.setTime(returnedObject.getEnd());
            tempCal.add(Calendar.DATE, pDateOffset);
            returnedObject.setEnd(tempCal.getTime());
        }
        return returnedObject;
    }

    /**
     * maps the nature code to the nature string
     */
    static String initNewVisitNature(final int pNatureCode) {
        String initNatureString = "";

        switch (pNatureCode) {
        case EvEvent.NATURE_INSTANT:
            initNatureString = EvEvent.NATURE_INSTANT_STRING;
            break;
        case EvEvent.NATURE_SIMPLE:
            initNatureString = EvEvent.NATURE_SIMPLE_STRING;
            break;
        // Any unknown code, as well as NATURE_PLANNED, maps to "Planned".
        default:
            initNatureString = EvEvent.NATURE_PLANNED_STRING;
            break;
        }

        return initNatureString;
    }

    /** creates a new visit by cloning the selected visit */
    public static EvEvent createFromVisit(final EvEvent pVisit) {
        EvEvent returnedObject = null;
        try {

            // clone visit, but reset the ids in the cloned visit
            returnedObject = pVisit.clone();
            // Without clearing the ids, saving the copy would overwrite the source visit's
            // records.
            returnedObject.clearEventIds();
        } catch (final Exception e) {
            logger.error(e.getMessage(), e);
            returnedObject = null;
        }
        return returnedObject;
    }
    
    public static EvEvent createEmptyVisit() {
        return new EvEvent();
    }
}
