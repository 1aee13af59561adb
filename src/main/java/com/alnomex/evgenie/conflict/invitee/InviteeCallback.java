/*
 * Lets the invitee adapter ask whether an invitee may be toggled and report each toggle.
 */
package com.alnomex.evgenie.conflict.invitee;

import com.alnomex.evgenie.model.AddressBookPersonEntry;

public interface InviteeCallback {
    void onInviteeToggled(final AddressBookPersonEntry invitee, boolean canInvite);
    boolean canToggleInvitee(AddressBookPersonEntry invitee, boolean canInvite);
}
