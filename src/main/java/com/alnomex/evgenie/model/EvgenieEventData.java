/*
 * Wraps a key-value event document and reads and writes its title, places, times, state, invitees
 * and flags through typed accessors. Getters turn plain Map or Collection values into model
 * objects, and location, destination and invitees store the converted object back so later reads
 * return that same instance. Setting state 700 also marks the event posted and records an
 * estimated server time. equals compares field by field against any Map by wrapping it in this
 * class. buildHash joins the fields into labelled text and returns that text's hash code.
 */
package com.alnomex.evgenie.model;

import com.alnomex.evgenie.sync.ServerTimeFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvgenieEventData extends CouchbaseDocument implements Cloneable {

    public static final String KEY_TITLE = "title";
    public static final String DOC_TYPE = "EventData";
    public static final String KEY_END = "end";
    public static final String KEY_START = "start";
    public static final String KEY_TYPE = "eventType";
    public static final String KEY_INVITEES = "invitees";
    public static final String KEY_STATE = "eventState";
    private static final Logger logger = LoggerFactory.getLogger(EvgenieEventData.class);

    /**
     * Fills the defaults for a new event: an empty title, an empty location, a start of now, an
     * end one hour later, state 100, type "None", nature "Planned" and an empty invitee list.
     * Within this class only create() calls this constructor.
     */
    private EvgenieEventData() {
        super();

        setDocType(DOC_TYPE);
        setLocation(new EvgenieUserLocation());
        setTitle("");
        // The clock is read once so that start and end are exactly one hour apart. The creation
        // date below reads the clock again, so it can fall in a later minute than the start.
        long now = System.currentTimeMillis();
        Date nowDate = new Date(now);
        setStart(nowDate);
        // 60 * 60 * 1000 = 3,600,000 ms, which is one hour, so a start of 10:00:00 gives an end of
        // 11:00:00.
        setEnd(new Date(nowDate.getTime() + (60 * 60 * 1000)));
        // Creation date truncated to the whole minute
        setCreationDate(new Date(System.currentTimeMillis() / 60000L * 60000L));
        setInvitees(InviteeList.create());
        setState(100);
        setType("None");
        setNature("Planned");
    }

    /**
     * Wraps an existing map; nested values keep their raw form until a getter converts them.
     */
    public EvgenieEventData(Map<String, Object> map) {
        super(map);
    }

    /**
     * Builds an event with the constructor defaults and then applies the inherited creator data.
     */
    public static EvgenieEventData create() {
        EvgenieEventData ret = new EvgenieEventData();
        ret.setDocType(DOC_TYPE);
        ret.setCreatorData();

        return ret;
    }

    public String getTitle() {
        return (String) get(KEY_TITLE);
    }

    public void setTitle(String title) {
        put(KEY_TITLE, title);
    }

    @SuppressWarnings("unchecked")
    public EvgenieUserLocation getLocation() {
        Object objLocation = get("location");
        EvgenieUserLocation ret = null;

        if (objLocation instanceof EvgenieUserLocation) {
            ret = (EvgenieUserLocation) objLocation;
        } else if (objLocation instanceof Map) {
            ret = new EvgenieUserLocation((Map) objLocation);
            setLocation(ret);
        }

        return ret;
    }

    public void setLocation(EvgenieUserLocation location) {
        put("location", location);
    }

    @SuppressWarnings("unchecked")
    public EvgenieUserLocation getDestination() {
        Object objDestination = get("destination");
        EvgenieUserLocation ret = null;

        if (objDestination instanceof EvgenieUserLocation) {
            ret = (EvgenieUserLocation) objDestination;
        } else if (objDestination instanceof Map) {
            ret = new EvgenieUserLocation((Map) objDestination);
            setDestination(ret);
        }

        return ret;
    }

    public void setDestination(EvgenieUserLocation destination) {
        put("destination", destination);
    }

    /**
     * Returns null, after a logged warning, when the document has no start. Callers such as
     * getDurationInMinutes check for null, while equals does not.
     */
    public Date getStart() {
        Date ret = getDateValue(KEY_START);

        if (ret == null) {
            logger.warn("Start date is missing of the event " + getId());
        }

        return ret;
    }

    /**
     * A null date is ignored, so the start cannot be cleared through this setter. setEnd and
     * setCreationDate behave the same.
     */
    public void setStart(Date date) {
        if (date != null) {
            put(KEY_START, date);
        }
    }

    public Date getEnd() {
        return getDateValue(KEY_END);
    }

    public void setEnd(Date date) {
        if (date != null) {
            put(KEY_END, date);
        }
    }

    /**
     * No value gives 100, the same default the constructor sets. A value of another type is parsed
     * from its text and stored back as an Integer, so a Long 300 becomes Integer 300 and an error
     * is logged. Text that does not parse gives 100 and is not stored.
     */
    public Integer getState() {
        Object objState = get(KEY_STATE);
        Integer ret;

        if (objState == null) {
            ret = 100;
        } else if (objState instanceof Integer) {
            ret = (Integer) objState;
        } else {
            try {
                logger.error("wrong state format: (" + objState + ") of event " + getId());
                ret = Integer.parseInt(objState.toString());
                put(KEY_STATE, ret);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                ret = 100;
            }
        }

        return ret;
    }

    /**
     * state must not be null, because it is unboxed for the 700 check after it is stored. Any
     * other value leaves the posted flag as it was.
     */
    public void setState(Integer state) {
        put(KEY_STATE, state);
        if (state.intValue() == 700) {
            setPosted(true);
        }
    }

    @SuppressWarnings("unchecked")
    public InviteeList getInvitees() {
        Object objInvitees = get("invitees");
        InviteeList ret;

        if (objInvitees instanceof InviteeList) {
            ret = (InviteeList) objInvitees;
        } else if (objInvitees instanceof Collection) {
            ret = buildInvitees((Collection) objInvitees);
            setInvitees(ret);
        } else {
            ret = InviteeList.create();
        }

        return ret;
    }

    @SuppressWarnings("unchecked")
    public static InviteeList buildInvitees(Collection collection) {
        ArrayList list = new ArrayList(collection);

        for (int i = 0; i < list.size(); i++) {
            Object entry = list.get(i);

            if (entry instanceof Map) {
                list.set(i, new AddressBookPersonEntry((Map) entry));
            }
        }

        InviteeList ret = new InviteeList(list);

        return ret;
    }

    public void setInvitees(InviteeList invitees) {
        put("invitees", invitees);
    }

    public Date getCreationDate() {
        return getDateValue("creationDate");
    }

    @SuppressWarnings("unchecked")
    public void setCreationDate(Date date) {
        if (date != null) {
            put("creationDate", date);
        }
    }

    public String getType() {
        return (String) get(KEY_TYPE);
    }

    public void setType(String type) {
        put(KEY_TYPE, type);
    }

    public String getNature() {
        return (String) get("nature");
    }

    public void setNature(String eventNature) {
        put("nature", eventNature);
    }

    public String getNote() {
        return (String) get("note");
    }

    public void setNote(String note) {
        put("note", note);
    }

    /**
     * Parses the stored value's text: only "true", in any case, gives true, so "yes" or 1 gives
     * false. No value gives false.
     */
    public boolean isDeletionInProgress() {
        boolean ret = false;
        Object deletionInProgress = get("deletionInProgress");

        if (deletionInProgress != null) {
            try {
                ret = Boolean.parseBoolean(deletionInProgress.toString());
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

        return ret;
    }

    public void setDeletionInProgress(boolean deletionInProgress) {
        put("deletionInProgress", deletionInProgress);
    }

    public boolean isPosted() {
        boolean ret = false;
        Object posted = get("posted");

        if (posted != null) {
            try {
                ret = Boolean.parseBoolean(posted.toString());
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

        return ret;
    }

    /**
     * The posted date is stamped whether posted is set to true or to false.
     */
    public void setPosted(boolean posted) {
        put("posted", posted);
        put("postedDate", ServerTimeFacade.estimateServerTime());
    }

    public Date getOutcomeDate() {
        return getDateValue("postedDate");
    }

    public String buildLocationTaggedName() {
        return _buildLocationTaggedName(getLocation());
    }

    public String buildDestinationTaggedName() {
        return _buildLocationTaggedName(getDestination());
    }

    private static String _buildLocationTaggedName(EvgenieUserLocation location) {
        String ret = "";

        if (location != null) {
            ret = location.buildTaggedName();
        }

        return ret;
    }

    /**
     * Delegates entirely to the base clone; nested location and invitee objects are not copied
     * here.
     */
    @Override
    public Object clone() {
        return super.clone();
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret;

        try {
            if (obj instanceof Map) {
                EvgenieEventData evgenieEvent = new EvgenieEventData((Map) obj);

                ret = false;

                // The do-while(false) lets each failed check break out before ret is set to true,
                // so any mismatch leaves ret false.
                do {
                    if ((this.getDocType() != null) && !this.getDocType().equals(evgenieEvent.getDocType())) {
                        break;
                    }

                    if ((this.getId() != null) && !this.getId().equals(evgenieEvent.getId())) {
                        break;
                    }

                    if (!this.getTitle().equals(evgenieEvent.getTitle())) {
                        break;
                    }

                    if (this.getLocation() != null) {
                        if (!this.getLocation().equals(evgenieEvent.getLocation())) {
                            break;
                        }
                    } else if (evgenieEvent.getLocation() != null) {
                        break;
                    }

                    if (this.getDestination() != null) {
                        if (!this.getDestination().equals(evgenieEvent.getDestination())) {
                            break;
                        }
                    } else if (evgenieEvent.getDestination() != null) {
                        break;
                    }

                    if (!this.getStart().equals(evgenieEvent.getStart())) {
                        break;
                    }

                    if (!this.getEnd().equals(evgenieEvent.getEnd())) {
                        break;
                    }

                    if (!this.getState().equals(evgenieEvent.getState())) {
                        break;
                    }

                    if (!this.getType().equals(evgenieEvent.getType())) {
                        break;
                    }

                    if (!this.getNature().equals(evgenieEvent.getNature())) {
                        break;
                    }

                    // A null note on both sides counts as equal, while null on only one side is a
                    // mismatch.
                    if ((this.getNote() != null) && !this.getNote().equals(evgenieEvent.getNote())) {
                        break;
                    } else if ((this.getNote() == null) && (evgenieEvent.getNote() != null)) {
                        break;
                    }

                    if (this.isDeletionInProgress() != evgenieEvent.isDeletionInProgress()) {
                        break;
                    }

                    if (!this.getInvitees().equals(evgenieEvent.getInvitees())) {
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
     * Whole minutes, truncated toward zero: 10:00 to 11:30 gives 90. An end before the start gives
     * a negative value, and a missing date gives 0.
     */
    public int getDurationInMinutes() {
        int ret;

        if ((this.getStart() != null) && (this.getEnd() != null)) {
            ret = (int) ((this.getEnd().getTime() - this.getStart().getTime()) / 60000L);
        } else {
            ret = 0;
        }

        return ret;
    }

    /**
     * Builds labelled text of the content fields and returns String.hashCode as decimal text,
     * which can be negative. Id, doc type, creation date and posted flag are left out. Dates go in
     * through Date.toString, which depends on the default time zone. If a getter throws, the text
     * built so far is closed with "}" and hashed.
     */
    public String buildHash() {
        String ret = "{";

        try {
            ret += "title : " + getTitle();

            EvgenieUserLocation location = getLocation();
            if (location == null) {
                ret += ",\nlocation : null";
            } else {
                ret += ",\nlocation : " + location.getStringForHash();
            }

            EvgenieUserLocation destination = getDestination();
            if (destination == null) {
                ret += ",\ndestination : null";
            } else {
                ret += ",\ndestination : " + destination.getStringForHash();
            }

            ret += ",\nstart : " + getStart();
            ret += ",\nend : " + getEnd();
            ret += ",\neventState : " + getState();

            InviteeList invitees = getInvitees();
            if (invitees == null) {
                ret += ",\ninvitees : null";
            } else {
                ret += ",\ninvitees : " + invitees.getStringForHash();
            }

            ret += ",\ntype : " + getType();
            ret += ",\nnature : " + getNature();
            ret += ",\nnote : " + getNote();
            ret += ",\ndeletionInProgress : " + isDeletionInProgress();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        ret += "}";

        return "" + ret.hashCode();
    }

}
