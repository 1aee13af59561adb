/*
 * Plain mutable holder for one notification. The constructor sets only its date, and every other
 * field keeps its Java default of 0, false or null until its setter runs. Each field has a
 * matching getter and setter, so callers fill and read it one field at a time.
 */
package com.alnomex.evgenie.model;

/**
 * A notification kept in the local database (table NOTIFICATION); the type tells its kind (see
 * EvEventNotificationFactory). The title and message are not stored.
 */
public class EvEventNotification {
    /**
     * 0 until setId is called; the constructor does not assign it.
     */
    private long id;
    /**
     * The kind code; it stays 0 until setType is called.
     */
    private int type;
    private String eventId;
    private String eventTitle;
    /**
     * The only field the constructor sets; setDate can change it later.
     */
    private long date;
    /**
     * Separate from date, and 0 until setEventStartDate is called.
     */
    private long eventStartDate;
    private String subject;
    private String content;
    private String message;
    /**
     * Free-form string, null until setExtraData is called.
     */
    private String extraData;
    /**
     * Starts false for every new instance.
     */
    private boolean handled;

    public EvEventNotification(long date) {
        this.date = date;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getEventStartDate() {
        return eventStartDate;
    }

    public void setEventStartDate(long eventStartDate) {
        this.eventStartDate = eventStartDate;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
