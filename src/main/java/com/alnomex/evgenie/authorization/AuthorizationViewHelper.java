/*
 * Applies view-level authorization: it reads per-view security attributes from XML into the
 * Securable's SecurityState, then decides from the current user's role in the visited event
 * whether the view is locked. applyAttributes fills the state before it evaluates the role,
 * because the role checks read flags that were just parsed; the result goes to setLocked.
 * disableRecursively walks a tree of Securable views, applying each one's visibility override and
 * disabling each view it visits.
 */
package com.alnomex.evgenie.authorization;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.alnomex.evgenie.AttributeStyles;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventRole;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AuthorizationViewHelper {

    private static final Logger log = LoggerFactory.getLogger(AuthorizationViewHelper.class);

    /**
     * Descends only through Securable ViewGroups; a plain ViewGroup child is disabled, but its own
     * children are left as they are.
     */
    static void disableRecursively(Securable securable) {

        // A null override leaves visibility alone; GONE or INVISIBLE comes from the visibility
        // attribute parsed in applyAttributes.
        if (securable.getSecurityState().visibilityOverride != null) {
            ((View)securable).setVisibility(securable.getSecurityState().visibilityOverride);
        }

        ((View)securable).setEnabled(false);

        if (securable instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)securable).getChildCount(); i++) {
                View child = ((ViewGroup)securable).getChildAt(i);
                if (child instanceof Securable) {
                    disableRecursively((Securable) child);
                }
                else {
                    child.setEnabled(false);
                }
            }
        }
    }

    public static void applyAttributes(Securable securable, Context context, AttributeSet attrs) {
        try {

            // In the layout editor nothing is read and setLocked is not called, so the state keeps
            // its earlier values.
            if (!((View)securable).isInEditMode()) {
                // The indices passed to the getters below are positions within VIEW_ATTRIBUTES, so
                // reordering that array changes which attribute each field reads.
                TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AttributeStyles.AuthorizationStyles.VIEW_ATTRIBUTES, 0, 0);
                try {

                SecurityState securityState = securable.getSecurityState();

                securityState.enabled = a.getBoolean(0, true);

                securityState.hideWhenLocked = a.getBoolean(1, false);
                securityState.blockInput = a.getBoolean(2, false);
                securityState.blockClicks = a.getBoolean(3, false);
                securityState.blockLongClicks = a.getBoolean(4, false);

                String attrValue = a.getString(5);
                // A missing access attribute counts as "false", and any unrecognised value also
                // ends as NO; matching ignores case.
                if (attrValue == null) { attrValue = "false"; }
                attrValue = attrValue.toLowerCase();

                if ("if_can_invite".equals(attrValue)) { securityState.accessLevel = SecurityState.AccessLevel.IF_CAN_INVITE; }
                else if ("true".equals(attrValue)) { securityState.accessLevel = SecurityState.AccessLevel.YES; }
                else { securityState.accessLevel = SecurityState.AccessLevel.NO; }

                securityState.allowEdit = a.getBoolean(6, false);
                securityState.allowDelete = a.getBoolean(7, false);
                securityState.allowShare = a.getBoolean(8, false);
                securityState.allowExport = a.getBoolean(9, false);
                securityState.allowPrint = a.getBoolean(10, false);

                attrValue = a.getString(11);
                // A missing or unrecognised visibility value leaves the override null, so
                // disableRecursively won't touch visibility.
                if (attrValue == null) { attrValue = "visible"; }
                attrValue = attrValue.toLowerCase();

                securityState.visibilityOverride = null;
                if ("gone".equals(attrValue)) { securityState.visibilityOverride = View.GONE; }
                else if ("invisible".equals(attrValue)) { securityState.visibilityOverride = View.INVISIBLE; }

                // Now onto updating our permissions based on role

                EvEvent event = VisitTracker.getInstance().getVisitedEvent();

                // With no visited event the view is unlocked whatever the flags above say.
                boolean denyAll = false;

                // This is the same object as securityState above; the role checks reuse the parsed
                // flags as permission switches.
                SecurityState eventSecurityState = securable.getSecurityState();
                if (event == null) {
                    denyAll = false;
                }
                else {
                    AddressBookPersonEntry user = EventController.findCurrentUserEntry(event);
                    // Both unlock checks below run in turn, so either one alone is enough to clear
                    // denyAll.
                    if (user == null) {
                        // Equivalent to no rights
                        denyAll = true;

                        // Unlock when the active account created the event
                        if (eventSecurityState.hideWhenLocked) {
                            if (AccountFacade.isActiveEmail(event.getCreatorEmail())) {
                                denyAll = false;
                            }
                        }

                        // Unlock when the active account organizes the event
                        if (eventSecurityState.blockClicks) {
                            if (AccountFacade.isActiveEmail(event.getOrganizerEmail())) {
                                denyAll = false;
                            }
                        }

                    }
                    else {
                        // Only the first matching branch applies, in the order owner, creator,
                        // moderator, co-owner, invitee; e.g. an owner whose state has enabled
                        // false falls through to the later checks and is locked if none of them
                        // match.
                        EvEventRole role = user.getParticipantRole();
                        if (role == null) { denyAll = true; }
                        else if (role.isOwner() && eventSecurityState.enabled) { denyAll = false; }
                        else if (role.isCreator() && eventSecurityState.hideWhenLocked) { denyAll = false; }
                        else if (role.isModerator() && eventSecurityState.blockLongClicks) { denyAll = false; }
                        else if (role.isCoOwner() && eventSecurityState.blockInput) { denyAll = false; }
                        else if (role.isInvitee()
                                && role.getInviteeRole() != null
                                && (SecurityState.AccessLevel.YES.equals(eventSecurityState.accessLevel) || SecurityState.AccessLevel.IF_CAN_INVITE.equals(eventSecurityState.accessLevel))
                                )
                        {
                            // Invitees reach here only when access is true or if_can_invite; the
                            // sub-role picks the unlocking flag: posted uses allowEdit, listener
                            // allowDelete, provide allowShare, contribute allowExport, broadcast
                            // allowPrint.
                            if (role.getInviteeRole().equals(EvEventRole.EnumInviteeRole.posted) && eventSecurityState.allowEdit) {
                                denyAll = false;
                            }
                            else if (role.getInviteeRole().equals(EvEventRole.EnumInviteeRole.listener) && eventSecurityState.allowDelete) {
                                denyAll = false;
                            }
                            else if (role.getInviteeRole().equals(EvEventRole.EnumInviteeRole.provide) && eventSecurityState.allowShare) {
                                denyAll = false;
                            }
                            else if (role.getInviteeRole().equals(EvEventRole.EnumInviteeRole.contribute) && eventSecurityState.allowExport) {
                                denyAll = false;
                            }
                            else if (role.getInviteeRole().equals(EvEventRole.EnumInviteeRole.broadcast) && eventSecurityState.allowPrint) {
                                denyAll = false;
                            }
                            else {
                                // For all else, deny
                                denyAll = true;
                            }

                            if (!denyAll) {
                                // if_can_invite adds one more requirement after a sub-role match,
                                // e.g. a listener with allowDelete but canInvite false still ends
                                // up locked.
                                if (SecurityState.AccessLevel.IF_CAN_INVITE.equals(eventSecurityState.accessLevel)
                                        && !user.getCanInvite()
                                        ) {
                                    denyAll = true;
                                }
                            }

                        }
                        else {
                            // Equivalent to no rights
                            denyAll = true;
                        }
                    }
                }

                // Called once per run with the final decision; false also covers the case with no
                // visited event.
                securable.setLocked(denyAll);
                }
                finally {
                    // Recycled in finally so the TypedArray goes back even when the role lookup
                    // throws.
                    a.recycle();
                }

            }
        }
        catch (Exception e) {
            if (securable instanceof View) {
                ((View) securable).isInEditMode();
            }
            // Any failure is logged and swallowed, which leaves setLocked uncalled and the state
            // possibly only partly filled.
            log.error(e.getMessage(), e);
        }
    }

}
