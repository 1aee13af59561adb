/*
 * Carries one event's editable values as public mutable fields with no logic: title, summary and
 * place, a position with a radius, four configuration lists, a start and end time, address-book
 * people, and events keyed by id.
 */
package com.alnomex.evgenie.data;

import com.alnomex.evgenie.config.ConfigEventConfidentialityList;
import com.alnomex.evgenie.config.ConfigEventLifeList;
import com.alnomex.evgenie.config.ConfigEventNatureList;
import com.alnomex.evgenie.config.ConfigEventTypeList;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EvEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public final class EventDraft {
    public String title;
    public String summary;
    public String location;
    /**
     * Latitude and longitude are boxed, so null can mean no position, while radius is a primitive
     * that starts at 0.
     */
    public Double latitude;
    public Double longitude;
    public float radius;
    public ConfigEventNatureList generalSettings;
    public ConfigEventLifeList syncSettings;
    public ConfigEventConfidentialityList displaySettings;
    public ConfigEventTypeList notificationSettings;
    public Date startTime;
    public Date endTime;

    public ArrayList<AddressBookPersonEntry> addressBookEntries;
    /**
     * Keyed by event id; this map starts as null until a caller assigns one.
     */
    public HashMap<String, EvEvent> eventsById;
}
