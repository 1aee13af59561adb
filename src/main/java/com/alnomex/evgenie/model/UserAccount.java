/*
 * User account stored as a key-value document: each getter reads a named key and each setter
 * writes it, with enum fields and nested lists rebuilt into typed objects on read. Enum readers
 * accept either the enum or its name, write a parsed name back, and fall back to a default. The
 * password goes to a separate field instead of the map when AccountFacade reports a login.
 * UserEmail and SecretQuestion are plain hash maps with typed accessors.
 */
package com.alnomex.evgenie.model;

import com.alnomex.evgenie.account.manager.AccountFacade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAccount extends CouchbaseDocument implements Serializable {

	private static final Logger logger = LoggerFactory.getLogger(UserAccount.class);
	public static final String DOC_TYPE = "UserAccount";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_MAIN_EMAIL = "mainEmail";

	public static enum EnumUserStatus {
		UNREGISTERED, REGISTERED, ACTIVE, DISABLE, SUSPENDED
	};

	/**
	 * Holds the password only while AccountFacade.isLoggedIn() is true; otherwise it lives in the
	 * map under KEY_PASSWORD, so the two stores can differ if the login state changes between
	 * calls.
	 */
	private String password;

	public UserAccount() {
		super();
		setDocType(DOC_TYPE);
	}

	/**
	 * Unlike the no-arg constructor, this one does not set docType, and it drops any _attachments
	 * entry from this document.
	 */
	public UserAccount(Map<String, Object> wrapped) {
		super(wrapped);
		this.remove("_attachments");
	}

	public static UserAccount create() {
		UserAccount result = new UserAccount();
		result.setCreatorData();
		return result;
	}

	// doc type
	@Override
	public void setDocType(String docType) {
		this.put("docType", docType);
	}

	@Override
	public String getDid() {
		return (String) this.get("did");
	}

	public void setDid(String did) {
		this.put("did", did);
	}

	public String getSalutation() {
		return (String) get("salutation");
	}

	public void setSalutation(String salutation) {
		this.put("salutation", salutation);
	}

	public String getFirstName() {
		return (String) get("firstName");
	}

	public void setFirstName(String firstName) {
		this.put("firstName", firstName);
	}

	public String getLastName() {
		return (String) get("lastName");
	}

	public void setLastName(String lastName) {
		this.put("lastName", lastName);
	}

	public String getCountry() {
		return (String) get("country");
	}

	public void setCountry(String country) {
		this.put("country", country);
	}

	public String getMainEmail() {
		return (String) get("mainEmail");
	}

	public void setMainEmail(String address) {
		this.put("mainEmail", address);
	}

	/**
	 * Converts Map entries of the stored list in place into UserEmail copies and returns that same
	 * stored list, so edits to it change the document; a missing key gives a new empty list that
	 * is not stored. Entries that are neither stay as they are.
	 */
	public List<UserEmail> getOtherEmails() {
		List<UserEmail> result;
		List<Object> comp = (List<Object>) get("otherEmails");
		if (comp == null) {
			result = new ArrayList<UserEmail>();
		}
		else {
			// make sure it contains UserEmail objects
			for (int i = 0; i < comp.size(); i++) {
				Object item = comp.get(i);
				if (!(item instanceof UserEmail)) {
					if (item instanceof Map) {
						comp.set(i, new UserEmail((Map<String, Object>) item));
					}
				}
			}
			result = (List<UserEmail>) get("otherEmails");
		}
		return result;
	}

	public void setOtherEmails(ArrayList<UserEmail> adds) {
		this.put("otherEmails", adds);
	}

	public String getNickname() {
		return (String) get("nickName");
	}

	public void setNickname(String nickname) {
		this.put("nickName", nickname);
	}

	public String getPseudo() {
		return (String) get("pseudo");
	}

	public void setPseudo(String pseudo) {
		this.put("pseudo", pseudo);
	}

	public String getIconUrl() {
		return (String) get("iconUrl");
	}

	public void setIconUrl(String iconUrl) {
		this.put("iconUrl", iconUrl);
	}

	/**
	 * Missing, unreadable or unknown shape names fall back to SQUARE; a parsed name is written
	 * back as the enum.
	 */
	public EnumEvgenieShape getShape() {
		EnumEvgenieShape result;
		try {
			Object comp = this.get("shape");
			if (comp != null) {
				if (comp instanceof EnumEvgenieShape) {
					result = (EnumEvgenieShape) comp;
				}
				else if (comp instanceof String) {
					result = EnumEvgenieShape.valueOf((String) comp);
					setShape(result);
				}
				else {
					result = EnumEvgenieShape.SQUARE;
				}
			}
			else {
				result = EnumEvgenieShape.SQUARE;
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			result = EnumEvgenieShape.SQUARE;
		}
		return result;
	}

	public void setShape(EnumEvgenieShape shape) {
		this.put("shape", shape);
	}

	public int getFillColor() {
		return getNotNullInt("fillColor");
	}

	public void setFillColor(int fillColor) {
		this.put("fillColor", fillColor);
	}

	public int getLineColor() {
		return getNotNullInt("lineColor");
	}

	public void setLineColor(int lineColor) {
		this.put("lineColor", lineColor);
	}

	/**
	 * Defaults to DISABLE when the key is missing, holds another type, or names no constant;
	 * valueOf throws IllegalArgumentException in the last case, the only exception caught here.
	 */
	public EnumUserStatus getStatus() {
		EnumUserStatus result;
		try {
			Object comp = this.get("status");
			if (comp != null) {
				if (comp instanceof EnumUserStatus) {
					result = (EnumUserStatus) comp;
				}
				else if (comp instanceof String) {
					result = EnumUserStatus.valueOf((String) comp);
					setStatus(result);
				}
				else {
					result = EnumUserStatus.DISABLE;
				}
			}
			else {
				result = EnumUserStatus.DISABLE;
			}
		}
		catch (IllegalArgumentException e) {
			logger.error(e.getMessage(), e);
			result = EnumUserStatus.DISABLE;
		}
		return result;
	}

	public void setStatus(EnumUserStatus status) {
		this.put("status", status);
	}

	public String getPassword() {
		String result;
		if (AccountFacade.isLoggedIn()) {
			result = this.password;
		}
		else {
			result = (String) get(KEY_PASSWORD);
		}

		return result;
	}

	public void setPassword(String password) {
		if (AccountFacade.isLoggedIn()) {
			this.password = password;
		}
		else {
			this.put(KEY_PASSWORD, password);
		}
	}

	/**
	 * Returns new SecretQuestion maps built from the Map entries of the stored collection,
	 * dropping any other entries; each is a copy, so changes must be saved through
	 * setSecretQuestions. The stored value is replaced by a list copy of its original items, not
	 * by the converted ones.
	 */
	public List<SecretQuestion> getSecretQuestions() {
		List<SecretQuestion> result;
		Object comp = this.get("secretQuestions");
		if (comp instanceof Collection) {
			Collection<SecretQuestion> adds = (Collection) comp;
			List<SecretQuestion> temp = new ArrayList<UserAccount.SecretQuestion>(adds);
			result = new ArrayList<UserAccount.SecretQuestion>();
			for (int i = 0; i < temp.size(); i++) {
				Object item = temp.get(i);
				if (item instanceof Map) {
					Map<String, Object> secretMap = (Map<String, Object>) item;
					result.add(new SecretQuestion(secretMap));
				}
			}
			this.setSecretQuestions(temp);
		}
		else {
			result = new ArrayList<UserAccount.SecretQuestion>();
		}
		return result;
	}

	public void setSecretQuestions(List<SecretQuestion> secretQuestions) {
		this.put("secretQuestions", secretQuestions);
	}

	/**
	 * Joins with one space when both parts exist, e.g. "Jo" and "Ray" give "Jo Ray"; with one part
	 * it returns that part alone, and with none it returns null.
	 */
	public String getFirsAndLastName() {
		String result = null;
		String first = getFirstName();
		String lastName = getLastName();

		if (first == null && lastName == null) {
			result = null;
		}
		else if (first != null) {
			if (lastName == null) {
				result = first;
			}
			else {
				result = first + " " + lastName;
			}
		}
		else {
			result = lastName;
		}

		return result;
	}

	/**
	 * Largest stored index, or 0 for an empty list; indices 2 and 5 give 5, and a non-Integer
	 * index counts as 0.
	 */
	public int getLastQuestionIndex() {
		int result = 0;
		List<SecretQuestion> list = getSecretQuestions();
		for (SecretQuestion secretQuestion : list) {
			result = Math.max(result, secretQuestion.getIndex());
		}
		return result;
	}

	/**
	 * Mail address entry; the map constructor copies the given entries, so later changes to the
	 * source map do not reach it.
	 */
	public static class UserEmail extends HashMap<String, Object> {

		public UserEmail() {
			super();
		}

		public UserEmail(Map<String, Object> wrapped) {
			super();
			this.putAll(wrapped);
		}

		public String getAddress() {
			return (String) this.get("address");
		}

		/**
		 * Lowercased with the default locale before storing; null is stored as is.
		 */
		public void setAddress(String address) {
			if (address != null) {
				address = address.toLowerCase();
			}
			this.put("address", address);
		}

		public boolean isActive() {
			boolean result = false;
			Object am = this.get("active");
			if (am == null) {
				result = false;
			}
			else {
				// A present active value must be a Boolean, or the cast throws ClassCastException.
				result = ((Boolean) am).booleanValue();
			}
			return result;
		}

		public void setActive(boolean active) {
			this.put("active", active);
		}
	}

	/**
	 * Secret question entry; the response is stored under the answer key and the position under
	 * index.
	 */
	public static class SecretQuestion extends HashMap<String, Object> {

		public SecretQuestion(int index) {
			super();
			setIndex(index);
		}

		public SecretQuestion(Map<String, Object> wrapped) {
			super(wrapped);
		}

		public SecretQuestion(String question, String response, int index) {
			super();
			setQuestion(question);
			setResponse(response);
			setIndex(index);
		}

		public String getQuestion() {
			return (String) get("question");
		}

		public void setQuestion(String question) {
			this.put("question", question);
		}

		public String getResponse() {
			return (String) get("answer");
		}

		public void setResponse(String answer) {
			this.put("answer", answer);
		}

		/**
		 * Returns 0 when the index is missing or is not an Integer.
		 */
		public int getIndex() {
			int result = 0;
			Object temp = get("index");
			if (temp != null && temp instanceof Integer) {
				result = ((Integer) temp).intValue();
			}
			return result;
		}

		public void setIndex(int index) {
			this.put("index", index);
		}
	}
}
