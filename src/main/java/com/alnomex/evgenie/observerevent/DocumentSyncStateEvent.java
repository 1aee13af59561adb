package com.alnomex.evgenie.observerevent;

/**
 * Observer event: the push state of a document changed.
 */
public class DocumentSyncStateEvent {
    private final String docId;
    private final String eventId;

    public DocumentSyncStateEvent(String docId, String eventId) {
        this.docId = docId;
        this.eventId = eventId;
    }

    public String getDocId() {
        return docId;
    }
}
