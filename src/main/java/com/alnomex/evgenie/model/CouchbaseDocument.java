package com.alnomex.evgenie.model;

import com.alnomex.evgenie.account.manager.AccountFacade;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base document backed by a map; every field is a map entry keyed by the constants below.
 */
public abstract class CouchbaseDocument extends HashMap<String, Object> implements HasId {

	/** The key which identifies the document ID in Couchbase */
	public static final String KEY_ID = "_id";
	
	/** The key which identifies the creation date in Couchbase */
	public static final String KEY_CREATION_DATE = "creationDate";
	
	/** The key which identifies the update date in Couchbase */
	public static final String KEY_UPDATE_DATE = "updateDate";

	/** The key which identifies the id of the user who created the document in Couchbase */
	public static final String KEY_CREATOR_ID = "docCreator";

	/** The key which identifies the type of the document in Couchbase */
	public static final String KEY_DOC_TYPE = "docType";

	/** The key which identifies the event ID */
	public static final String KEY_EVENT_ID = "eventId";
	
	/** The key which identifies whether an entity has been handled */
	public static final String KEY_CHAN_HANDLED = "chan_handled";

	/** The key which identifies whether an entity is locked */
	public static final String KEY_LOCKED = "locked";

	/** The key which identifies whether an entity is archived */
	public static final String KEY_ARCHIVED = "archived";

	private static final String KEY_REVISION_ID = "_rev";

	private static final String KEY_DID = "did";

	private static final String KEY_ERROR_MSG = "errorMsg";
	
	/** The key which identifies the creator's e-mail address */
	private static final String KEY_CREATOR_MAIL = "creatorMail";	
	
	/** The key which identifies the creator's name in Couchbase */	
	private static final String KEY_CREATOR_NAME = "creatorName";
	
	private static final Logger logger = LoggerFactory.getLogger(CouchbaseDocument.class);


	protected CouchbaseDocument() {
		super();
	}
	
	/**
	 * Copies the given entries into a new map; the values themselves are not copied.
	 */
	public CouchbaseDocument(Map<String, Object> data) {
		super();
		putAll(data);
	}
	
	@Override
	public String getId() {
		return (String)get(KEY_ID);
	}

	/** Sets the document ID; a null ID also removes the revision ID. */
	public void setId(String id) {
		if(id == null) {
			remove(KEY_ID);
			remove(KEY_REVISION_ID);
		} else {
			put(KEY_ID, id);
		}		
	}

	public String getDocType() {
		return (String)get(KEY_DOC_TYPE);
	}

	protected void setDocType(String docType) {
		put(KEY_DOC_TYPE, docType);
	}
	
	public String getCreatorId() {
		return (String)get(KEY_CREATOR_ID);
	}

	private void setCreatorId(String uuid) {
		put(KEY_CREATOR_ID, uuid);
	}
	
	/**
	 * Creator fields are set only when a device UUID exists; failures are logged, and the stack
	 * trace is dropped.
	 */
	protected void setCreatorData() {
		try {
			String creatorId = AccountFacade.getDeviceUuid();
			AddressBookPersonEntry abpe = AccountFacade.createAddressBookEntry();
			if(creatorId != null) {
				setCreatorId(creatorId);
				setCreatorEmail(abpe.getEmail());
				setCreatorName(abpe.getName());
			}
		} catch(Exception e) {
			logger.error(e.getMessage());
		}
	}

	private void setCreatorEmail(String email) {
		put(KEY_CREATOR_MAIL, email);		
	}
	
	public String getCreatorMail() {
		return (String)get(KEY_CREATOR_MAIL);
	}
	
	private void setCreatorName(String name) {
		put(KEY_CREATOR_NAME, name);		
	}
	
	public String getCreatorName() {
		return (String)get(KEY_CREATOR_NAME);
	}
	
	public String getNonEmptyCreatorName() {
		String creatorName = getCreatorName();
		if((creatorName == null) || ("".equals(creatorName.trim()))) {
			creatorName = getCreatorMail();			
		}
		return creatorName;
	}
	
	protected int getNotNullInt(String key, int defaultInt) {
		
		int intValue = defaultInt;
		Object data = get(key);
		if (data != null) {
			try {
				// Integer, Long and Double are all narrowed to int; any other type keeps the
				// default.
				if(data instanceof Integer)
					intValue = (Integer)data;
				else if(data instanceof Long)
					intValue = (data != null) ? ((Long)data).intValue() : null;
				else if(data instanceof Double)
					intValue = (data != null) ? ((Double)data).intValue() : null;
			} catch(Exception e) {
				logger.error(e.getMessage(), e);
			}	
		}

		return intValue;
	}
	
	protected int getNotNullInt(String key) {
		return getNotNullInt(key, 0);
	}

	/**
	 * A date stored in another form is replaced by the parsed Date, so later reads skip the
	 * parsing.
	 */
	protected Date getDateValue(String key) {
		Date date = getDateFromMap(this, key);
		
		if (date == null) {
			date = null;
		} else {
			Object data = get(key);
			if (! (data instanceof Date)) {
				if (date != null) put(key, date);
			}
		}
		return date;
	}
	
	/** Utility, reads a date from a plain map */
	public static Date getDateFromMap(Map<String, Object> map, String key) {
		Object data = map.get(key);
		Date date;
		if (data == null) {
			date = null;
		} else if (data instanceof java.util.Date) {
			date = (java.util.Date) data;
		} else if (data instanceof Long) {
			date = new java.util.Date((Long)data);
		} else if (data instanceof Double) {
			double milliseconds = ((Double)data).doubleValue();
			date = new java.util.Date((long)milliseconds);
		} else {				
			try {
				date = new java.util.Date(Long.parseLong(data.toString()));
			} catch(Exception e) {
				logger.error(e.getMessage(), e);
				date = null;
			}
		}
		return date;
	}

	public Date getUpdateDate() {
		return getDateValue(KEY_UPDATE_DATE);
	}
	
	/**
	 * A null date is ignored, so the stored update date is never cleared here.
	 */
	public void setUpdateDate(Date date) {
		if (date != null) {
			put(KEY_UPDATE_DATE, date);
		}
	}

	public String getRevisionId() {
		return (String)get(KEY_REVISION_ID);
	}

	
	public String getDid() {
		return (String)get(KEY_DID);
	}
	
	public String getErrorMsg() {
		return (String)get(KEY_ERROR_MSG);
	}
	
	public void setErrorMsg(String errorMsg) {
		put(KEY_ERROR_MSG, errorMsg);
	}
	
	public void setChanHandled() {
		// Stores TRUE, so isChanHandled returns true right after this call.
		put(KEY_CHAN_HANDLED, Boolean.TRUE);
	}
	
	public boolean isChanHandled() {
		try {
			Object chanHandledValue = get(KEY_CHAN_HANDLED);
			if (chanHandledValue == null) {
				return false;
			} else if (chanHandledValue instanceof Boolean) {
				return ((Boolean)chanHandledValue).booleanValue();
			} else {
				// Non-boolean values go through Boolean.valueOf, so only the text "true" in any
				// case reads as true.
				return Boolean.valueOf(chanHandledValue.toString()).booleanValue();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}
	
	public void setLocked(boolean locked) {
		put(KEY_LOCKED, locked);
	}
	
	public boolean isLocked() {
		try {
			Object lockedValue = get(KEY_LOCKED);
			if (lockedValue == null) {
				return false;
			} else if (lockedValue instanceof Boolean) {
				return ((Boolean)lockedValue).booleanValue();
			} else {
				return Boolean.valueOf(lockedValue.toString()).booleanValue();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}
	
	public boolean isArchived() {
		Object data = get(KEY_ARCHIVED);
		return data == null ? false : ((data instanceof Boolean) ? (Boolean)data : false);
	}

	public void setArchived(boolean archived) {
		put(KEY_ARCHIVED, archived);
	}

}
