/*
 * Represents a person in an address book or invitee list as a map-backed document. Most accessors
 * read and write map keys. Several getters repair what they read: they turn a deserialized Map
 * role or a String participation type into typed values, and they store defaults for missing
 * permission flags, so a read can change the map. equals, hashCode and compareTo depend on the
 * e-mail alone, while sameDataAs compares a wider set of fields. Only constructors that run the
 * no-arg one set docType to "Invitee".
 */
package com.alnomex.evgenie.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressBookPersonEntry extends CouchbaseDocument implements Serializable, Cloneable, Comparable {
	
	private static final Logger logger = LoggerFactory.getLogger(AddressBookPersonEntry.class);
	private static final String DOC_TYPE = "Invitee";
	

	/**
	 * Held in a Java field rather than under a map key, so it is not among the map entries and the
	 * copy constructor does not carry it over.
	 */
	private ArrayList<String> alternativeEmails;
	
	public AddressBookPersonEntry() {
		super();
		setDocType(DOC_TYPE);
	}
	
	/**
	 * Copies the entries as given without setting docType, so docType is whatever the data already
	 * holds.
	 */
	public AddressBookPersonEntry(Map<String, Object> data) {
		super(data);
	}
	
	/**
	 * An entry built from id and name can see the invitee list but cannot invite.
	 */
	public AddressBookPersonEntry(String id, String name) {
		this();
		setName(name);
		setId(id);
		setCanSeeInviteeList(true);
		setCanInvite(false);
	}
	
	/**
	 * role must be non-null because isManager is called on it; only a manager role gets canInvite
	 * set to true.
	 */
	public AddressBookPersonEntry(String id, String name, String nickname, String phone, 
			String email, EvEventRole role) {
		this();
		setId(id);
		setName(name);
		setNickname(nickname);
		setNumber(phone);
		setEmail(email);
		setParticipantRole(role);
		if(role.isManager())
			setCanInvite(true);
		else
			setCanInvite(false);
	}
	
	/**
	 * Copies map entries only, so alternativeEmails stays null in the new entry.
	 */
	public AddressBookPersonEntry(AddressBookPersonEntry entry) {
		putAll(entry);
	}

	public String getName() {
		// An absent name comes back as "" rather than null, unlike getNickname and getEmail.
		return getNotNullValue(get("name"));
	}
	
	private String getNotNullValue(Object o) {
		return o == null ? "" : o.toString();
	}

	public void setName(String name) {
		put("name", name);
	}

	public String getNickname() {
		return (String)get("nickname");
	}
	
	public void setNickname(String nickname) {
		put("nickname", nickname);
	}

	@Override
	public String toString() {
		return this.getName();
	}

	public String getNumber() {
		return getNotNullValue(get("number"));
	}
	
	public void setNumber(String number) {
		put("number", number);
	}

	public String getEmail() {
		return (String)get("email");
	}
	
	public void setEmail(String email) {
		// Stores the e-mail lowercased and trimmed, e.g. " AB " becomes "ab"; null is stored as
		// null.
		put("email", (email != null) ? email.toLowerCase().trim() : email);
	}

	public ArrayList<String> getAlternativeEmails() {
		return alternativeEmails;
	}

	public void setAlternativeEmails(ArrayList<String> alternativeEmails) {
		this.alternativeEmails = alternativeEmails;
	}

	public EvEventRole getParticipantRole() {
		EvEventRole evEventRole = null;

		// A Map arrives here from deserialized data; it is turned into an EvEventRole and stored
		// back, so later reads return that object directly.
		Object data = get("participantRole");
		if (data instanceof EvEventRole) {
			evEventRole = (EvEventRole) data;
		} else if (data instanceof Map) {
			evEventRole = new EvEventRole((Map<String, Object>)data);
			setParticipantRole(evEventRole);
		}
		return evEventRole;
	}
	
	public void setParticipantRole(EvEventRole role) {
		setParticipantRole(role, false);
	}
	
	/**
	 * With force false, canInvite is left as it was; with force true, role must be non-null and
	 * canInvite follows isManager.
	 */
	public void setParticipantRole(EvEventRole role, boolean force) {
		put("participantRole", role);
		if (force) {
			if(role.isManager())
				setCanInvite(true);
			else
				setCanInvite(false);
		}
	}

	public void setParticipationType(EnumParticipationType type) {
		put("participationType", type);
	}
	
	public EnumParticipationType getParticipationType() {
		// Returns OPTIONAL when the value is missing, of another type or unparsable. A String is
		// matched case-insensitively, e.g. "optional" gives OPTIONAL, and is then stored back as
		// the enum. An unknown name makes valueOf throw; the exception is logged and the raw
		// string stays in the map.
		EnumParticipationType tp = EnumParticipationType.OPTIONAL;

		try {
			Object data = get("participationType");
			if (data != null) {
				if (data instanceof EnumParticipationType) {
					tp = (EnumParticipationType) data;
				} else if (data instanceof String) {
					String psTxt = ((String) data).toUpperCase();
					tp = EnumParticipationType.valueOf(psTxt);
					setParticipationType(tp);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return tp;
	}
	
	public boolean getCanSeeInviteeList() {
		// A missing or non-Boolean value yields true, and true is written back so the map then
		// holds a proper Boolean.
		boolean canSeeInviteeList = true;
		
		Object data = get("canSeeInviteeList");
		if(data == null) {
			setCanSeeInviteeList(true);
		} else if(data instanceof Boolean) {
			canSeeInviteeList = ((Boolean)data);
		} else {
			setCanSeeInviteeList(true);			
		}
		
		return canSeeInviteeList;
	}
	
	public void setCanSeeInviteeList(boolean canSeeInviteeList) {
		put("canSeeInviteeList", canSeeInviteeList);
	}
	
	public boolean getCanInvite() {
		// Follows the same repair rule as getCanSeeInviteeList, with true as the default.
		boolean canInvite = true;
		
		Object data = get("canInvite");
		if(data == null) {			
			setCanInvite(true);
		} else if(data instanceof Boolean) {
			canInvite = ((Boolean)data);
		} else {
			setCanInvite(true);	
		}
		
		return canInvite;
	}
	
	public void setCanInvite(boolean canInvite) {
		put("canInvite", canInvite);
	}
	
	public boolean getDoesntReceiveInvitation() {
		// Defaults to false without writing anything back to the map.
		boolean doesntReceive = false;
		
		Object data = get("doesntReceiveInvitation");
		if(data == null) {
			doesntReceive = false;		
		} else if(data instanceof Boolean) {
			doesntReceive = ((Boolean)data);
		} else {
			doesntReceive = false;			
		}
		
		return doesntReceive;
	}
	
	public void setDoesntReceiveInvitation(boolean doesntReceiveInvitation) {
		// false is stored as a null mapping rather than FALSE; the getter reads both as false.
		if(!doesntReceiveInvitation)
			put("doesntReceiveInvitation", null);
		else
			put("doesntReceiveInvitation", doesntReceiveInvitation);
	}
	
	public String getNonEmptyName() {
		String nonEmptyName = getName();
		// A blank name such as "  " falls back to the e-mail, which can itself be null.
		if((nonEmptyName == null) || ("".equals(nonEmptyName.trim()))) {
			nonEmptyName = getEmail();		
		}
		return nonEmptyName;
	}
	
	public CharSequence getLabel(boolean nicknameHasPriority) {
		String label;
		if (nicknameHasPriority) {
			label = getNickname();
		} else {
			label = getName();
		}
		
		// Only a null nickname needs this, since getName already returns "" for an absent name.
		if (label == null) label = "";
		
		return label;
	}
	
	@Override
	public int compareTo(Object o) {
		// A null argument or one that is not an entry counts as having a null e-mail. Null e-mails
		// sort first, and non-null ones use case-sensitive String order.
		String tmpEmail = getEmail();
		String tmpEmail2 = null;
		if ((o != null) && (o instanceof AddressBookPersonEntry)) {
			tmpEmail2 = ((AddressBookPersonEntry)o).getEmail();
		}
		if ((tmpEmail == null) && (tmpEmail2 == null)) return 0;
		// A null e-mail sorts before any non-null one.
		if (tmpEmail == null) return -1;
		if (tmpEmail2 == null) return 1;
		return tmpEmail.compareTo(tmpEmail2);
	}
	
	/**
	 * entry must be non-null. The getters called here may write defaults into both maps.
	 * doesntReceiveInvitation and alternativeEmails are not compared.
	 */
	public boolean sameDataAs(AddressBookPersonEntry entry) {
		
		boolean ret = (getName() == null ? entry.getName() == null : getName().equals(entry.getName()))
				&&
				(getNickname() == null ? entry.getNickname() == null : getNickname().equals(entry.getNickname()))
				&&
				(getEmail() == null ? entry.getEmail() == null : getEmail().equals(entry.getEmail()))
				&&
				(getNumber() == null ? entry.getNumber() == null : getNumber().equals(entry.getNumber()))
				&&
				(getParticipantRole() == null ? entry.getParticipantRole() == null : getParticipantRole().equals(entry.getParticipantRole()))
				&&
				(getParticipationType() == null ? entry.getParticipationType() == null : getParticipationType().equals(entry.getParticipationType()))
				&&
				getCanSeeInviteeList() == entry.getCanSeeInviteeList()
				&&
				getCanInvite() == entry.getCanInvite();
		
		return ret;
	}
	
	/**
	 * super.clone is HashMap's shallow copy, so stored values are shared with the original; on
	 * failure the error is logged and null is returned.
	 */
	@Override
	public Object clone() {
		Object clone = null;
		try {
			clone = super.clone();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return clone;
	}
	
	@Override
	public boolean equals(Object obj) {
		// E-mails are compared ignoring case, and two entries with null e-mails are equal. Objects
		// that are not entries fall back to HashMap.equals.
		boolean equals = false;
		if (obj == null) {
			return false;
		} else if (obj instanceof AddressBookPersonEntry) {
			AddressBookPersonEntry entry = (AddressBookPersonEntry)obj;
			
			String email = this.getEmail();
			if(email != null) {
				if ((entry.getEmail() != null)) {
					equals = email.equalsIgnoreCase(entry.getEmail());
				}				
			} else if(entry.getEmail() == null) {
				equals = true;
			}
		} else {
			equals = super.equals(obj);
		}
		
		return equals;
	}
	
	public String getStringForHash() {
		// Builds, e.g. for name "X" with no e-mail or role, "{name : X,\nemail :
		// null,\nparticipantRole : null}"; a present role adds its own getStringForHash text.
		String strForHash = "{name : "+this.getName();
		strForHash = strForHash +",\nemail : "+this.getEmail();
		
		EvEventRole role = this.getParticipantRole();
		if(role == null)
			strForHash = strForHash +",\nparticipantRole : null";
		else
			strForHash = strForHash +",\nparticipantRole : "+role.getStringForHash();
			
		strForHash = strForHash + "}";
		
		return strForHash;
	}
	
	@Override
	public int hashCode() {
		// The hash comes from the e-mail string, or is 0 when there is none, matching the
		// e-mail-only identity used by equals.
		int code;
		String email = getEmail(); 
		if(email != null) {
			code = getEmail().hashCode();
		} else {
			code = 0;
		}
		
		return code;
	}
}
