/*
 * Stores events in a Couchbase Lite database and reads them back, keeping each event in three
 * documents: an event-data document with id "EventData@@" plus a random UUID, a user-data document
 * keyed by event id and the account's main email, and an admin document keyed by event id alone.
 * Reads go through views whose map functions are registered the first time they are used; the rows
 * are then turned into EvEvent objects by pairing each event-data document with the current
 * account's user-data document. Writes either put whole property maps or lay the new values over
 * the current revision, and conflicting revisions are merged inside a transaction. Failures are
 * logged and not rethrown, so callers get null, empty or unchanged results.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.TransactionalTask;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.couchbase.lite.util.CollectionUtils;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.data.EventComparator;
import com.alnomex.evgenie.data.EventDraft;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.lifecycle.model.EventLifecycle;
import com.alnomex.evgenie.lifecycle.model.LifecycleHelper;
import com.alnomex.evgenie.model.DocumentPullEvent;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventReminder;
import com.alnomex.evgenie.model.EventDeviceData;
import com.alnomex.evgenie.model.EvgenieEventAdminData;
import com.alnomex.evgenie.model.EvgenieEventData;
import com.alnomex.evgenie.model.EvgenieEventUserData;
import com.alnomex.evgenie.model.InviteeList;
import com.alnomex.evgenie.sync.ChangeTracker;
import com.alnomex.evgenie.sync.ServerTimeFacade;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventStore {

    /**
     * Shared logger. Every catch block in this class reports here instead of propagating the
     * exception.
     */
    static final Logger log = LoggerFactory.getLogger(EventStore.class);

    /**
     * Reads every event from the "EVENT" view, whose reducer folds the mapped rows into one value.
     * Returns an empty TreeSet when the query has no rows, and null if anything throws, because
     * events starts as null and no catch block assigns it.
     */
    public static Set<EvEvent> getAllEvents() {
        Set<EvEvent> events = null;
        try {
            Database db = DatabaseManager.getInstance().getDatabase();
            View view = db.getView("EVENT");
            // The map and reduce functions are registered only when the view has none yet.
            // Couchbase Lite rebuilds the index only when the version string changes, so any edit
            // to the mapper or reducer needs a new version value here.
            if(view.getMap() == null) {
                EventsAndUserDataMapper mapper = new EventsAndUserDataMapper();
                view.setMapReduce(mapper, new EventsAndUserDataReducer(), "2");
            }
            Query query = view.createQuery();
            // Deleted documents are left out, and prefetch loads each row's document along with
            // the row.
            query.setIncludeDeleted(false);
            query.setPrefetch(true);
            QueryEnumerator result = query.run();
            if (result.hasNext()) {
                // A reducer is set and no grouping is asked for, so the result is a single reduced
                // row. Its value is cast straight to the set of events.
                QueryRow row = result.getRow(0);
                events = (Set<EvEvent>) row.getValue();
            } else {
                events = new TreeSet<EvEvent>();
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return events;
    }

    /**
     * Loads one event by its event-data document id and pairs it with this account's user data.
     * Returns null when no such document exists or when any step throws.
     */
    public static EvEvent getEventById(String eventId ) {
        EvEvent bareEvent = null;
        try {
            Database database = DatabaseManager.getInstance().getDatabase();
            final Document eventDoc = database.getExistingDocument(eventId);
            EvgenieEventData eventData = null;

            // getExistingDocument gives null for an unknown id, so a lookup never creates an empty
            // document.
            if(eventDoc != null ) {
                eventData = new EvgenieEventData(eventDoc.getProperties());
            }

            if(eventData != null) {
                bareEvent = assembleEvent(eventData);
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return bareEvent;
    }

    /**
     * Returns the events whose start and end both lie inside [start, end], in milliseconds,
     * ordered by EventComparator(true). The query sets no key range, so every row of "EVENT_START"
     * is read and filtered in memory. Any failure gives an empty set, never null.
     */
    public static Set<EvEvent> getEventsBetween(long start, long end ) {
        Set<EvEvent> events;

        try {
            Database db = DatabaseManager.getInstance().getDatabase();
            View view = db.getView("EVENT_START");
            if (view.getMap() == null) {
                EventsByStartTimeMapper mapUpTo = new EventsByStartTimeMapper();
                view.setMap(mapUpTo, "1");
            }

            Query query = view.createQuery();
            query.setIncludeDeleted(false);

            events = new TreeSet<EvEvent>(new EventComparator(true));

            try {
                TimeRangeFilter filter = new TimeRangeFilter(start, end);
                // Now scroll over the result and apply the local filter.
                QueryRow row;
                QueryEnumerator e = query.run();
                while (e.hasNext()) {
                    row = e.next();
                    // Each row value must be a map that holds "start" and "end", because
                    // TimeRangeFilter reads those two keys.
                    Map vals = (Map) row.getValue();
                    Object title = vals.get("title");
                    // Example with start=1000 and end=5000: a row with start 2000 and end 4000
                    // passes; a row with start 2000 and end 6000 is dropped because it runs past
                    // end.
                    if (filter.matchesRange(row)) {
                        Document doc = row.getDocument();
                        // The event is built from the full stored document, not from the emitted
                        // value, so assembleEvent sees every property.
                        EvgenieEventData eventData = new EvgenieEventData(doc.getProperties());
                        EvEvent event = assembleEvent(eventData);
                        events.add(event);
                    }
                }
            } catch (CouchbaseLiteException e) {
                log.error(e.getMessage(), e);
                // A failed query throws away any events already collected and returns an empty
                // set.
                events = new TreeSet<EvEvent>();
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            events = new TreeSet<EvEvent>();
        }

        return events;
    }

    /**
     * Pairs event data with this account's user-data document, found through the derived id. When
     * that document is absent, EvEvent is built with null user data.
     */
    private static EvEvent assembleEvent( EvgenieEventData eventData ) {
        EvEvent bareEvent;
        String userDataDocId = userDataDocId(eventData.getId());

        Database database = DatabaseManager.getInstance().getDatabase();
        final Document userDoc = database.getExistingDocument(userDataDocId);
        EvgenieEventUserData userData = null;

        if(userDoc != null ) {
             userData = new EvgenieEventUserData(userDoc.getProperties());
        }
        bareEvent = new EvEvent(eventData, userData);
        return bareEvent;
    }

    /**
     * Lists all occurrences that share evEvent's recurrence id. The "EVENT_OCCURENCE" view indexes
     * user-data documents by [recurrenceId, docId], and each one is paired with the event-data
     * document it points to. A null limit keeps every occurrence; otherwise only those starting at
     * or after limit are kept. Returns null if the query fails.
     */
    public final List<EvEvent> getOccurrences(EvEvent evEvent, Date limit ) {
        Database db = DatabaseManager.getInstance().getDatabase();

        View view = db.getView("EVENT_OCCURENCE");
        if(view.getMap() == null) {
            Mapper occurenceMapper = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String docType = (String) document.get("docType");
                    String recurrenceId;
                    // Only user-data documents that carry a recurrence id are indexed. The
                    // document id as the second key element keeps keys unique and lets one key
                    // range pick out every document of a recurrence.
                    if("EventUserData".equals(docType) && (recurrenceId = (String) document.get("recurrenceId")) != null) {
                        emitter.emit(new Object[] {recurrenceId, (String) document.get("_id")}, document);
                    }
                }
            };
            view.setMap(occurenceMapper, "1");
        }

        Query query = view.createQuery();
        query.setIncludeDeleted(false);
        // Both range keys share the recurrence id as their first element, so only rows of this
        // recurrence are returned. The second elements only bracket the document ids.
        query.setStartKey(new Object[] { evEvent.getRecurrenceId(), "" });
        query.setEndKey(new Object[] { evEvent.getRecurrenceId(), DocumentUtils.EMPTY_PLACEHOLDER });

        List<EvEvent> events = null;
        try {
            events = new ArrayList<EvEvent>();
            QueryEnumerator enumerator = query.run();
            while (enumerator.hasNext()) {
                QueryRow row = enumerator.next();
                Document doc = row.getDocument();
                EvgenieEventUserData occurence = new EvgenieEventUserData(doc.getProperties());
                // The user-data document points back to its event through eventId. Occurrences
                // whose event-data document no longer exists are skipped.
                Document eventDoc = DatabaseManager.getInstance().getDatabase().getExistingDocument(occurence.getEventId());
                if(eventDoc != null ) {
                    EvgenieEventData eventData = new EvgenieEventData(eventDoc.getProperties());
                    EvEvent occurrenceEvent = new EvEvent(eventData,occurence);
                    // Example: with limit at 10:00, an occurrence starting at 10:00 is kept
                    // because of >=, and one starting at 09:59 is dropped.
                    if(limit == null || occurrenceEvent.getStart().getTime() >= limit.getTime()){
                        events.add(occurrenceEvent);
                    }
                }
            }
        } catch (CouchbaseLiteException e) {
            log.error(e.getMessage(), e);
            events = null;
        }

        return events;
    }

    /**
     * Creates the three documents for a new event. The steps run in order: reserve the event
     * document id, write user data, write admin data with a lifecycle map, then strip transient
     * location fields, stamp the times and save the event data last. Errors are logged.
     */
    public static void createEvent( EvEvent evEvent ) {
        try {
            // getDocument with a fresh id returns an unsaved document whose id is known at once.
            // This lets the related documents be keyed on it before the event data itself is
            // saved.
            String baseDocId = "EventData@@"
                    + UUID.randomUUID().toString();
            Database database = DatabaseManager.getInstance().getDatabase();
            Document eventDoc = database.getDocument(baseDocId);
            evEvent.getEventData().setId(eventDoc.getId());
            // The user data needs its eventId before putUserData, because its document id is
            // derived from that value.
            evEvent.getUserData().setEventId(eventDoc.getId());
            putUserData(evEvent.getUserData());

            EvgenieEventData eventData = evEvent.getEventData();

            // create the related admin document (this is labeled 'related' since it shares an ID with the global regular event)
            if(evEvent.getEventAdminData() == null) {
                // When the caller supplies no admin data, a default is built from the event data.
                // The eventId is then set on it below in either case.
                evEvent.setEventAdminData(EvgenieEventAdminData.createFor(eventData));
            }

            if(evEvent.getEventAdminData() != null) {
                evEvent.getEventAdminData().setEventId(eventDoc.getId());
            }

            eventData = evEvent.getEventData();
            final EvgenieEventAdminData evAdminData = evEvent.getEventAdminData();
            try {
                // The admin id is derived from the event id only, without the account, so there is
                // one admin document per event. This differs from the per-account user-data id.
                String adminId = adminDataDocId(evAdminData.getEventId());
                EventLifecycle lifecycle = LifecycleHelper.buildForEvent(eventData);
                evAdminData.setLifecycle(lifecycle);

                final Document adminDoc = database.getDocument(adminId);
                adminDoc.putProperties(evAdminData);
                evAdminData.setId(adminDoc.getId());
            } catch (CouchbaseLiteException e) {
                log.error(e.getMessage(), e);
            }


            stripTransientFields(eventData);
            // Both dates get the same estimated server time, so a new event's creation date equals
            // its update date.
            Date syncTimestamp = new Date(ServerTimeFacade.estimateServerTime());

            // Set creation and update times before placing in the database
            eventData.setCreationDate(syncTimestamp);
            eventData.setUpdateDate(syncTimestamp);
            eventDoc.putProperties(eventData);
        } catch (CouchbaseLiteException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Removes the "hit" key, and the "tag" key when getTag() is non-null, from the location and
     * destination maps in place. It runs before storing and before comparing with the stored
     * properties, so these values are never saved and never count as changes.
     */
    private static void stripTransientFields(EvgenieEventData eventData) {
        if(eventData.getLocation()!=null) {
            eventData.getLocation().remove("hit");
            if(eventData.getLocation().getTag() != null) {
                eventData.getLocation().remove("tag");
            }
        }

        if(eventData.getDestination()!=null) {
            eventData.getDestination().remove("hit");
            if(eventData.getDestination().getTag() != null) {
                eventData.getDestination().remove("tag");
            }
        }
    }

    /**
     * Writes user data under the id derived from userData.getEventId(), so that id must already be
     * set. It then records the document id on the object so later updates can find it. Errors are
     * logged.
     */
    private static void putUserData( EvgenieEventUserData userData ) {
        try {
            Database database = DatabaseManager.getInstance().getDatabase();
            String docId = userDataDocId(userData.getEventId());

            final Document doc_ = database.getDocument(docId);
            Document doc = DatabaseManager.getInstance().getDatabase().getDocument(docId);
            // putProperties deep-copies a sorted set into a plain TreeSet, which cannot hold the
            // reminder maps: the reminders are written as a list
            Map<String, Object> properties = new HashMap<String, Object>(userData);
            properties.put("alarms", new ArrayList<EvEventReminder>(userData.getAlarms()));
            doc.putProperties(properties);
            userData.setId(doc.getId());
        } catch (CouchbaseLiteException e) {
            log.error(e.getMessage(), e);
        }
    }

    private static String userDataDocId(String evId) {
        String userDataDocId = "EventUserData@@"
                + evId + "@@"
                + AccountFacade.getMainEmail();
        return userDataDocId;
    }

    private static String adminDataDocId(String evId) {
        String userDataDocId = "EventAdminData@@"
                + evId;
        return userDataDocId;
    }

    /**
     * Saves an edited event. Event data is rewritten only when it differs from the stored
     * properties or the document has conflicting revisions. Conflicts are merged in a transaction;
     * otherwise the values are laid over the current revision. After that, the user data is
     * updated or recreated, and the admin data is updated if present.
     */
    public final void updateEvent(final EvEvent evEvent) {
        try {
            Database database = DatabaseManager.getInstance().getDatabase();
            final Document evDocument = database.getExistingDocument(evEvent.getEventData().getId());

            if(evDocument != null) {
                // The list holds every conflicting leaf revision, the current one included, which
                // is why the checks below test for more than one entry.
                final List<SavedRevision> revisions = evDocument.getConflictingRevisions();
                // Stripping happens before the equals check, so transient keys alone never trigger
                // a write.
                stripTransientFields(evEvent.getEventData());
                if(!evEvent.getEventData().equals(evDocument.getProperties()) || revisions.size() > 1) {

                    // Check for device data
                    EventDeviceData eventDeviceData = null;
                    try {
                        eventDeviceData = DataAccess.getInstance().getEventDeviceData(evEvent.getEventData().getId());
                    } catch(Exception e) {
                        log.error(e.getMessage(), e);
                    }
                    // The cleared conflict flag is saved and published here; the conflict transaction
                    // below does it itself, with the event's notifications.
                    if(eventDeviceData != null && eventDeviceData.isConflict() && revisions.size() <= 1) {
                        eventDeviceData.setConflict(false);
                        ChangeTracker.publishEventData(eventDeviceData);
                    }

                    // The update date is set before either save path, so both paths write it.
                    Date syncTimestamp = new Date(ServerTimeFacade.estimateServerTime());
                    evEvent.getEventData().setUpdateDate(syncTimestamp);

                    // Handed to the conflict transaction below.
                    final EventDeviceData saveState = eventDeviceData;

                    if(revisions.size() > 1) {
                        // handle conflicts: the merged revision goes on the current one and the other branches are deleted
                        database.runInTransaction(new MergeConflictingRevisionsTask(this, evDocument, evEvent, revisions, saveState));
                    } else { // use simple update
                        // Couchbase Lite may call an updater again if the document changes in the
                        // meantime. The body rebuilds from newRevision each time, so a repeated
                        // call gives the same result.
                        evDocument.update(new Document.DocumentUpdater() {
                            @Override
                            public boolean update(UnsavedRevision newRevision) {
                                Map<String, Object> existingMap = newRevision.getUserProperties();

                                // putAll lays the event data over the stored map. Keys present
                                // only in the stored document are kept.
                                existingMap.putAll(evEvent.getEventData());

                                DocumentUtils.updateRevisionProperties(newRevision, existingMap);

                                return true;
                            }
                        });
                    }
                }
            } else {
                log.warn("Can't find EventData " + evEvent.getEventData().getId());
            }

            // User data is looked up by the id stored on the object, not by the derived id.
            Document userDoc = DatabaseManager.getInstance().getDatabase().getExistingDocument(evEvent.getUserData().getId());
            if(userDoc != null){
                if(!evEvent.getUserData().equals(userDoc.getProperties()) ) {
                    userDoc.update(new Document.DocumentUpdater() {
                        @Override
                        public boolean update(UnsavedRevision newRevision) {
                            Map<String, Object> existingMap = newRevision.getUserProperties();
                            existingMap.putAll(evEvent.getUserData());
                            // the reminders are written as a list, as putUserData does
                            existingMap.put("alarms", new ArrayList<EvEventReminder>(evEvent.getUserData().getAlarms()));
                            DocumentUtils.updateRevisionProperties(newRevision, existingMap);

                            return true;
                        }
                    });
                }
            } else {
                // When the document is missing, it is recreated under the derived id, which also
                // sets the object's id.
                putUserData(evEvent.getUserData());
                log.warn("Can't find EventUserData " + evEvent.getUserData().getId());
            }

            // AdminData not critical, don't always have it
            if(evEvent.getEventAdminData() != null) {
                // The admin document is located through the event id, not through any id stored on
                // the admin data.
                updateAdminData(evEvent.getEventAdminData(), evEvent.getEventData().getId());
            }
        } catch (CouchbaseLiteException e) {
            log.error(e.getMessage(), e);
        } catch(Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Lays adminData over the existing admin document for eventId. When no such document exists,
     * nothing is written and nothing is logged.
     */
    public final void updateAdminData(final EvgenieEventAdminData adminData, String eventId) {
        Database database = null;
        final Document adminDoc;
        try {
            database = DatabaseManager.getInstance().getDatabase();
            adminDoc = database.getExistingDocument(adminDataDocId(eventId));
            if(adminDoc!=null) {
                adminDoc.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRevision) {
                        Map<String, Object> existingMap = newRevision.getUserProperties();
                        existingMap.putAll(adminData);
                        DocumentUtils.updateRevisionProperties(newRevision, existingMap);
                        return true;
                    }
                });
            }
        } catch (CouchbaseLiteException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Reloads the event by id, sets its state and saves it through updateEvent. An unknown id is
     * ignored.
     */
    public final void setEventState(String eventId, int state) {

        EvEvent event = getEventById(eventId);
        if(event != null) {
            event.setState(state);
            updateEvent(event);
        }
    }

    /**
     * Deletes the event document, this account's user-data document and the admin document, each
     * only if it exists. User-data documents keyed to other emails are left alone. If one deletion
     * throws, the documents after it are not deleted.
     */
    public static void deleteEvent( String eventId )  {
        try {
            Database database = DatabaseManager.getInstance().getDatabase();

            Document evenDoc = database.getExistingDocument(eventId);
            if (evenDoc != null) {
                evenDoc.delete();
            }

            String userDataId = userDataDocId(eventId);
            Document userDoc = database.getExistingDocument(userDataId);
            if(userDoc != null) {
                userDoc.delete();
            }

            String adminId = adminDataDocId(eventId);
            Document adminDoc = database.getExistingDocument(adminId);
            if(adminDoc != null) {
                adminDoc.delete();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

	/**
	 * Updates user data by its stored id. If the document is missing, this is logged and it is
	 * recreated under the derived id through putUserData.
	 */
	public final void updateUserData(final EvgenieEventUserData userData){
        Database database = DatabaseManager.getInstance().getDatabase();
        final Document userDoc = database.getExistingDocument(userData.getId());
        if(userDoc != null) {
            try {
                userDoc.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRevision) {
                        Map<String, Object> existingMap = newRevision.getUserProperties();
                        existingMap.putAll(userData);
                        // the reminders are written as a list, as putUserData does
                        existingMap.put("alarms", new ArrayList<EvEventReminder>(userData.getAlarms()));
                        DocumentUtils.updateRevisionProperties(newRevision, existingMap);
                        return true;
                    }
                });
            } catch (CouchbaseLiteException e) {
                log.error(e.getMessage(), e);
            }
        } else {
            log.warn("Can't find EventUserData " + userData.getId());
            putUserData(userData);
        }
	}

    /**
     * Writes only the "start" and "end" values into the stored event-data document, looked up by
     * the event-data id, and leaves every other key untouched.
     */
    public final void updateTimes(final EvEvent event){
        Database database = DatabaseManager.getInstance().getDatabase();
        final Document userDoc = database.getExistingDocument(event.getEventData().getId());
        if(userDoc != null) {
            try {
                userDoc.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRevision) {
                        Map<String, Object> existingMap = newRevision.getUserProperties();
                        existingMap.put("start", event.getEventData().getStart());
                        existingMap.put("end", event.getEventData().getEnd());
                        DocumentUtils.updateRevisionProperties(newRevision, existingMap);
                        return true;
                    }
                });
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        } else {
            log.warn("Can't find EventData " + event.getEventData().getId());
        }
    }

	/**
	 * Lays all eventData keys over the stored event document. Unlike updateEvent, it does no
	 * stripping, sets no update date and does no conflict merging. A missing document is skipped
	 * silently.
	 */
	public final void updateEventData(final EvgenieEventData eventData){
        try {
            Database database = DatabaseManager.getInstance().getDatabase();
            final Document eventDoc = database.getExistingDocument(eventData.getId());
            if(eventDoc != null) {
                eventDoc.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRevision) {
                        Map<String, Object> existingMap = newRevision.getUserProperties();
                        existingMap.putAll(eventData);
                        DocumentUtils.updateRevisionProperties(newRevision, existingMap);
                        return true;
                    }
                });
            }
        } catch(Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Returns null when the admin document does not exist or has no current revision.
     */
    public static EvgenieEventAdminData getAdminData(String eventId) {
        EvgenieEventAdminData adminData = null;
        String adminDataId = adminDataDocId(eventId);
        Document adminDoc = DatabaseManager.getInstance().getDatabase().getExistingDocument(adminDataId);
        if(adminDoc != null && adminDoc.getCurrentRevision() != null) {
            adminData = new EvgenieEventAdminData(adminDoc.getProperties());
        }
        return adminData;
    }

    /**
     * Filters all stored events in memory.
     */
    public static HashMap<String, EvEvent> findEventsByFilter(EventDraft draft){
        Set<EvEvent> events = getAllEvents();
        HashMap<String, EvEvent> matches = new HashMap<String, EvEvent>();
        for(EvEvent strawEvent : events) {
            if(matchesFilter(strawEvent, draft)){
                matches.put(strawEvent.getId(), strawEvent);
            }
        }
        return matches;
    }

    /**
     * Criteria are combined with AND, and each one is skipped when unset. A non-empty draft.title
     * alone decides the result and ignores every later criterion. The summary is checked only when
     * there is no title, and coordinates take precedence over a location name.
     */
    private static boolean matchesFilter(EvEvent strawEvent, EventDraft draft) {
        if (draft.title != null && !"".equals(draft.title)) {
            // NFD splits accented letters into a base letter plus combining marks. The marks are
            // then dropped as non-ASCII and the text is lowercased, so "Café Rouge" becomes "cafe
            // rouge" and "CAFE" matches it as a substring.
            String strawTitle =  Normalizer.normalize(strawEvent.getTitle(), Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "").toLowerCase();
            String wantedTitle =  Normalizer.normalize(draft.title, Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "").toLowerCase();

            // special case - allow 'draft.title' to match the event's location name also!
            boolean matches_ = false;
            // If the wanted title normalizes to nothing, for example text made only of non-ASCII
            // characters, indexOf finds the empty string at 0 and every event matches.
            if (strawTitle.indexOf(wantedTitle) >= 0) {
                matches_ = true;
            }
            if (matches_) {
                matches_ = true;
            } else if (strawEvent.getLocation() != null && strawEvent.getLocation().getName() != null && !"".equals(strawEvent.getLocation().getName())) {
                String strawLocationName =  Normalizer.normalize(strawEvent.getLocation().getName(), Normalizer.Form.NFD)
                        .replaceAll("[^\\p{ASCII}]", "").toLowerCase();
                if (strawLocationName.indexOf(wantedTitle) >= 0) {
                    matches_ = true;
                }
            }

            // a title filter alone decides the match
            return matches_;
        } else if (draft.summary != null && !"".equals(draft.summary)) {
            String strawTitle =  Normalizer.normalize(strawEvent.getTitle(), Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "").toLowerCase();
            String wantedSummary =  Normalizer.normalize(draft.summary, Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "").toLowerCase();

            // The summary is matched against the event title, normalized the same way.
            if (strawTitle.indexOf(wantedSummary) < 0) {
                return false;
            }
        }

        // Computes the great-circle (haversine) distance in meters with an earth radius of 6371000
        // and compares it with draft.radius. Example: two points 0.01 degrees of latitude apart
        // are about 1112 m apart, so a radius of 1000 rejects the event.
        if(draft.latitude != null && draft.longitude != null){
            // An event without both coordinates never passes a coordinate filter.
            if(strawEvent.getLocation()==null || strawEvent.getLocation().getLongitude() == null
                    || strawEvent.getLocation().getLatitude() == null) {
                return false;
            }
            double lat1 = strawEvent.getLocation().getLatitude();
            double lon1 = strawEvent.getLocation().getLongitude();
            double lat2 = draft.latitude;
            double lon2 = draft.longitude;

            double R = 6371000; // radius of the earth in meters
            double dLat = Math.toRadians(lat2-lat1);
            double dLon = Math.toRadians(lon2-lon1);
            double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                    Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                            Math.sin(dLon/2) * Math.sin(dLon/2);
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
            float distance = (float)(R * c);

            if(distance > draft.radius) {
                return false;
            }

        } else if(draft.location != null && !"".equals(draft.location)) {
            if(strawEvent.getLocation()==null || strawEvent.getLocation().getName() == null) {
                return false;
            }

            String strawName =  Normalizer.normalize(strawEvent.getLocation().getName(), Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "").toLowerCase();
            String targetName =  Normalizer.normalize(draft.location, Normalizer.Form.NFD)
                    .replaceAll("[^\\p{ASCII}]", "").toLowerCase();

            if(strawName.indexOf(targetName) < 0 ) {
                return false;
            }
        }
        boolean matches;

        // Each settings list passes the event if any entry's getValue() equals the matching event
        // field; a null or empty list sets no restriction. generalSettings checks nature,
        // syncSettings checks life, displaySettings checks confidentiality, and
        // notificationSettings checks type.
        if(draft.generalSettings != null && draft.generalSettings.size() > 0) {
            matches = false;
            for(int i = 0; i < draft.generalSettings.size(); i++ ) {
                if (draft.generalSettings.getItem(i).getValue().equals(strawEvent.getNature())) {
                    matches = true;
                    break;
                }
            }
            if(!matches){
                return false;
            }
        }

        if(draft.syncSettings != null && draft.syncSettings.size() > 0) {
            matches = false;
            for(int i = 0; i < draft.syncSettings.size(); i++ ) {
                if (draft.syncSettings.getItem(i).getValue().equals(strawEvent.getLife())) {
                    matches = true;
                    break;
                }
            }
            if(!matches){
                return false;
            }
        }

        if(draft.displaySettings != null && draft.displaySettings.size() > 0) {
            matches = false;
            for(int i = 0; i < draft.displaySettings.size(); i++ ) {
                if (draft.displaySettings.getItem(i).getValue().equals(strawEvent.getConfidentiality())) {
                    matches = true;
                    break;
                }
            }
            if(!matches){
                return false;
            }
        }

        if(draft.notificationSettings != null && draft.notificationSettings.size() > 0) {
            matches = false;
            for(int i = 0; i < draft.notificationSettings.size(); i++ ) {
                if (draft.notificationSettings.getItem(i).getValue().equals(strawEvent.getType())) {
                    matches = true;
                    break;
                }
            }
            if(!matches){
                return false;
            }
        }

        // Passes when any address-book email is found among the event's invitees by findAttendee.
        if(draft.addressBookEntries != null && draft.addressBookEntries.size() > 0 ) {
            matches = false;
            InviteeList inviteeList = strawEvent.getInvitees();
            for(int i = 0; i < draft.addressBookEntries.size(); i++ ) {
                if (inviteeList.findAttendee(draft.addressBookEntries.get(i).getEmail()) != null) {
                    matches = true;
                    break;
                }
            }
            if(!matches){
                return false;
            }
        }

        // Only the event start is tested: startTime is inclusive and endTime is exclusive. Example
        // with 09:00 to 10:00: an event starting at 09:00 passes and one starting at 10:00 fails,
        // whatever its end.
        if(draft.startTime != null) {
            if(strawEvent.getStart().getTime() < draft.startTime.getTime()){
                return false;
            }
        }

        if(draft.endTime != null){
            if(strawEvent.getStart().getTime() >= draft.endTime.getTime()){
                return false;
            }
        }

        return true;
    }

    /**
     * Saves the device data first and then notifies with the pull event, so listeners read the
     * saved state.
     */
    public static void storePulledEvent(EventDeviceData savedData, DocumentPullEvent pullEvent) {
        DataAccess.getInstance().saveEventDeviceData(savedData);
        DatabaseManager.getInstance().notifyChanged(pullEvent);
    }

    /**
     * Returns the events created in the given window, using the "EVENT_CREATION_DATE" view, whose
     * mapper is built with this store. The end key is exclusive. Returns null if the query fails.
     */
    public final List<EvEvent> getEventsCreatedBetween(Date start, Date end) {

        List<EvEvent> events = null;
        try {
            Database db = DatabaseManager.getInstance().getDatabase();
            View view = db.getView("EVENT_CREATION_DATE");
            if (view.getMap() == null) {
                Mapper mapper = new EventsByCreationDateMapper(this);
                view.setMap(mapper, "1");
            }
            Query query = view.createQuery();
            query.setIncludeDeleted(false);
            // Keys are arrays led by the creation time in milliseconds, so the range is decided by
            // that first element.
            query.setStartKey(new Object[] { start.getTime(), "" });
            query.setEndKey(new Object[] { end.getTime(), DocumentUtils.EMPTY_PLACEHOLDER });
            query.setInclusiveEnd(false);

            QueryEnumerator enumerator = query.run();
            events = new ArrayList<EvEvent>();
            while (enumerator.hasNext()) {
                QueryRow row = enumerator.next();
                Document doc = row.getDocument();
                EvgenieEventData eventData = new EvgenieEventData(doc.getProperties());
                events.add(assembleEvent(eventData));
            }
        } catch (CouchbaseLiteException e) {
            log.error(e.getMessage(), e);
            events = null;
        }
        return events;
    }

    /**
     * Builds a query over "EVENT_RELATED_DOCS", which indexes every document that has an "eventId"
     * under [eventId, docId]. Both the user-data and admin documents set eventId, so both appear.
     * The caller supplies the key range.
     */
    private static Query buildRelatedDocsQuery() {
        View view = DatabaseManager.getInstance().getDatabase().getView("EVENT_RELATED_DOCS");
        if (view.getMap() == null) {
            Mapper mapper = new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String parentId;
                    parentId = (String) document.get("eventId");
                    if(parentId != null) {
                        emitter.emit(new Object[]{parentId,document.get("_id")}, document);
                    }
                }
            };
            view.setMap(mapper, "1");
        }
        Query query = view.createQuery();
        query.setIncludeDeleted(false);
        query.setPrefetch(true);
        return query;

    }

    /**
     * Returns every document whose "eventId" equals eventId. Returns null on any failure and an
     * empty list when none match.
     */
    public static List<Document> getRelatedDocuments( String eventId) {
        List<Document> docs = null;
        try {
            Query query = buildRelatedDocsQuery();
            query.setIncludeDeleted(false);
            query.setStartKey(new String[]{eventId, ""});
            query.setEndKey(new String[]{eventId, DocumentUtils.EMPTY_PLACEHOLDER});

            QueryEnumerator enumerator = query.run();
            docs = new ArrayList<Document>();
            while (enumerator.hasNext()) {
                QueryRow row = enumerator.next();
                Document doc = row.getDocument();
                docs.add(doc);
            }
        } catch (Exception e ) {
            log.error(e.getMessage(), e);
            docs = null;
        }
        return docs;
    }

    /**
     * Predicate over "EVENT_START" rows. getEventsBetween calls matchesRange on it directly.
     */
    private static final class TimeRangeFilter implements CollectionUtils.Predicate<QueryRow> {
        private final long start;
        private final long end;
        /**
         * The only constructor sets this to false, so matchesRange always uses the containment
         * test.
         */
        private final boolean anyOverlap;

        public TimeRangeFilter(final long start, final long end) {
            this.start = start;
            this.end = end;
            this.anyOverlap = false;
        }

        @Override
        public boolean apply(final QueryRow type) {
            return matchesRange(type);
        }

        public boolean matchesRange(QueryRow row) {
            Object startObj;
            long eventStart = 0;
            long eventEnd = 0;

            // Numbers read back from stored JSON may arrive as Long or Double, and a Double is
            // truncated by longValue. A missing or other-typed value leaves 0.
            startObj = ((Map<String,Object>)row.getValue()).get("start");
            if(startObj instanceof Long) {
                eventStart = (Long) startObj;
            } else if (startObj instanceof Double) {
                eventStart = ((Double) startObj).longValue();
            }

            Object endObj = ((Map<String,Object>)row.getValue()).get("end");
            if(endObj instanceof Long) {
                eventEnd = (Long)endObj;
            } else if (endObj instanceof Double) {
                eventEnd = ((Double) endObj).longValue();
            }

            long tempStart, tempEnd;

            tempStart = eventStart;
            tempEnd = eventEnd;

            if(anyOverlap ) {
                return tempStart <= end || tempEnd >= start;
            } else {
                // Containment test with inclusive bounds. Example with start=1000 and end=5000: an
                // event from 1000 to 5000 passes; one from 999 to 3000 fails.
                return tempStart >= start && tempStart <= end && tempEnd >= start && tempEnd <= end;
            }
        }

    }

}
