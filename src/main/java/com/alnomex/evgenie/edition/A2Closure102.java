package com.alnomex.evgenie.edition;

import android.view.View;

import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.msg.ContactActions;

final class A2Closure102 implements View.OnClickListener {
    final EventEditFragment fragment;
    final AddressBookPersonEntry entry;

    A2Closure102(EventEditFragment fragment, AddressBookPersonEntry entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        ContactActions.mailParticipant(this.fragment, this.fragment.event, this.entry);
    }
}
