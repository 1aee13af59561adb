/*
 * Click handler that places a call to one captured participant through ContactActions, using the
 * fragment's activity as context.
 */
package com.alnomex.evgenie.edition;

import android.view.View;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.msg.ContactActions;

final class A2Closure101 implements View.OnClickListener {
    final EventEditFragment fragment;
    final AddressBookPersonEntry entry;

    A2Closure101(EventEditFragment fragment, AddressBookPersonEntry entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        try {
            ContactActions.callParticipant(this.fragment.getActivity(), this.entry);
        } catch(Exception e) {
            EventEditFragment.logger.error(e.getMessage());
            // Duration 0 is Toast.LENGTH_SHORT, and the text is the call_error string resource.
            Toast.makeText(this.fragment.getActivity(), R.string.call_error, 0).show();
        }

    }
}
