/*
 * Stores the configuration version number under "version", which callers can compare with
 * CURRENT_VERSION. Both constructors set docType, so the type is fixed even when loaded from data.
 */
package com.alnomex.evgenie.model;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines an ConfigVersion.
 *
 */
public class ConfigVersion extends CouchbaseDocument {

	public static final String DOC_TYPE = "ConfigVersion";
	public static final String KEY_VERSION = "version";
	
	/** The current configuration version */
	public static final int CURRENT_VERSION = 1;
	
	private static final Logger logger = LoggerFactory.getLogger(ConfigVersion.class);	
	
	private ConfigVersion() {
		super();
		setDocType(DOC_TYPE);
	}
	
	public ConfigVersion(Map<String, Object> data) {
		super(data);
		setDocType(DOC_TYPE);
	}

	public int getVersion() {
		// Integer and Double are accepted, since numbers can come back as either from stored data,
		// e.g. 1.0 gives 1. A missing value or any other type gives 0.
		int version = 0;
		Object data = get(KEY_VERSION);
		if(data == null) {
			version = 0;
		} else {
			try {
				if(data instanceof Integer)
					version = ((Integer)data).intValue();
				else if(data instanceof Double)
					version = (int)((Double)data).doubleValue();
				else
					version = 0;
			} catch(Exception e) {
				logger.error(e.getMessage(), e);
				version = 0;
			}
		}
		
		return version;
	}

	public void setVersion(int version) {
		put(KEY_VERSION, version);
	}
}
