/*
 * Mutable record of one document's push state: the document id together with its event id,
 * document type and state. The no-argument constructor leaves every field at its default, to be
 * filled through setters. The four-argument constructor sets id, event, type and state, but leaves
 * creationDate at 0 and rowId null.
 */
package com.alnomex.evgenie.model;

/**
 * Push state of one local document (table PUSH_CHANGE_STATE): CHANGED while the push still has it
 * pending, SYNCED once pushed.
 */
public class DocumentPushChangeState {

    public enum ENUM_CHANGE_STATE {
        CHANGED,
        SYNCED
    }

    private String docId;
    private String eventId;
    private String docType;
    /**
     * Null when the no-argument constructor is used, until setState is called.
     */
    private ENUM_CHANGE_STATE state;
    /**
     * 0 unless setCreationDate is called; neither constructor assigns it.
     */
    private long creationDate;
    private String rowId;

    public DocumentPushChangeState() {
    }

    public DocumentPushChangeState(String docId, String eventId, String docType, ENUM_CHANGE_STATE state) {
        this.docId = docId;
        this.eventId = eventId;
        this.docType = docType;
        this.state = state;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public ENUM_CHANGE_STATE getState() {
        return state;
    }

    public void setState(ENUM_CHANGE_STATE state) {
        this.state = state;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }
}
