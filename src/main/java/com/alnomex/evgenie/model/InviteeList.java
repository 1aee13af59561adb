/*
 * Keeps the invitees of an event as a list with one entry per email address. Side indexes find
 * entries by email and track who holds the creator, organizer, owner, moderator and co-owner
 * roles. Every insertion goes through add, including the constructors, addAll, replace and the
 * role setters; add replaces any earlier entry with the same email and merges that entry's role
 * flags into the newcomer. The remove methods refuse admins, and equals and getStringForHash
 * ignore list order.
 */
package com.alnomex.evgenie.model;

import com.alnomex.evgenie.account.manager.AccountFacade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a list that contains always only one person associated to an email.
 */
public class InviteeList extends ArrayList<AddressBookPersonEntry> implements Serializable, Cloneable {
    private static final Logger logger = LoggerFactory.getLogger(InviteeList.class);

    /**
     * Each map is keyed by email. all holds every listed entry, which keeps one entry per email
     * and serves findAttendee.
     */
    private HashMap<String, AddressBookPersonEntry> coOwners, moderators, all;

    /**
     * Each role has one holder, and add overwrites it whenever a later entry carries the flag, so
     * the last such entry wins.
     */
    private AddressBookPersonEntry creator, organizer, owner;

    public InviteeList() {
        super();
        init();
    }

    /**
     * Must run before any add, because add reads and writes these maps.
     */
    private void init() {
        coOwners = new HashMap<String, AddressBookPersonEntry>();
        moderators = new HashMap<String, AddressBookPersonEntry>();
        all = new HashMap<String, AddressBookPersonEntry>();
    }


    /**
     * The raw list goes through addAll and so through add, so entries that share an email collapse
     * to the last one.
     */
    public InviteeList(List list) {
        init();
        addAll(list);
    }

    public static InviteeList create() {
        return new InviteeList();
    }

    /**
     * Map values that are not entries or maps are ignored, and maps that yield no email are
     * skipped. A failure on one value is logged so the rest still load. Which of two same-email
     * values survives depends on the map's iteration order.
     */
    public InviteeList(Map<String, Object> map) {
        super();
        init();

        for (Object o : map.values()) {
            try {
                if (o instanceof AddressBookPersonEntry) {
                    add((AddressBookPersonEntry) o);
                } else {
                    if (o instanceof Map) {
                        AddressBookPersonEntry e = new AddressBookPersonEntry((Map<String, Object>) o);
                        if (e.getEmail() != null) {
                            add(e);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * A null entry throws NullPointerException at getParticipantRole. Example: with A (email x,
     * owner) held, adding B (email x, moderator) drops A, moves the owner reference to B, sets B's
     * owner flag and keeps B in moderators.
     */
    @Override
    public boolean add(AddressBookPersonEntry evInvited) {
        EvEventRole p = evInvited.getParticipantRole();
        if (p.isCreator() || p.isOrganizer() || p.isOwner() || p.isModerator() || p.isCoOwner()) {

            if (p.isCreator()) {
                creator = evInvited;
            }
            if (p.isOrganizer()) {
                organizer = evInvited;
            }
            if (p.isOwner()) {
                owner = evInvited;
            }

            if (p.isModerator()) {
                moderators.put(evInvited.getEmail(), evInvited);
            }
            if (p.isCoOwner()) {
                coOwners.put(evInvited.getEmail(), evInvited);
            }
        }

        AddressBookPersonEntry exist = all.get(evInvited.getEmail());
        all.put(evInvited.getEmail(), evInvited);

        if (exist != null) {
            super.remove(exist);
            repointRoles(exist, evInvited);
            // These maps are cleared for this email and rebuilt below from both entries' flags, so
            // neither keeps a reference to the replaced object.
            coOwners.remove(evInvited.getEmail());
            moderators.remove(evInvited.getEmail());

            if (exist.getParticipantRole().isCreator()) {
                evInvited.getParticipantRole().setCreator(true);
            }
            if (exist.getParticipantRole().isOwner()) {
                evInvited.getParticipantRole().setOwner(true);
            }
            if (exist.getParticipantRole().isOrganizer()) {
                evInvited.getParticipantRole().setOrganizer(true);
            }
            if (exist.getParticipantRole().isModerator() || evInvited.getParticipantRole().isModerator()) {
                moderators.put(evInvited.getEmail(), evInvited);
            }
            if (exist.getParticipantRole().isCoOwner()) {
                evInvited.getParticipantRole().setCoOwner(true);
            }
            if (evInvited.getParticipantRole().isCoOwner()) {
                coOwners.put(evInvited.getEmail(), evInvited);
            }

        }
        return super.add(evInvited);
    }

    @Override
    public void clear() {
        super.clear();
        creator = null;
        organizer = null;
        owner = null;
        moderators.clear();
        all.clear();
        coOwners.clear();
    }

    /**
     * Exact lookup in the email index; returns null when the address is absent.
     */
    public AddressBookPersonEntry findAttendee(String emailAddress) {
        return all.get(emailAddress);

    }

    /**
     * Returns the first match in list order. em only collects the addresses for the warning.
     */
    public AddressBookPersonEntry findAttendee(List<String> emails) {
        if (emails != null) {
            String em = "";
            for (String email : emails) {
                em += email + ", ";
                AddressBookPersonEntry ap = findAttendee(email);
                if (ap != null) {
                    return ap;
                }
            }
            logger.warn("InviteeList: findAttendee can't find attendee " + em);
            return null;
        }
        logger.warn("InviteeList: findAttendee call with emails=null");
        return null;

    }

    public AddressBookPersonEntry getOrganizer() {
        return organizer;
    }

    /**
     * The reference is set even when the entry lacks the organizer flag. add then indexes the
     * entry and drops any other entry with the same email.
     */
    public void setOrganizer(AddressBookPersonEntry organizer) {
        this.organizer = organizer;
        add(organizer);
    }

    public AddressBookPersonEntry getCreator() {
        return creator;
    }

    public void setCreator(AddressBookPersonEntry creator) {
        this.creator = creator;
        add(creator);
    }

    public AddressBookPersonEntry getOwner() {
        return owner;
    }

    public void setOwner(AddressBookPersonEntry owner) {
        this.owner = owner;
        add(owner);
    }

    /**
     * Returns the live map, so changes made through it also change the admin checks.
     */
    public Map<String, AddressBookPersonEntry> getModerators() {
        return moderators;
    }

    /**
     * Replaces only the moderator index. The entries are not added to the list and their flags are
     * not touched.
     */
    public void setModerators(Collection<AddressBookPersonEntry> moderators) {
        this.moderators.clear();
        for (AddressBookPersonEntry moderator : moderators) {
            this.moderators.put(moderator.getEmail(), moderator);
        }
    }

    public Map<String, AddressBookPersonEntry> getCoOwners() {
        return this.coOwners;
    }

    /**
     * put a clone of the user in the invitees list as creator, owner, organizer and moderator
     */
    public void initNewVisitManagers(AddressBookPersonEntry user) {
        // Adding the clone replaces any entry already held under the user's email and picks up
        // that entry's role flags.
        AddressBookPersonEntry clone = (AddressBookPersonEntry) user.clone();
        clone.getParticipantRole().setCreator(true);
        clone.getParticipantRole().setOwner(true);
        clone.getParticipantRole().setOrganizer(true);
        clone.getParticipantRole().setModerator(true);
        add(clone);
    }

    /**
     * Owner goes in first, and creator and organizer only fill emails still missing. Moderators
     * and co-owners are then put over earlier values that have the same email.
     */
    public HashMap<String, AddressBookPersonEntry> getAdmins() {
        HashMap<String, AddressBookPersonEntry> result = new HashMap<String, AddressBookPersonEntry>();
        if (owner != null) {
            result.put(owner.getEmail(), owner);
        }

        if (creator != null && result.get(creator.getEmail()) == null) {
            result.put(creator.getEmail(), creator);
        }
        if (organizer != null && result.get(organizer.getEmail()) == null) {
            result.put(organizer.getEmail(), organizer);
        }
        if (moderators.size() > 0) {
            result.putAll(moderators);
        }
        if (coOwners.size() > 0) {
            result.putAll(coOwners);
        }

        return result;
    }

    /**
     * Matches by email, not by object. Co-owners count only when includeViaAttributes is true.
     */
    public boolean isAdmin(AddressBookPersonEntry user, boolean includeViaAttributes) {
        return ((owner != null && owner.getEmail().equals(user.getEmail())) || (creator != null && creator.getEmail().equals(user.getEmail())) ||
                (organizer != null && organizer.getEmail().equals(user.getEmail())) || (moderators.get(user.getEmail()) != null)
                || (includeViaAttributes && coOwners.get(user.getEmail()) != null));
    }

    /**
     * Admins other than co-owners get null and the list is unchanged. Moderators are admins, so
     * the moderators map needs no cleanup here.
     */
    public AddressBookPersonEntry remove(int index) {
        AddressBookPersonEntry e = get(index);
        if (e != null && !isAdmin(e, false)) {
            AddressBookPersonEntry result = super.remove(index);
            all.remove(e.getEmail());
            coOwners.remove(e.getEmail());
            return result;
        } else {
            return null;
        }
    }

    /**
     * Returns false without change for anything that is not an entry, for admins other than
     * co-owners, and for entries not found by equals.
     */
    public boolean remove(Object o) {
        boolean result = false;
        if (o instanceof AddressBookPersonEntry) {
            AddressBookPersonEntry proposal = (AddressBookPersonEntry) o;
            if (!isAdmin((AddressBookPersonEntry) o, false)) {
                result = super.remove(o);
                if (result) {
                    all.remove(proposal.getEmail());
                    coOwners.remove(proposal.getEmail());
                }
            }
        }
        return result;
    }


    /**
     * The copy is rebuilt through add, so its role references and maps come from each clone's role
     * flags.
     */
    public Object clone() {
        InviteeList cloned = new InviteeList();
        for (AddressBookPersonEntry attendee : this) {
            cloned.add((AddressBookPersonEntry) attendee.clone());
        }
        return cloned;
    }


    /**
     * For two invitee lists, order is ignored: sizes must match and each entry here needs a
     * same-email entry there that passes sameDataAs.
     */
    public boolean equals(Object o) {
        boolean result = true;
        if (o != null && o instanceof InviteeList) {
            AddressBookPersonEntry attendee2;
            InviteeList list2 = (InviteeList) o;
            if (size() != list2.size()) {
                return false;
            }

            for (AddressBookPersonEntry attendee1 : this) {
                attendee2 = list2.findAttendee(attendee1.getEmail());
                if (attendee2 == null) {
                    return false;
                } else {
                    if (!attendee1.sameDataAs(attendee2)) {
                        return false;
                    }
                }
            }
        } else {
            result = super.equals(o);
        }
        return result;
    }

    @Override
    public boolean addAll(Collection<? extends AddressBookPersonEntry> collection) {
        for (AddressBookPersonEntry e : collection) {
            add(e);
        }
        return true;
    }

    /**
     * first remove existing Attendee then re add it.
     */
    public void replace(AddressBookPersonEntry attendee) {
        remove(attendee.getEmail());
        // add drops any entry already held under this email and merges its role flags, so the
        // attendee ends up as the only entry for that email.
        add(attendee);
    }

    /**
     * replace keep the index.
     *
     * @param i           index
     * @param attendee
     */
    public AddressBookPersonEntry set(int i, AddressBookPersonEntry attendee) {
        // Replaces in place only when the entry at i has the same email. Otherwise, or when i is
        // out of range (logged), it returns null and changes nothing. Unlike add, it does not
        // merge role flags.
        try {
            AddressBookPersonEntry aped = get(i);
            if (aped != null && aped.getEmail().equals(attendee.getEmail())) {
                all.put(attendee.getEmail(), attendee);
                repointRoles(aped, attendee);
                return super.set(i, attendee);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Compares with ==, so only references to that exact object move. The maps are updated under
     * the old email, which both callers ensure equals the new one.
     */
    private void repointRoles(AddressBookPersonEntry old, AddressBookPersonEntry replacement) {
        if (creator == old) {
            creator = replacement;
        }
        if (organizer == old) {
            organizer = replacement;
        }
        if (owner == old) {
            owner = replacement;
        }
        if (moderators.get(old.getEmail()) == old) {
            moderators.put(old.getEmail(), replacement);
        }
        if (coOwners.get(old.getEmail()) == old) {
            coOwners.put(old.getEmail(), replacement);
        }
    }

    /**
     * Sorting by compareTo makes the result independent of list order. Two entries give "[", both
     * hash strings with no separator, then "]". Entries that compare as equal appear once.
     */
    public String getStringForHash() {
        SortedSet<AddressBookPersonEntry> set = new TreeSet<AddressBookPersonEntry>(new Comparator<AddressBookPersonEntry>() {
            @Override
            public int compare(AddressBookPersonEntry lhs, AddressBookPersonEntry rhs) {
                if (lhs != null) {
                    return lhs.compareTo(rhs);
                } else {
                    if (rhs != null) {
                        return rhs.compareTo(lhs) * -1;
                    } else {
                        return 0;
                    }
                }
            }
        });
        set.addAll(this);
        Iterator<AddressBookPersonEntry> iter = set.iterator();
        StringBuilder sb = new StringBuilder("[");
        while (iter.hasNext()) {
            sb.append(iter.next().getStringForHash());
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * True when any invitee's email is not active according to AccountFacade; an empty list gives
     * false.
     */
    public boolean areThereOtherPersons() {
        for (AddressBookPersonEntry att : this) {
            if (!AccountFacade.isActiveEmail(att.getEmail())) {
                return true;
            }
        }

        return false;
    }

}
