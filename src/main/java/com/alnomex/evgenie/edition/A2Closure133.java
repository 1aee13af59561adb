/*
 * Click handler that calls EventEditFragment.access$7500 for one captured address-book participant
 * with the flag false, the counterpart of A2Closure131, which passes true for the same kind of
 * entry.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

import com.alnomex.evgenie.model.AddressBookPersonEntry;

final class A2Closure133 implements View.OnClickListener {
    final EventEditFragment fragment;
    final AddressBookPersonEntry entry;

    A2Closure133(EventEditFragment fragment, AddressBookPersonEntry entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        EventEditFragment.access$7500(this.fragment, this.entry, false);
    }
}
