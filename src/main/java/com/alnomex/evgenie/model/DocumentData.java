package com.alnomex.evgenie.model;

/**
 * Last known hash of one document (table DOCUMENT_DATA), used to tell real changes from repeats.
 */
public class DocumentData {
    private String docId;
    private String hash;

    public static DocumentData create(String docId, String hash) {
        DocumentData data = new DocumentData();
        data.setDocId(docId);
        data.setHash(hash);
        return data;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
