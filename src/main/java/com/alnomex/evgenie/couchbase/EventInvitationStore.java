/*
 * Persists event invitations as Couchbase Lite documents, one per event and invitee email, and
 * reads them back. Saves build the document id from the event id and email, so repeated saves for
 * the same pair land on one document. The update, mark-viewed and delete methods find the document
 * through the invitation's stored id instead. Listing uses a map view keyed by event id and email,
 * and the current user's lookup tries each active account email against the built id. Failures are
 * logged and swallowed, so callers see null results or silent no-ops.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EventInvitation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventInvitationStore {
    private static final Logger logger = LoggerFactory.getLogger(EventInvitationStore.class);
    /**
     * Returns one event's invitations keyed by email: an empty map when none match and null when
     * the query fails. Rows with a null email are skipped, and when two rows share an email the
     * later one replaces the earlier.
     */
    public static Map<String, EventInvitation> getInvitationsForEvent(String eventId) {
        View view = DatabaseManager.getInstance().getDatabase().getView("EVENT_INVITATION");
        // The map function is installed only once per view. Its version string "1" must change if
        // the emitting logic changes, or Couchbase Lite keeps the index built by the old function.
        if (view.getMap() == null) {
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> doc, Emitter emitter) {
                    String docType = (String) doc.get("docType");
                    if ("EventInvitation".equals(docType)) {
                        String id = (String) doc.get("eventId");
                        String email = (String) doc.get("email");
                        if (id != null && email != null) {
                            final Object[] key = new Object[]{id, email};
                            emitter.emit(key, doc);
                        }
                    }
                }
            }, "1");
        }
        // Both bounds share eventId as their first element, so the range covers only this event's
        // rows, with emails between "" and DocumentUtils.EMPTY_PLACEHOLDER.
        final String[] startingKey = new String[]{eventId, ""};
        final String[] endingKey = new String[]{eventId, DocumentUtils.EMPTY_PLACEHOLDER};
        final Query query = view.createQuery();
        query.setIncludeDeleted(false);
        query.setStartKey(startingKey);
        query.setEndKey(endingKey);
        try {
            Map<String, EventInvitation> result = new HashMap<>();
            QueryEnumerator enumerator = query.run();
            while (enumerator.hasNext()) {
                QueryRow row = enumerator.next();
                Document doc = row.getDocument();
                EventInvitation item = new EventInvitation(doc.getProperties());
                if (item.getEmail() != null) {
                    result.put(item.getEmail(), item);
                }
            }
            return result;
        } catch (CouchbaseLiteException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }


    /**
     * Build an id based on docType@@eventID@@email
     */
    private static String buildInvitationId(String email, String eventID) {
        // A null eventID is only logged; string concatenation then writes it as "null", giving
        // "EventInvitation@@null@@" followed by the email.
        if (eventID == null) {
            logger.warn("event Id : " + null);
        }
        return "EventInvitation@@" + (eventID) + "@@" + email;
    }

    /**
     * Creates or updates the document for this email and event; errors are only logged, so the
     * caller gets no signal that nothing was written.
     */
    public static void saveInvitation(final EventInvitation invitation, String eventID) {
        try {
            String id = buildInvitationId(invitation.getEmail(), eventID);
            Document existingDoc = DatabaseManager.getInstance().getDatabase().getExistingDocument(id);
            if (existingDoc == null) {
                Document document = DatabaseManager.getInstance().getDatabase().getDocument(id);
                // The invitation map itself becomes the new document's properties, and its id is
                // set afterwards from the document.
                document.putProperties(invitation);
                invitation.setId(document.getId());
            } else {
                // The update runs inside a DocumentUpdater, so the change is written as a new
                // revision on top of the current one; returning true tells Couchbase Lite to save
                // it.
                existingDoc.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRev) {
                        DocumentUtils.updateRevisionProperties(newRev, invitation);
                        return true;
                    }
                });
            }
        } catch (CouchbaseLiteException e) {
            logger.error(e.getMessage(), e);
        }
    }
    /**
     * Sets the response on the in-memory invitation first, so the object changes even when the
     * document is missing or the write fails. The document is found by the invitation's stored id.
     */
    public final void updateInvitationResponse(EventInvitation invitation, final EnumInvitationResponse response) {
        invitation.setInvitationResponse(response);
        try {
            Document existingDoc = DatabaseManager.getInstance().getDatabase().getExistingDocument(invitation.getId());
            if (existingDoc != null) {
                existingDoc.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRev) {
                        // Only invitationResponse is replaced; other stored properties carry over
                        // from the current revision.
                        Map<String, Object> propertiesMap = newRev.getUserProperties();
                        propertiesMap.put("invitationResponse", response);
                        DocumentUtils.updateRevisionProperties(newRev, propertiesMap);
                        return true;
                    }
                });
            } else {
                logger.warn("Can't find EventInvitation " + invitation.getId());
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }
    /**
     * Same flow as updateInvitationResponse, but writes both invitationResponse and
     * invitationState in one revision.
     */
    public final void updateInvitationResponseAndState(EventInvitation invitation, final EnumInvitationResponse response, final EventInvitation.EnumInvitationState state) {
        invitation.setInvitationResponse(response);
        invitation.setState(state);
        try {
            Document existingDoc = DatabaseManager.getInstance().getDatabase().getExistingDocument(invitation.getId());
            if (existingDoc != null) {
                existingDoc.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRev) {
                        Map<String, Object> propertiesMap = newRev.getUserProperties();
                        propertiesMap.put("invitationResponse", response);
                        propertiesMap.put("invitationState", state);
                        DocumentUtils.updateRevisionProperties(newRev, propertiesMap);
                        return true;
                    }
                });
            } else {
                logger.warn("Can't find EventInvitation " + invitation.getId());
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }
    /**
     * Sets VIEWED both in memory and in the stored document; a missing document is only logged.
     */
    public final void markInvitationViewed(EventInvitation invitation) {
        invitation.setState(EventInvitation.EnumInvitationState.VIEWED);
        try {
            Document existingDoc = DatabaseManager.getInstance().getDatabase().getExistingDocument(invitation.getId());
            if (existingDoc != null) {
                existingDoc.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRev) {
                        Map<String, Object> propertiesMap = newRev.getUserProperties();
                        propertiesMap.put("invitationState", EventInvitation.EnumInvitationState.VIEWED);
                        DocumentUtils.updateRevisionProperties(newRev, propertiesMap);
                        return true;
                    }
                });
            } else {
                logger.warn("Can't find EventInvitation " + invitation.getId());
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }
    /**
     * A null invitation or a missing document leaves the store untouched; otherwise delete marks
     * the document deleted with a new revision.
     */
    public static void deleteInvitation(EventInvitation invitation) {
        if (invitation != null) {
            try {
                Document existingDoc = DatabaseManager.getInstance().getDatabase().getExistingDocument(invitation.getId());
                if (existingDoc != null) {
                    existingDoc.delete();
                } else {
                    logger.warn("Can't find EventInvitation " + invitation.getId());
                }
            } catch (CouchbaseLiteException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }
    /**
     * Builds the id for each active account email in turn and returns the first document that
     * exists. Returns null when no email matches or on any error.
     */
    public static EventInvitation findInvitationForEvent(String eventID) {
        Document existingDoc;
        try {
            Iterator<String> it = AccountFacade.getActiveEmails().iterator();
            while (it.hasNext()) {
                String email = it.next();
                existingDoc = DatabaseManager.getInstance().getDatabase().getExistingDocument(buildInvitationId(email, eventID));
                if (existingDoc != null) {
                    return new EventInvitation(existingDoc.getProperties());
                }
            }
            return null;
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return null;
    }
    /**
     * Merges every entry of the invitation map over the stored properties, so keys absent from the
     * invitation keep their stored values instead of being removed.
     */
    public final void updateInvitation(EventInvitation invitation) {
        try {
            Document existingDoc = DatabaseManager.getInstance().getDatabase().getExistingDocument(invitation.getId());
            if (existingDoc != null) {
                existingDoc.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRev) {
                        Map<String, Object> propertiesMap = newRev.getUserProperties();
                        propertiesMap.putAll(invitation);
                        DocumentUtils.updateRevisionProperties(newRev, propertiesMap);
                        return true;
                    }
                });
            } else {
                logger.warn("Can't find EventInvitation " + invitation.getId());
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }
}
