/*
 * Dialog list listener that records which invitation response was picked, storing it in the
 * fragment's selectedResponse for the confirm handler in A2Closure125 to apply.
 */
package com.alnomex.evgenie.edition;

import android.content.DialogInterface;

import com.alnomex.evgenie.model.EnumInvitationResponse;

import java.util.List;

final class A2Closure114 implements DialogInterface.OnClickListener {
    final EventEditFragment fragment;
    final List responses;

    A2Closure114(EventEditFragment fragment, List responses) {
        this.fragment = fragment;
        this.responses = responses;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Dialog buttons report negative which values, so they leave the selection untouched,
        // while tapping row 1 stores responses.get(1).
        if(which >= 0) {
            this.fragment.selectedResponse = (EnumInvitationResponse)this.responses.get(which);
        }
    }
}
