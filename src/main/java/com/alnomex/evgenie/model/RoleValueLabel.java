/*
 * Fixed set of role labels, each holding either an admin role or an invitee role, never both.
 * getFromParticipantRole maps an event participant role onto one of these shared constants, and
 * toString prints whichever of the two roles is set.
 */
package com.alnomex.evgenie.model;

import com.alnomex.evgenie.model.EvEventRole.EnumInviteeRole;

public class RoleValueLabel {
	public static final RoleValueLabel OWNER = new RoleValueLabel(EnumAdminRole.owner);
	public static final RoleValueLabel CREATOR = new RoleValueLabel(EnumAdminRole.creator);
	public static final RoleValueLabel MODERATOR = new RoleValueLabel(EnumAdminRole.moderator);
	public static final RoleValueLabel ORGANIZER = new RoleValueLabel(EnumAdminRole.organizer);
	public static final RoleValueLabel COOWNER = new RoleValueLabel(EnumAdminRole.coowner);
	public static final RoleValueLabel POSTED = new RoleValueLabel(EnumInviteeRole.posted);
	public static final RoleValueLabel LISTENER = new RoleValueLabel(EnumInviteeRole.listener);
	public static final RoleValueLabel BROADCAST = new RoleValueLabel(EnumInviteeRole.broadcast);
	public static final RoleValueLabel CONTRIBUTE = new RoleValueLabel(EnumInviteeRole.contribute);
	public static final RoleValueLabel PROVIDE = new RoleValueLabel(EnumInviteeRole.provide);
	public static final RoleValueLabel SPECIAL_GUEST = new RoleValueLabel(EnumInviteeRole.special_guest);

	/**
	 * Public and mutable, yet the constants are shared, so assigning here changes that label for
	 * every holder of it.
	 */
	public EnumAdminRole adminRole;
	public EnumInviteeRole inviteeRole;

	private RoleValueLabel(EnumInviteeRole invitee) {
		super();
		this.inviteeRole = invitee;
	}

	private RoleValueLabel(EnumAdminRole admin) {
		super();
		this.adminRole = admin;
	}

	/**
	 * Invitee roles are checked first; an invitee whose invitee role is null falls through to the
	 * admin checks. Among admins, co-owner is tested before owner, so a role answering both is
	 * labelled COOWNER. Returns null when nothing matches; eventRole must not be null.
	 */
	public static RoleValueLabel getFromParticipantRole(EvEventRole eventRole) {
		RoleValueLabel result = null;
		if (eventRole.isInvitee() && eventRole.getInviteeRole() != null) {
			EnumInviteeRole invRole = eventRole.getInviteeRole();
			switch (invRole) {
			case posted:
				result = POSTED;
				break;
			case listener:
				result = LISTENER;
				break;
			case broadcast:
				result = BROADCAST;
				break;
			case contribute:
				result = CONTRIBUTE;
				break;
			case provide:
				result = PROVIDE;
				break;
			case special_guest:
				result = SPECIAL_GUEST;
				break;
			default:
				break;
			}
		}
		else if (eventRole.isAdmin()) {
			if (eventRole.isCoOwner()) {
				result = COOWNER;
			}
			else if (eventRole.isOwner()) {
				result = OWNER;
			}
			else if (eventRole.isModerator()) {
				result = MODERATOR;
			}
			else if (eventRole.isOrganizer()) {
				result = ORGANIZER;
			}
			else if (eventRole.isCreator()) {
				result = CREATOR;
			}
		}
		return result;
	}

	@Override
	public String toString() {
		String result;
		if (this.inviteeRole != null) {
			result = this.inviteeRole.toString();
		}
		else {
			// Every constant sets one of the two fields, so adminRole is non-null whenever
			// inviteeRole is null.
			result = this.adminRole.toString();
		}
		return result;
	}

	public boolean isInvitee() {
		return (this.inviteeRole != null);
	}
}
