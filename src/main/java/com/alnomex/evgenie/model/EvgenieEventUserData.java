/*
 * Stores a second document type that is linked to an event id and holds confidentiality, alarms,
 * life, availability, recurrence, notes, a custom title and per-device participation. Getters
 * convert raw Map, Collection or String values into model objects. Alarms and availability store
 * the converted value back, while the device participation list is rebuilt on each read. clone
 * gives the copy its own alarm list, and doesCurrentDeviceParticipate matches the account access
 * token against the device entries.
 */
package com.alnomex.evgenie.model;

import com.alnomex.evgenie.account.manager.AccountFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvgenieEventUserData extends CouchbaseDocument implements Cloneable {

    public static final String DOC_TYPE = "EventUserData";
    public static final String KEY_CONFIDENTIALITY = "confidentiality";
    public static final String KEY_PARENT_EVENT_ID = "parentEventId";
    public static final String KEY_RECURRENCE_ID = "recurrenceId";
    private static final String TAG = "EvgenieEventUserData";
    private static final Logger logger = LoggerFactory.getLogger(EvgenieEventUserData.class);

    /**
     * Sets only the doc type, life "None" and an empty alarm list. The event id and the other
     * fields start unset.
     */
    EvgenieEventUserData() {
        super();

        setDocType(DOC_TYPE);
        setLife("None");
        setAlarms(new EventReminderList());
    }

    public EvgenieEventUserData(Map<String, Object> map) {
        super(map);
    }

    public String getEventId() {
        return (String) get("eventId");
    }

    public void setEventId(String eventId) {
        put("eventId", eventId);
    }

    public String getConfidentiality() {
        return (String) get(KEY_CONFIDENTIALITY);
    }

    public void setConfidentiality(String confidentiality) {
        put(KEY_CONFIDENTIALITY, confidentiality);
    }

    @SuppressWarnings("unchecked")
    public EventReminderList getAlarms() {
        Object objAlarms = get("alarms");
        EventReminderList ret;

        if (objAlarms instanceof EventReminderList) {
            ret = (EventReminderList) objAlarms;
        } else if (objAlarms instanceof Collection) {
            ArrayList list = new ArrayList((Collection) objAlarms);

            for (int i = 0; i < list.size(); i++) {
                Object agendaEntry = list.get(i);

                if (agendaEntry instanceof Map) {
                    list.set(i, new EvEventReminder((Map) agendaEntry));
                }
            }

            ret = new EventReminderList(list);
            setAlarms(ret);
        } else {
            ret = new EventReminderList();
        }

        return ret;
    }

    /**
     * Private, so the alarm list is replaced only by the conversion in getAlarms and by clone.
     */
    private void setAlarms(EventReminderList alarms) {
        put("alarms", alarms);
    }

    public String getLife() {
        return (String) get("life");
    }

    public void setLife(String life) {
        put("life", life);
    }

    public String getParentEventId() {
        return (String) get(KEY_PARENT_EVENT_ID);
    }

    public void setParentEventId(String parentEventId) {
        put(KEY_PARENT_EVENT_ID, parentEventId);
    }

    public String getPersonalNote() {
        return (String) get("personalNote");
    }

    public void setPersonalNote(String personalNote) {
        put("personalNote", personalNote);
    }

    /**
     * A missing value, another type, or a name that valueOf rejects with an exception gives BUSY.
     * A valid name string is converted and stored as the enum.
     */
    public EnumAvailability getAvailability() {
        EnumAvailability ret;

        try {
            Object availability = get("availability");

            if (availability != null) {
                if (availability instanceof EnumAvailability) {
                    ret = (EnumAvailability) availability;
                } else if (availability instanceof String) {
                    ret = EnumAvailability.valueOf((String) availability);
                    setAvailability(ret);
                } else {
                    ret = EnumAvailability.BUSY;
                }
            } else {
                ret = EnumAvailability.BUSY;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            ret = EnumAvailability.BUSY;
        }

        return ret;
    }

    public void setAvailability(EnumAvailability availability) {
        put("availability", availability);
    }

    public String getAvailableBy() {
        return (String) get("availableBy");
    }

    public void setAvailableBy(String availableBy) {
        put("availableBy", availableBy);
    }

    public String getRecurrenceId() {
        return (String) get(KEY_RECURRENCE_ID);
    }

    public void setRecurrenceId(String recurrenceId) {
        put(KEY_RECURRENCE_ID, recurrenceId);
    }

    public String getRecurrence() {
        return (String) get("recurrence");
    }

    public void setRecurrence(String recurrence) {
        put("recurrence", recurrence);
    }

    public void setDevicesParticipationList(List<DeviceParticipation> deviceParticipation) {
        put("devicesParticipation", deviceParticipation);
    }

    @SuppressWarnings("unchecked")
    public List<DeviceParticipation> getDevicesParticipationList() {
        Object objDevicesParticipationList = get("devicesParticipation");
        List<DeviceParticipation> ret;

        if (objDevicesParticipationList == null) {
            ret = new ArrayList<DeviceParticipation>();
            setDevicesParticipationList(ret);
        } else if (objDevicesParticipationList instanceof Collection) {
            Collection targetList = (Collection) objDevicesParticipationList;
            ret = new ArrayList<DeviceParticipation>(targetList);

            for (int i = 0; i < ret.size(); i++) {
                Object deviceParticipation = ret.get(i);

                if (deviceParticipation instanceof Map) {
                    ret.set(i, new DeviceParticipation((Map) deviceParticipation));
                }
            }
        } else {
            ret = new ArrayList<DeviceParticipation>();
        }

        return ret;
    }

    public String getCustomTitle() {
        return (String) get("customTitle");
    }

    public void setCustomTitle(String customTitle) {
        put("customTitle", customTitle);
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret;

        try {
            if (obj instanceof Map) {
                EvgenieEventUserData evgenieEventUserData = new EvgenieEventUserData((Map) obj);
                ret = false;

                do {
                    if ((this.getDocType() != null) && !this.getDocType().equals(evgenieEventUserData.getDocType())) {
                        break;
                    }

                    if ((this.getId() != null) && !this.getId().equals(evgenieEventUserData.getId())) {
                        break;
                    }

                    if (!this.getEventId().equals(evgenieEventUserData.getEventId())) {
                        break;
                    }

                    if (!this.getConfidentiality().equals(evgenieEventUserData.getConfidentiality())) {
                        break;
                    }

                    if ((this.getAlarms() != null) && !this.getAlarms().equals(evgenieEventUserData.getAlarms())) {
                        break;
                    } else if ((this.getAlarms() == null) && (evgenieEventUserData.getAlarms() != null)) {
                        break;
                    }

                    if (!this.getLife().equals(evgenieEventUserData.getLife())) {
                        break;
                    }

                    if ((this.getParentEventId() != null) && !this.getParentEventId().equals(evgenieEventUserData.getParentEventId())) {
                        break;
                    } else if ((this.getParentEventId() == null) && (evgenieEventUserData.getParentEventId() != null)) {
                        break;
                    }

                    if ((this.getPersonalNote() != null) && !this.getPersonalNote().equals(evgenieEventUserData.getPersonalNote())) {
                        break;
                    } else if ((this.getPersonalNote() == null) && (evgenieEventUserData.getPersonalNote() != null)) {
                        break;
                    }

                    if ((this.getAvailability() != null) && !this.getAvailability().equals(evgenieEventUserData.getAvailability())) {
                        break;
                    } else if ((this.getAvailability() == null) && (evgenieEventUserData.getAvailability() != null)) {
                        break;
                    }

                    if ((this.getAvailableBy() != null) && !this.getAvailableBy().equals(evgenieEventUserData.getAvailableBy())) {
                        break;
                    } else if ((this.getAvailableBy() == null) && (evgenieEventUserData.getAvailableBy() != null)) {
                        break;
                    }

                    if ((this.getCustomTitle() != null) && !this.getCustomTitle().equals(evgenieEventUserData.getCustomTitle())) {
                        break;
                    } else if ((this.getCustomTitle() == null) && (evgenieEventUserData.getCustomTitle() != null)) {
                        break;
                    }

                    List<DeviceParticipation> list1 = this.getDevicesParticipationList();

                    if (list1 != null) {
                        List<DeviceParticipation> list2 = evgenieEventUserData.getDevicesParticipationList();

                        if (list2 == null) {
                            list2 = new ArrayList<DeviceParticipation>();
                        }

                        if (list1.size() != list2.size()) {
                            break;
                        }

                        for (int i = 0; i < list1.size(); i++) {
                            if (!list1.get(i).equals(list2.get(i))) {
                                // Returning false here has the same effect as break, since ret is
                                // still false.
                                return false;
                            }
                        }
                    } else if ((this.getDevicesParticipationList() == null) && (evgenieEventUserData.getDevicesParticipationList() != null)) {
                        break;
                    }

                    ret = true;
                } while (false);
            } else {
                ret = super.equals(obj);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            ret = super.equals(obj);
        }

        return ret;
    }

    /**
     * The alarm list and its reminders are copied so that the copy does not share them with this
     * object; other nested values come from the base clone.
     */
    @Override
    public Object clone() {
        EvgenieEventUserData ret = (EvgenieEventUserData) super.clone();
        EventReminderList alarms = new EventReminderList();
        // getAlarms first converts any raw Map entries on this object, then each reminder goes
        // through the EvEventReminder copy constructor.
        for (EvEventReminder alarm : this.getAlarms()) {
            alarms.add(new EvEventReminder(alarm));
        }
        ret.setAlarms(alarms);

        return ret;
    }

    /**
     * Defaults to true. The first entry whose device id equals the access token decides the
     * result, which is true unless that entry is NO. No token, no matching entry or an exception
     * all leave true.
     */
    public boolean doesCurrentDeviceParticipate() {
        boolean ret = true;

        try {
            List<DeviceParticipation> participations = this.getDevicesParticipationList();
            // The access token is the value compared with each entry's device id.
            String deviceUuid = AccountFacade.getAccessToken();
            do {
                if ((participations == null) || (deviceUuid == null)) {
                    break;
                }
                for (DeviceParticipation i : participations) {
                    if (deviceUuid.equals(i.getDeviceUuid())) {
                        ret = i.getDeviceParticipation() != EnumDeviceParticipation.NO;
                        break;
                    }
                }
            } while (false);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        return ret;
    }

}
