/*
 * Holds the fields shared by contribution documents: event id, a posted flag, a share state and
 * the event state at sharing time. The share state is an int with sentinel values. A missing state
 * reads as SHARE_STATE_NEW (-1), -7 marks to be done, and any positive value counts as handled; 0
 * is none of the three.
 */
package com.alnomex.evgenie.model;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines the base parent entity for contribution entities.
 *
 */
public class ContributionBase extends CouchbaseDocument {
	
	private static final Logger logger = LoggerFactory.getLogger(ContributionBase.class);

	public static final String KEY_POSTED = "posted";
	public static final String KEY_SHARE_STATE = "shareState";
	public static final String KEY_EVENT_STATE_WHEN_SHARED = "eventStateWhenShared";
	public static final String KEY_IS_DELETED = "isDeleted";
	/**
	 * Returned by getShareState when no share state is stored, so isNew is true for a fresh
	 * document.
	 */
	public static final int SHARE_STATE_NEW = -1;
	
	/**
	 * Share state 2BD, marking a contribution as still to be done.
	 */
	public static final int SHARE_STATE_TO_BE_DONE = -7;

	public ContributionBase() {
		super();
	}

	public ContributionBase(Map<String, Object> data) {
		super(data);
	}

	public String getEventId() {
		return (String)get("eventId");
	}

	public void setEventId(String eventId) {
		put("eventId", eventId);
	}
	
	public boolean getIs2BD() {
		return getShareState() == SHARE_STATE_TO_BE_DONE;
	}
	
	public void setIs2BD() {
		put(KEY_SHARE_STATE, ContributionBase.SHARE_STATE_TO_BE_DONE);
	}

	public boolean isPosted() {
		Object data = get(KEY_POSTED);
		// A missing flag reads as false; setPosted can only set it to true.
		return data == null ? false : ((Boolean)data).booleanValue();
	}

	public void setPosted() {
		put(KEY_POSTED, true);
	}

	public boolean isNew() {
		return getShareState() == SHARE_STATE_NEW;
	}

	public int getShareState() {
		// The stored value must be an Integer, since it is cast directly.
		return get(KEY_SHARE_STATE) == null ? SHARE_STATE_NEW : (Integer)get(KEY_SHARE_STATE);
	}
	
	public void setShareState(Integer shareState) {
		put(KEY_SHARE_STATE, shareState);
	}
	
	public Integer getEventStateWhenShared() {
		// Returns null when the event state at sharing time was never recorded.
		return (Integer)get(KEY_EVENT_STATE_WHEN_SHARED);
	}
	
	public void setEventStateWhenShared(Integer eventState) {
		put(KEY_EVENT_STATE_WHEN_SHARED, eventState);
	}
	
	public boolean isHandled() {
		// Only positive states count, so both sentinels, -1 and -7, and 0 read as not handled.
		return (getShareState() > 0);
	}

}
