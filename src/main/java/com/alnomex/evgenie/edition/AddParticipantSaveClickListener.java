/*
 * Validates and files a participant entered in the add-participant dialog. The email must be valid
 * and not yet a participant; otherwise a toast explains why and the dialog stays open. The entry
 * is taken from the activity's email map, or created from the fields and stored there. It becomes
 * the activity's current entry and gets its permissions and invitation state from the dialog. The
 * spinner's role then picks the section, and the entry may finally be saved as a phone contact.
 */
package com.alnomex.evgenie.edition;

import android.view.View;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.RoleValueLabel;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.GeneralUtils;

final class AddParticipantSaveClickListener implements android.view.View.OnClickListener {
    final AddParticipantDialogShowListener showListener;

    AddParticipantSaveClickListener(AddParticipantDialogShowListener addParticipantsShowListener) {
        this.showListener = addParticipantsShowListener;
    }

    @Override
    public final void onClick(View v) {
        // The email is read from the field on each click; an invalid one ends in the last toast,
        // with the dialog left open.
        if (GeneralUtils.isValidEmail(showListener.emailField.getText().toString())) {
            boolean isInList = showListener.parent.activity.isParticipant(showListener.emailField.getText().toString());
            if (!isInList) {
                RoleValueLabel role = (RoleValueLabel) showListener.roleSpinner.getSelectedItem();
                EvEventRole eroleRole = EvEventRole.createFrom(role);
                // An entry already known under this email is reused, so its stored name, number
                // and role object stay. Only the permissions and invitation state come from the
                // dialog, while the section still follows the spinner's role.
                AddressBookPersonEntry newEntry = (AddressBookPersonEntry) showListener.parent.activity.getParticipantsByEmail().get(showListener.emailField.getText().toString());
                if (newEntry == null) {
                    newEntry = new AddressBookPersonEntry(null, showListener.nameField.getText().toString(), showListener.nicknameField.getText().toString(), showListener.numberField.getText().toString(), showListener.emailField.getText().toString(), eroleRole);
                    showListener.parent.activity.getParticipantsByEmail().put(showListener.emailField.getText().toString(), newEntry);
                }
                showListener.parent.activity.currentEntry = newEntry;
                newEntry.setCanSeeInviteeList(showListener.canSeeInviteeListBox.isChecked());
                newEntry.setCanInvite(showListener.canInviteBox.isChecked());
                AddParticipantsActivity.applyInvitationState(showListener.invitationStateSpinner.getSelectedItemPosition(), newEntry);
                // Section indexes: 0 owner, 2 co-owner, 3 moderator, 4 organizer, 5 to 9 invitee roles.
                if (!role.isInvitee()) {
                    switch (role.adminRole) {
                        // If the owner section already has someone, confirmReplacement receives
                        // the dialog and decides; otherwise the entry goes straight in and the
                        // dialog closes.
                        case owner:
                            if (showListener.parent.activity.sections[0].getCount() > 0) {
                                showListener.parent.activity.confirmReplacement(newEntry, showListener.parent.activity.getResources().getString(R.string.dialog_change_owner_msg), 0, true, showListener.dialog);
                                break;
                            } else {
                                showListener.parent.activity.addParticipant(newEntry, 0);
                                showListener.dialog.dismiss();
                                break;
                            }
                        case moderator:
                            showListener.parent.activity.addParticipant(newEntry, 3);
                            showListener.dialog.dismiss();
                            break;
                        // Same rule as owner, using section 4 and the organizer message.
                        case organizer:
                            if (showListener.parent.activity.sections[4].getCount() > 0) {
                                showListener.parent.activity.confirmReplacement(newEntry, showListener.parent.activity.getResources().getString(R.string.dialog_change_organizer_msg), 4, true, showListener.dialog);
                                break;
                            } else {
                                showListener.parent.activity.addParticipant(newEntry, 4);
                                showListener.dialog.dismiss();
                                break;
                            }
                        case coowner:
                            showListener.parent.activity.addParticipant(newEntry, 2);
                            showListener.dialog.dismiss();
                            break;
                        // A creator role adds nothing and leaves the dialog open.
                        case creator:
                            break;
                        // Any other admin role only closes the dialog.
                        default:
                            showListener.dialog.dismiss();
                            break;
                    }
                } else {
                    // The value -1 stays for an unlisted invitee role and is skipped by the > 0
                    // test, while the dialog is still dismissed; for example, listener maps to 6.
                    int targetListPos = -1;
                    switch (role.inviteeRole) {
                        case posted:
                            targetListPos = 5;
                            break;
                        case listener:
                            targetListPos = 6;
                            break;
                        case contribute:
                            targetListPos = 7;
                            break;
                        case broadcast:
                            targetListPos = 8;
                            break;
                        case special_guest:
                            targetListPos = 9;
                            break;
                        default:
                            break;
                    }
                    if (targetListPos > 0) {
                        showListener.parent.activity.addParticipant(newEntry, targetListPos);
                    }
                    showListener.dialog.dismiss();
                }
                // Contact saving follows either path, even while a replacement still awaits
                // confirmation. The entry is also added to listAdapter, passed to lockEntry, and
                // the participant views are refreshed.
                if (showListener.addToContactBox.isChecked()) {
                    AppUtils.saveContact(showListener.parent.activity, newEntry);
                    showListener.parent.activity.listAdapter.addEntry(newEntry);
                    showListener.parent.activity.listAdapter.lockEntry(newEntry);
                    showListener.parent.activity.refreshParticipants();
                    return;
                }
                return;
            }
            // Reached only for a valid email that already belongs to a participant.
            Toast.makeText(showListener.parent.activity, showListener.parent.activity.getResources().getString(R.string.toast_email_used), Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(showListener.parent.activity, showListener.parent.activity.getResources().getString(R.string.toast_email_invalid), Toast.LENGTH_LONG).show();
    }
}
