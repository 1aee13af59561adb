/*
 * Click handler that messages one participant by handing the fragment, its current event and the
 * captured address-book entry to ContactActions.messageParticipant. Exceptions from that call
 * propagate to the click dispatcher.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.msg.ContactActions;

final class A2Closure137 implements View.OnClickListener {
    final EventEditFragment fragment;
    final AddressBookPersonEntry entry;

    A2Closure137(EventEditFragment fragment, AddressBookPersonEntry entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        ContactActions.messageParticipant(this.fragment, this.fragment.event, this.entry);
    }
}
