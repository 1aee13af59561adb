/*
 * Checks the email typed in the missing-email dialog before accepting it. A valid address is
 * stored on the account, saved and put into the attendee data, and the dialog closes. An invalid
 * one leaves the dialog open and shows a toast.
 */
package com.alnomex.evgenie.edition;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.couchbase.UserAccountRepository;
import com.alnomex.evgenie.model.UserAccount;
import com.alnomex.evgenie.utils.GeneralUtils;

final class MissingEmailDialogShowListener implements DialogInterface.OnShowListener {
    final EventEditFragment fragment;
    final EditText emailInput;
    final UserAccount userAccount;

    MissingEmailDialogShowListener(EventEditFragment eventEditFragment, EditText editText, UserAccount userAccount) {
        this.fragment = eventEditFragment;
        this.emailInput = editText;
        this.userAccount = userAccount;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                try {
                    String email = MissingEmailDialogShowListener.this.emailInput.getText().toString();
                    if (GeneralUtils.isValidEmail(email)) {
                        // The account is saved before the attendees are updated, so a failure
                        // during the update leaves the new address saved and the dialog open.
                        MissingEmailDialogShowListener.this.userAccount.setMainEmail(email);
                        new UserAccountRepository().updateUserAccount(MissingEmailDialogShowListener.this.userAccount);
                        // The fixed address constant and the new address are passed to
                        // EventController.replaceAttendeeEmail.
                        EventController.replaceAttendeeEmail("me@organizer.example", email);
                        dialog.dismiss();
                    } else {
                        Toast.makeText(MissingEmailDialogShowListener.this.fragment.getActivity(), R.string.email_not_valid, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    EventEditFragment.logger.error(e.getMessage(), e);
                }
            }
        });
    }
}
