/*
 * Models a user's role on an event as a string-keyed map holding six boolean flags and an optional
 * invitee sub-role. The setters keep invitee exclusive of the administrative flags: turning any
 * admin flag on clears invitee, and turning invitee on clears every admin flag. Static factories
 * build preset combinations, and createFrom picks one of them from a RoleValueLabel. isAdmin,
 * isManager and canModerate derive permissions from the flags.
 */
package com.alnomex.evgenie.model;

import com.alnomex.evgenie.resources.ResourceFacade;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvEventRole extends HashMap<String, Object> implements Serializable {
  private static final Logger logger = LoggerFactory.getLogger(EvEventReminder.class);

  /**
   * Starts with every flag explicitly false. Setters called with false never clear other flags, so
   * order does not matter here, and the inviteeRole key stays absent.
   */
  private EvEventRole() {
    super();

    setOwner(false);
    setCoOwner(false);
    setModerator(false);
    setInvitee(false);
    setOrganizer(false);
    setCreator(false);
  }

  public static EvEventRole create() {
    return new EvEventRole();
  }

  /**
   * Sets owner, creator, organizer and moderator. Each of these setters clears invitee, which
   * therefore stays false.
   */
  public static EvEventRole createCreatorRole() {
    EvEventRole r = new EvEventRole();
    r.setOwner(true);
    r.setCreator(true);
    r.setOrganizer(true);
    r.setModerator(true);
    return r;
  }

  public static EvEventRole createOwnerRole() {
    EvEventRole r = new EvEventRole();
    r.setOwner(true);
    return r;
  }

  /**
   * A co-owner also gets moderator, so canModerate returns true for this role.
   */
  public static EvEventRole createCoOwnerRole() {
    EvEventRole r = new EvEventRole();
    r.setCoOwner(true);
    r.setModerator(true);
    return r;
  }

  public static EvEventRole createModeratorRole() {
    EvEventRole r = new EvEventRole();
    r.setModerator(true);
    return r;
  }

  public static EvEventRole createOrganizerRole() {
    EvEventRole r = new EvEventRole();
    r.setOrganizer(true);
    return r;
  }

  public static EvEventRole createInviteeRole() {
    EvEventRole r = new EvEventRole();
    r.setInvitee(true);
    return r;
  }

  /**
   * Copies a raw map without the defaulting constructor. Missing flags read as false through
   * getBooleanValue, exclusivity is not re-applied to the copied values, and inviteeRole may still
   * be a string.
   */
  public EvEventRole(Map v) {
    super();
    putAll(v);
  }

  /**
   * this() zeroes every flag first. setInvitee(true) then keeps all admin flags false.
   */
  public EvEventRole(EnumInviteeRole role) {
    this();

    setInvitee(true);
    setInviteeRole(role);
  }

  /**
   * Compares the six flags and the invitee role and ignores any other keys in the map. A role
   * without an invitee role only equals another role that also has none.
   */
  @Override
  public boolean equals(Object other) {
    if (other instanceof EvEventRole) {
      EvEventRole otherRole = (EvEventRole) other;
      if (this.isOwner() == otherRole.isOwner()) {
        if (this.isCreator() == otherRole.isCreator()) {
          if (this.isModerator() == otherRole.isModerator()) {
            if (this.isCoOwner() == otherRole.isCoOwner()) {
              if (this.isOrganizer() == otherRole.isOrganizer() && this.isInvitee() == otherRole.isInvitee()) {
                if (getInviteeRole() == null) {
                  return (otherRole.getInviteeRole() == null);
                } else if (getInviteeRole().equals(otherRole.getInviteeRole())) {
                  return true;
                }
              }
            }
          }
        }
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the same fields as equals with the multiplier 31. Using ordinal + 1 keeps a null
    // invitee role distinct from the first constant. For example, an owner-only role hashes to 1 ×
    // 31^6 = 887503681.
    int h = isOwner() ? 1 : 0;
    h = 31 * h + (isCreator() ? 1 : 0);
    h = 31 * h + (isModerator() ? 1 : 0);
    h = 31 * h + (isCoOwner() ? 1 : 0);
    h = 31 * h + (isOrganizer() ? 1 : 0);
    h = 31 * h + (isInvitee() ? 1 : 0);
    EnumInviteeRole inviteeRole = getInviteeRole();
    h = 31 * h + (inviteeRole == null ? 0 : inviteeRole.ordinal() + 1);
    return h;
  }

  public boolean isOwner() {
    return getBooleanValue("owner");
  }

  /**
   * Any value that is not a Boolean, including the string "true", reads as false.
   */
  public boolean getBooleanValue(String key) {
    Object v = get(key);
    if (v == null) {
      return false;
    } else if (v instanceof Boolean) {
      return (boolean) v;
    } else {
      return false;
    }
  }

  public void setOwner(boolean owner) {
    put("owner", owner);

    if (owner) {
      setInvitee(false);
    }
  }

  public boolean isCoOwner() {
    return getBooleanValue("coOwner");
  }

  public void setCoOwner(boolean coowner) {
    put("coOwner", coowner);

    if (coowner) {
      setInvitee(false);
    }
  }

  public boolean isModerator() {
    return getBooleanValue("moderator");
  }

  public void setModerator(boolean mod) {
    put("moderator", mod);

    if (mod) {
      setInvitee(false);
    }
  }

  public boolean isInvitee() {
    return getBooleanValue("invitee");
  }

  /**
   * Clears the admin flags with direct puts and leaves the invitee role untouched. Setting invitee
   * to false clears nothing.
   */
  public void setInvitee(boolean invitee) {
    put("invitee", invitee);

    if (invitee) {
      put("owner", false);
      put("coOwner", false);
      put("moderator", false);
      put("organizer", false);
      put("creator", false);
    }
  }

  public boolean isOrganizer() {
    return getBooleanValue("organizer");
  }

  public void setOrganizer(boolean organizer) {
    put("organizer", organizer);

    if (organizer) {
      setInvitee(false);
    }
  }

  public boolean isCreator() {
    return getBooleanValue("creator");
  }

  public void setCreator(boolean creator) {
    put("creator", creator);

    if (creator) {
      setInvitee(false);
    }
  }

  /**
   * Accepts a stored enum, or its name in any case, since the name is lower-cased before valueOf.
   * For example, "LISTENER" becomes listener, and the parsed enum is written back. An unknown name
   * is logged and yields null, and other value types also give null.
   */
  public EnumInviteeRole getInviteeRole() {
    EnumInviteeRole role = null;

    try {
      Object raw = get("inviteeRole");

      if (raw != null) {
        if (raw instanceof EnumInviteeRole) {
          role = (EnumInviteeRole) raw;
        } else if (raw instanceof String) {
          role = EnumInviteeRole.valueOf(((String) raw).toLowerCase());
          setInviteeRole(role);
        }
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }

    return role;
  }

  public void setInviteeRole(EnumInviteeRole role) {
    put("inviteeRole", role);
  }

  /**
   * Lists the fields in a fixed order, so roles equal under equals produce identical text. The
   * invitee role is printed through its overridden toString, so that part comes from a
   * ResourceFacade resource.
   */
  public String getStringForHash() {
    String role = "{";
    role += "owner : " + isOwner();
    role += ",\ncoOwner : " + isCoOwner();
    role += ",\nmoderator : " + isModerator();
    role += ",\norganizer : " + isOrganizer();
    role += ",\ncreator : " + isCreator();
    role += ",\ninvitee : " + isInvitee();
    role += ",\ninviteeRole : " + getInviteeRole();
    role += "}";

    return role;
  }

  /**
   * isAdmin includes co-owners, isManager leaves out the coOwner flag, and canModerate needs
   * moderator or owner. For example, createCoOwnerRole still passes isManager because it also sets
   * moderator.
   */
  public boolean isAdmin() {
    return isOwner() || isCreator() || isModerator() || isCoOwner() || isOrganizer();
  }

  public boolean isManager() {
    return isOwner() || isCreator() || isModerator() || isOrganizer();
  }

  public boolean canModerate() {
    return isModerator() || isOwner();
  }

  /**
   * roleAsLabel must be non-null. A non-null inviteeRole takes precedence over adminRole, and when
   * both are null the method returns null.
   */
  public static EvEventRole createFrom(RoleValueLabel roleAsLabel) {
    EvEventRole ret = null;

    if (roleAsLabel.inviteeRole != null) {
      ret = EvEventRole.createInviteeRole();
      ret.setInviteeRole(roleAsLabel.inviteeRole);
    } else if (roleAsLabel.adminRole != null) {
      switch (roleAsLabel.adminRole) {
        case owner:
          ret = EvEventRole.createOwnerRole();
          break;
        case coowner:
          ret = EvEventRole.createCoOwnerRole();
          break;
        case moderator:
          ret = EvEventRole.createModeratorRole();
          break;
        case organizer:
          ret = EvEventRole.createOrganizerRole();
          break;
        case creator:
          ret = EvEventRole.createCreatorRole();
          break;
      }
    }

    return ret;
  }

  /**
   * Each constant carries an int from 1 to 6. toString returns the resource for "role_" followed
   * by the constant name.
   */
  public enum EnumInviteeRole {
    posted(1),
    listener(2),
    provide(3),
    contribute(4),
    broadcast(5),
    special_guest(6);

    private final int value;

    EnumInviteeRole(int value) {
      this.value = value;
    }

    /**
     * Matches the argument against each constant's ordinal and returns null when none matches.
     */
    public static EnumInviteeRole getFromValue(int value) {
      for (EnumInviteeRole role : EnumInviteeRole.values()) {
        if (role.ordinal() == value) {
          return role;
        }
      }
      return null;
    }

    @Override
    public final String toString() {
      return ResourceFacade.getString("role_" + super.toString());
    }
  }
}
