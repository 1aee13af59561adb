/*
 * Command record kept in the same map-backed document form as the other models: create fills in
 * the command type, the document type and creator data, while the map constructor wraps stored
 * fields. The command type sits under the commandType key and is always read back as an enum.
 */
package com.alnomex.evgenie.model;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteCommand extends CouchbaseDocument {

	public enum EnumCommandType {
		PURGE_EVENT, UNKNOWN
	}

	private static final Logger logger = LoggerFactory.getLogger(RemoteCommand.class);
	public static String DOC_TYPE = "RemoteCommand";

	protected RemoteCommand() {
		super();
	}

	public RemoteCommand(Map<String, Object> wrapped) {
		super(wrapped);
	}

	public static RemoteCommand create(EnumCommandType commandType) {
		RemoteCommand result = new RemoteCommand();
		result.setCommandType(commandType);
		result.setDocType(DOC_TYPE);
		result.setCreatorData();
		return result;
	}

	/**
	 * A String value is parsed and written back as the enum, so later reads take the first branch;
	 * a missing key, another type, or a name matching no constant yields UNKNOWN.
	 */
	public EnumCommandType getCommandType() {
		EnumCommandType result;
		try {
			Object comp = this.get("commandType");
			if (comp != null) {
				if (comp instanceof EnumCommandType) {
					result = (EnumCommandType) comp;
				}
				else if (comp instanceof String) {
					result = EnumCommandType.valueOf((String) comp);
					setCommandType(result);
				}
				else {
					result = EnumCommandType.UNKNOWN;
				}
			}
			else {
				result = EnumCommandType.UNKNOWN;
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			result = EnumCommandType.UNKNOWN;
		}
		return result;
	}

	public void setCommandType(EnumCommandType commandType) {
		this.put("commandType", commandType);
	}

}
