package com.alnomex.evgenie.model;

/**
 * Observer event sent after the pull state of a document was stored.
 */
public class DocumentPullEvent {
    private final String docId;
    private final String eventId;
    private final String docType;

    public DocumentPullEvent(String docId, String eventId, String docType) {
        this.docId = docId;
        this.eventId = eventId;
        this.docType = docType;
    }
}
