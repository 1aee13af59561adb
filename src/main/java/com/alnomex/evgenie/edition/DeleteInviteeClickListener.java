/*
 * Asks for confirmation before removing an invitee. A dialog names the person, and only its OK
 * button calls updateInvitee with false for that entry.
 */
package com.alnomex.evgenie.edition;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.AddressBookPersonEntry;

final class DeleteInviteeClickListener implements View.OnClickListener {
    final EventEditFragment fragment;
    final AddressBookPersonEntry entry;

    DeleteInviteeClickListener(EventEditFragment fragment, AddressBookPersonEntry entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());
        builder.setTitle(this.fragment.getResources().getString(R.string.dialog_delete_invitee_title));
        // The invitee's name fills the placeholder of the message resource.
        builder.setMessage(this.fragment.getResources().getString(R.string.dialog_delete_msg, new Object[]{this.entry.getName()}));
        // A null listener means Cancel only closes the dialog and leaves the invitee in place.
        builder.setNegativeButton(this.fragment.getResources().getString(R.string.dialog_cancel), null);
        builder.setPositiveButton(this.fragment.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The outer listener's fields are reached through the qualified this, because this
                // inner listener runs later, when OK is pressed.
                DeleteInviteeClickListener.this.fragment.updateInvitee(DeleteInviteeClickListener.this.entry, false);
            }
        });
        builder.show();
    }
}
