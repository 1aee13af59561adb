/*
 * Answers role and access questions about events for the current user. buildRoleLabel, countRoles
 * and the label helpers work on a single EvEventRole. The can* methods funnel into
 * checkEventAccess, which finds the user's attendee entry and decides from the admin or invitee
 * role, the event state and the stored invitation. RoleValueLabel constants tie to EvEventRole
 * flags through their adminRole or inviteeRole.
 */
package com.alnomex.evgenie.controller;

import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.couchbase.EventInvitationStore;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.model.EvgenieEventData;
import com.alnomex.evgenie.model.RoleValueLabel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventPermissions {

	private static final Logger logger = LoggerFactory.getLogger(EventPermissions.class);

	public static String buildRoleLabel(EvEventRole role) {
		String label = "";

		if ( role.isOwner() ) {
			label = " + " + RoleValueLabel.OWNER;
		}
		if (role.isCreator() ) {
			label += " + " + RoleValueLabel.CREATOR;
		}
		if ( role.isCoOwner() ) {
			label += " + " + RoleValueLabel.COOWNER;
		}
		if ( role.isModerator() ) {
			label += " + " + RoleValueLabel.MODERATOR;
		}
		if ( role.isOrganizer() ) {
			label += " + " + RoleValueLabel.ORGANIZER;
		}
		// At most one invitee label is added, chosen by the invitee role's name; any other invitee
		// role adds nothing.
		if ( role.isInvitee() && role.getInviteeRole() != null ) {
			if ( role.getInviteeRole().name().equals(EvEventRole.EnumInviteeRole.posted.name()) ) {
				label += " + " + RoleValueLabel.POSTED;
			}
			else if ( role.getInviteeRole().name().equals(EvEventRole.EnumInviteeRole.listener.name()) ) {
				label += " + " + RoleValueLabel.LISTENER;
			}
			else if ( role.getInviteeRole().name().equals(EvEventRole.EnumInviteeRole.provide.name()) ) {
				label += " + " + RoleValueLabel.PROVIDE;
			}
			else if ( role.getInviteeRole().name().equals(EvEventRole.EnumInviteeRole.contribute.name()) ) {
				label += " + " + RoleValueLabel.CONTRIBUTE;
			}
			else if ( role.getInviteeRole().name().equals(EvEventRole.EnumInviteeRole.broadcast.name()) ) {
				label += " + " + RoleValueLabel.BROADCAST;
			}
			else if ( role.getInviteeRole().name().equals(EvEventRole.EnumInviteeRole.special_guest.name()) ) {
				label += " + " + RoleValueLabel.SPECIAL_GUEST;
			}
		}

		// Every appended part starts with " + ", so the first three characters are that leading
		// separator and are dropped; for owner plus moderator only the part after the first " + "
		// is returned, and with no roles set the result is empty.
		return label.length() > 0 && label.contains("+") ? label.substring(3, label.length()) : "";
	}

	/**
	 * Counts each set admin flag once, and the invitee flag only when an invitee role is present;
	 * the first assignment of 1 equals an increment from zero.
	 */
	public static int countRoles(EvEventRole role) {
		int cnt = 0;

		if ( role.isOwner() ) {
			cnt = 1;
		}
		if (role.isCreator() ) {
			cnt++;
		}
		if ( role.isModerator() ) {
			cnt++;
		}
		if ( role.isOrganizer() ) {
			cnt++;
		}
		if ( role.isCoOwner() ) {
			cnt++;
		}
		if ( role.isInvitee() && role.getInviteeRole() != null ) {
			cnt++;
		}

		return cnt;
	}

	/**
	 * Uses the read check (isConsiderWrite false), which refuses more cases than the check used by
	 * canEditEvent and canAccessEventData.
	 */
	public static boolean canViewEvent(EvEvent event) {
		boolean isAllowedAccess = event != null ? EventPermissions.checkEventAccess(event.getEventData(), false) : false;
		return isAllowedAccess;
	}

	public static boolean canEditEvent(EvEvent event) {
		if ( event == null ) {
			return false;
		}
		boolean isAllowedAccess = EventPermissions.checkEventAccess(event.getEventData(), true);
		return isAllowedAccess;
	}

	public static boolean canAccessEventData(EvgenieEventData eventData) {
		boolean isAllowedAccess = EventPermissions.checkEventAccess(eventData, true);
		return isAllowedAccess;
	}

	/**
	 * Any exception, for instance from a null participant role or from a null state where it is
	 * read, is logged and yields false.
	 */
	private static boolean checkEventAccess(EvgenieEventData eventData, boolean isConsiderWrite) {
		try {
			boolean isAccessAllowed = true;

			// Null or archived event data is refused before any role lookup.
			if ( eventData == null || eventData.isArchived() ) {
				isAccessAllowed = false;
			}
			else {
				AddressBookPersonEntry entry = EventController.findCurrentUserEntry(eventData);
				if ( entry != null ) {
					if ( entry.getParticipantRole().isAdmin() ) {
						// Admins pass a write check outright; for reading they need state 400 or
						// owner or co-owner rights, so a moderator reading an event in another
						// state is refused.
						if ( eventData.getState().intValue() == 400
								|| isConsiderWrite || entry.getParticipantRole().isOwner() || entry.getParticipantRole().isCoOwner() ) {
							;
						}
						else {
							isAccessAllowed = false;
						}
					}
					else if ( entry.getParticipantRole().isInvitee() ) {
						EvEventRole.EnumInviteeRole inviteeRole = entry.getParticipantRole().getInviteeRole();
						// special_guest, and any invitee role outside these five, is refused at
						// the else below.
						if ( inviteeRole == EvEventRole.EnumInviteeRole.provide
								|| inviteeRole == EvEventRole.EnumInviteeRole.contribute
								|| inviteeRole == EvEventRole.EnumInviteeRole.broadcast
								|| inviteeRole ==  EvEventRole.EnumInviteeRole.listener
								|| inviteeRole ==  EvEventRole.EnumInviteeRole.posted ) {

							// The invitation is looked up by event id alone; without one the
							// invitee is refused in either mode.
							EventInvitationStore store = new EventInvitationStore();
							EventInvitation invitation = store.findInvitationForEvent(eventData.getId());
							if ( invitation == null ) {
								isAccessAllowed = false;
							}
							else {
								// Write checks pass once an invitation exists. For reads,
								// listeners are refused; in state 400 an answer of
								// NO_PARTICIPATION, MAYBE or NO_RESPONSE refuses and any other
								// answer allows; every other state refuses.
								if ( isConsiderWrite ) {
									;
								}
								else if ( inviteeRole == EvEventRole.EnumInviteeRole.listener ) {
									isAccessAllowed = false;
								}
								else if ( eventData.getState().intValue() == 400 ) {
									EnumInvitationResponse invitationResponse = invitation.getInvitationResponse();
									if ( invitationResponse == EnumInvitationResponse.NO_PARTICIPATION
											|| invitationResponse == EnumInvitationResponse.MAYBE
											|| invitationResponse == EnumInvitationResponse.NO_RESPONSE ) {
										isAccessAllowed = false;
									}
								}
								else {
									isAccessAllowed = false;
								}
							}
						}
						else {
							isAccessAllowed = false;
						}
					}
					else {
						// Unreached statement
						logger.warn("This must be an unreachable statement");
						isAccessAllowed = false;
					}
				}
				else {
					isAccessAllowed = false;
				}
			}

			return isAccessAllowed;
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return false;
	}

	public static boolean isCoOwnerOrInvitee(EvEventRole role) {
		if ( role == null ) {
			return false;
		}
		return role.isCoOwner() || role.isInvitee();
	}

	public static boolean isOwner(EvEventRole role) {
		if ( role == null ) {
			return false;
		}
		return role.isOwner();
	}

	/**
	 * Each call builds a new array, so callers may change it freely. Unlike getListenerLabels this
	 * list includes POSTED, and neither list includes PROVIDE.
	 */
	public static RoleValueLabel[] getCoOwnerLabels() {
		RoleValueLabel[] coOwners =  { RoleValueLabel.COOWNER, RoleValueLabel.POSTED,
				               RoleValueLabel.LISTENER, RoleValueLabel.CONTRIBUTE, RoleValueLabel.BROADCAST,
				               RoleValueLabel.SPECIAL_GUEST };
		return coOwners;
	}

	public static RoleValueLabel[] getListenerLabels() {
		RoleValueLabel[] listeners =  { RoleValueLabel.COOWNER, RoleValueLabel.LISTENER, RoleValueLabel.CONTRIBUTE,
				               RoleValueLabel.BROADCAST, RoleValueLabel.SPECIAL_GUEST };
		return listeners;
	}

	/**
	 * Every label used in buildRoleLabel except PROVIDE, in that method's order.
	 */
	public static RoleValueLabel[] getAllModeratorLabels() {
		RoleValueLabel[] coOwners =  { RoleValueLabel.OWNER, RoleValueLabel.CREATOR,
				RoleValueLabel.COOWNER, RoleValueLabel.MODERATOR, RoleValueLabel.ORGANIZER, RoleValueLabel.POSTED,
				               RoleValueLabel.LISTENER, RoleValueLabel.CONTRIBUTE, RoleValueLabel.BROADCAST,
				               RoleValueLabel.SPECIAL_GUEST };
		return coOwners;
	}

	/**
	 * Invitee status is checked first, so for an invitee only invitee labels can match, by equal
	 * invitee role, even if admin flags are also set; a role that is neither invitee nor admin
	 * never matches.
	 */
	public static boolean hasRoleLabel(EvEventRole role, RoleValueLabel label) {
		boolean hasLabel = false;
		if ( role == null || label == null ) {
			return false;
		}
		if ( role.isInvitee() ) {
			if ( label.inviteeRole != null) {
				hasLabel = label.inviteeRole.equals(role.getInviteeRole());
			}
		}
		else if ( role.isAdmin() && label.adminRole != null ) {
			switch(label.adminRole) {
			   case owner:
				   if ( role.isOwner() ) {
					   hasLabel = true;
				   }
				   break;
			   case coowner:
				   if ( role.isCoOwner() ) {
					   hasLabel = true;
				   }
				   break;
			   case creator:
				   if ( role.isCreator() ) {
					   hasLabel = true;
				   }
				   break;
			   case moderator:
				   if ( role.isModerator() ) {
					   hasLabel = true;
				   }
				   break;
			   case organizer:
				   if ( role.isOrganizer() ) {
					   hasLabel = true;
				   }
				   break;
			}
		}
		return hasLabel;
	}

	/**
	 * For an invitee, any label with an invitee role that reports isInvitee clears invitee status
	 * and role, not only the label matching the current role: a posted invitee loses it on
	 * LISTENER too. Admin labels clear only the flag named by their adminRole.
	 */
	public static void removeRoleLabel(EvEventRole role, RoleValueLabel label) {
		if ( role == null || label == null ) {
			return;
		}
		if ( role.isInvitee() ) {
			if ( label.inviteeRole != null && label.isInvitee() ) {
				role.setInvitee(false);
				role.setInviteeRole(null);
			}
		}
		else if ( role.isAdmin() && label.adminRole != null ) {
			switch(label.adminRole) {
			   case owner:
				   role.setOwner(false);
				   break;
			   case coowner:
				   role.setCoOwner(false);
				   break;
			   case creator:
				   role.setCreator(false);
				   break;
			   case moderator:
				   role.setModerator(false);
				   break;
			   case organizer:
				   role.setOrganizer(false);
				   break;
			}
		}
	}

	public static boolean canCurrentUserModerate(EvEvent event) {
		if ( event != null && event.getInvitees() != null ) {
			// The attendee is matched against all of the account's active emails. Only a role
			// whose canModerate is true grants moderation; a null event, invitee list, entry or
			// role gives false.
			AddressBookPersonEntry entry = event.getInvitees().findAttendee(AccountFacade.getActiveEmails());
			if ( entry !=  null && entry.getParticipantRole() != null ) {
				if ( entry.getParticipantRole().canModerate() ) {
					return true;
				}
			}
		}
		return false;
	}

}
