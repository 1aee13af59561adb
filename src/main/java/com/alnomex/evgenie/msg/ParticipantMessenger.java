/*
 * Static helpers that reach one participant or a whole group by phone call, email or SMS. Each
 * single-participant entry point reads the participant's primary value and the list returned by
 * AppUtils. It then acts at once, asks in a two-item dialog whether to use the primary value or
 * pick another, or shows a list of all values. When nothing is found it shows a long toast naming
 * the participant. Email and SMS choices end in a new MessageSender for the event and participant,
 * which is asked to pick a template, while calls end in dial; the Fragment and Activity overloads
 * branch the same way but call different MessageSender methods.
 */
package com.alnomex.evgenie.msg;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ParticipantMessenger {

    /**
     * Opens the dialer with the number pre-filled through a tel: URI instead of placing the call,
     * so the user still confirms it; the number is appended as given.
     */
    public static void dial(Context context, String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        intent.setData(Uri.parse("tel:" + phoneNumber));
        context.startActivity(intent);
    }

    /**
     * Single-choice list with nothing preselected (-1); tapping an entry dials it at once and
     * closes the dialog, so there is no separate confirm step.
     */
    private static void pickPhoneNumber(final Context context, final String[] phoneNumbers) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.dialog_title_select_phone_number));
        builder.setSingleChoiceItems(phoneNumbers, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int phoneNumberChoisen) {
                String phoneNumber = phoneNumbers[phoneNumberChoisen];
                dial(context, phoneNumber);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    
    /**
     * The branches are: a non-empty primary number plus at least one listed number offers a choice
     * between the primary number and "other"; a primary number with an empty list is dialed
     * directly; without a primary number the list is used, dialing a single entry directly or
     * listing two or more; with neither, a toast names the participant.
     */
    public static void call(final Context context, final AddressBookPersonEntry participant) {
        final String[] phoneNumbers = AppUtils.getPhoneNumbers(participant);
        // Null and the empty string both count as having no primary number.
        if (participant.getNumber() != null && !"".equals(participant.getNumber())) {
            if (phoneNumbers.length > 0) {
                // Index 0 is the primary number and index 1 the localized "other" label; the click
                // handler below depends on this order.
                final String[] options = new String[] {
                        participant.getNumber(),
                        context.getResources().getString(R.string.other)
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getResources().getString(R.string.dialog_title_option));
                builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichOptionChoisen) {
                        // Index 0 dials the primary number; index 1 replaces this dialog with the
                        // list picker over all numbers from AppUtils.
                        if (whichOptionChoisen == 0) {
                            dial(context, participant.getNumber());
                        } else {
                            pickPhoneNumber(context, phoneNumbers);
                        }
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                dial(context, participant.getNumber());
            }
        } else if (phoneNumbers != null && phoneNumbers.length != 0) {
            if (phoneNumbers.length == 1) {
                dial(context, phoneNumbers[0]);
            } else {
                pickPhoneNumber(context, phoneNumbers);
            }
        } else {
            // The localized message and the participant's name are joined with one space.
            Toast.makeText(
                    context,
                    context.getResources().getString(R.string.toast_no_number_found_for_participant)
                            + " " + participant.getName(),
                    Toast.LENGTH_LONG
            ).show();
        }
    }
    
    /**
     * Fragment variant: the dialog is built on the fragment's activity, and the chosen address is
     * handed to MessageSender.pickEmailTemplate as a one-element array.
     */
    private static void pickEmailAddress(Fragment fragment, EvEvent event, String[] emailAddresses, AddressBookPersonEntry participant) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(fragment.getResources().getString(R.string.dialog_title_select_email_address));
        builder.setSingleChoiceItems(emailAddresses, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int emailAddressChoisen) {
                MessageSender sender = new MessageSender(fragment, event, participant);
                sender.pickEmailTemplate(fragment, new String[] {emailAddresses[emailAddressChoisen]});
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Activity variant of the address picker; it differs from the Fragment one only by calling
     * pickEmailTemplateForAddresses with the activity.
     */
    private static void pickEmailAddress(Activity activity, EvEvent event,
                                         String[] emailAddresses,
                                         AddressBookPersonEntry participant) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.dialog_title_select_email_address));
        builder.setSingleChoiceItems(emailAddresses, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int emailAddressChoisen) {
                MessageSender sender = new MessageSender(activity, event, participant);
                sender.pickEmailTemplateForAddresses(activity, new String[] {emailAddresses[emailAddressChoisen]});
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Same decision tree as call, applied to email: the primary address comes from getEmail,
     * alternatives from AppUtils.getEmails, and each chosen address goes alone, as a one-element
     * array, to a new MessageSender's template picker.
     */
    public static void sendEmail(Fragment fragment, EvEvent event,
                                 AddressBookPersonEntry participant) {
        final String[] emailAddresses = AppUtils.getEmails(participant);
        if (participant.getEmail() != null && !"".equals(participant.getEmail())) {
            if (emailAddresses.length > 0) {
                final String[] options = new String[] {
                        participant.getEmail(),
                        fragment.getResources().getString(R.string.other)
                };
                // The builder takes the host activity as its context, while the strings come from
                // the fragment's resources.
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle(fragment.getResources().getString(R.string.dialog_title_option));
                builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichOptionChoisen) {
                        if (whichOptionChoisen == 0) {
                            MessageSender sender = new MessageSender(fragment, event, participant);
                            sender.pickEmailTemplate(fragment, new String[] {participant.getEmail()});
                        } else {
                            pickEmailAddress(fragment, event, emailAddresses, participant);
                        }
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                // No alternatives: the primary address goes straight to template selection without
                // any dialog.
                MessageSender sender = new MessageSender(fragment, event, participant);
                sender.pickEmailTemplate(fragment, new String[] {participant.getEmail()});
            }
        } else if (emailAddresses != null && emailAddresses.length != 0) {
            if (emailAddresses.length == 1) {
                MessageSender sender = new MessageSender(fragment, event, participant);
                sender.pickEmailTemplate(fragment, new String[] {emailAddresses[0]});
            } else {
                pickEmailAddress(fragment, event, emailAddresses, participant);
            }
        } else { // no emailAddresses found
            Toast.makeText(
                    fragment.getActivity(),
                    fragment.getResources().getString(R.string.toast_no_email_found_for_participant)
                            + " " + participant.getName(),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Collects getEmail from every participant in list order, one array slot per participant, and
     * opens template selection once for the whole group. The sender gets a null participant
     * because the message is not tied to one person. Alternative addresses from AppUtils are not
     * consulted here.
     */
    public static void sendEmailToAll(Fragment fragment, EvEvent event,
                                      List<AddressBookPersonEntry> participants) {
        String[] emailAddresses = new String[participants.size()];
        for (int i = 0; i < participants.size(); i++) {
            AddressBookPersonEntry participant = participants.get(i);
            emailAddresses[i] = participant.getEmail();
        }
        MessageSender sender = new MessageSender(fragment, event, null);
        sender.pickEmailTemplate(fragment, emailAddresses);
    }

    /**
     * Activity overload of sendEmail with the same branching; only the context source and the use
     * of pickEmailTemplateForAddresses differ.
     */
    public static void sendEmail(Activity activity, EvEvent event,
                                 AddressBookPersonEntry participant) {
        final String[] emailAddresses = AppUtils.getEmails(participant);
        if (participant.getEmail() != null && !"".equals(participant.getEmail())) {
            if (emailAddresses.length > 0) {
                final String[] options = new String[] {
                        participant.getEmail(),
                        activity.getResources().getString(R.string.other)
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getResources().getString(R.string.dialog_title_option));
                builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichOptionChoisen) {
                        if (whichOptionChoisen == 0) {
                            MessageSender sender = new MessageSender(activity, event, participant);
                            sender.pickEmailTemplateForAddresses(activity, new String[] {participant.getEmail()});
                        } else {
                            pickEmailAddress(activity, event, emailAddresses, participant);
                        }
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                MessageSender sender = new MessageSender(activity, event, participant);
                sender.pickEmailTemplateForAddresses(activity, new String[] {participant.getEmail()});
            }
        } else if (emailAddresses != null && emailAddresses.length != 0) {
            if (emailAddresses.length == 1) {
                MessageSender sender = new MessageSender(activity, event, participant);
                sender.pickEmailTemplateForAddresses(activity, new String[] {emailAddresses[0]});
            } else {
                pickEmailAddress(activity, event, emailAddresses, participant);
            }
        } else { // no emailAddresses found
            Toast.makeText(
                    activity,
                    activity.getResources().getString(R.string.toast_no_email_found_for_participant)
                            + " " + participant.getName(),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Fragment SMS picker: the chosen number is wrapped in a single-element list, the form
     * pickSmsTemplate takes.
     */
    private static void pickSmsNumber(final Fragment fragment, final EvEvent event,
                                      final String[] phoneNumbers,
                                      final AddressBookPersonEntry participant) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(fragment.getResources().getString(R.string.dialog_title_select_phone_number));
        builder.setSingleChoiceItems(phoneNumbers, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int phoneNumberChoisen) {
                MessageSender sender = new MessageSender(fragment, event, participant);
                sender.pickSmsTemplate(fragment, Collections.singletonList(
                        phoneNumbers[phoneNumberChoisen]));
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Activity SMS picker passes the chosen number as a plain string to pickSmsTemplateForNumber
     * rather than as a list.
     */
    private static void pickSmsNumber(final Activity activity, final EvEvent event,
                                      final String[] phoneNumbers,
                                      final AddressBookPersonEntry participant) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.dialog_title_select_phone_number));
        builder.setSingleChoiceItems(phoneNumbers, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichPhoneNumberChoisen) {
                MessageSender sender = new MessageSender(activity, event, participant);
                sender.pickSmsTemplateForNumber(activity, phoneNumbers[whichPhoneNumberChoisen]);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Mirrors call for SMS. A primary number with alternatives offers "primary or other", and a
     * primary number alone goes straight to template selection. Otherwise one alternative is used
     * directly and several are listed, and with none a toast names the participant.
     */
    public static void sendSms(Fragment fragment, EvEvent event, AddressBookPersonEntry participant) {
        final String[] phoneNumbers = AppUtils.getPhoneNumbers(participant);
        if (participant.getNumber() != null && !"".equals(participant.getNumber())) {
            if (phoneNumbers.length > 0) {
                final String[] options = new String[]{
                        participant.getNumber(),
                        fragment.getResources().getString(R.string.other)
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle(fragment.getResources().getString(R.string.dialog_title_option));
                builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichOptionChoisen) {
                        // Index 0 sends to the primary number; index 1 opens the picker over the
                        // full AppUtils list.
                        if (whichOptionChoisen == 0) {
                            MessageSender sender = new MessageSender(fragment, event, participant);
                            sender.pickSmsTemplate(fragment, Collections.singletonList(
                                    participant.getNumber()));
                        } else {
                            pickSmsNumber(fragment, event, phoneNumbers, participant);
                        }
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                MessageSender sender = new MessageSender(fragment, event, participant);
                sender.pickSmsTemplate(fragment, Collections.singletonList(participant.getNumber()));
            }
        } else if (phoneNumbers != null && phoneNumbers.length != 0) {
            if (phoneNumbers.length == 1) {
                MessageSender sender = new MessageSender(fragment, event, participant);
                sender.pickSmsTemplate(fragment, Collections.singletonList(phoneNumbers[0]));
            } else {
                pickSmsNumber(fragment, event, phoneNumbers, participant);
            }
        } else { // no phoneNumbers found
            Toast.makeText(
                    fragment.getActivity(),
                    fragment.getResources().getString(R.string.toast_no_number_found_for_participant)
                            + " " + participant.getName(),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Builds one recipient list from each participant's primary number, skipping null or empty
     * values and counting them. Template selection opens only when at least one number was found.
     * The missing-number toast is decided separately, so both can happen. Example: three
     * participants with numbers "1", "" and null give numbers = ["1"] and missingNumbers = 2, so
     * the sender opens and the plural toast shows 2.
     */
    public static void sendSmsToAll(Fragment fragment, EvEvent event,
                                    List<AddressBookPersonEntry> participants) {
        // Only primary numbers are used here; alternative numbers from AppUtils are not looked at.
        List<String> numbers = new ArrayList<>();
        int missingNumbers = 0;
        for (int i = 0; i < participants.size(); i++) {
            AddressBookPersonEntry participant = participants.get(i);
            final String phoneNumber = participant.getNumber();
            if (phoneNumber != null && !"".equals(phoneNumber)) {
                numbers.add(phoneNumber);
            } else {
                missingNumbers++;
            }
        }
        if (numbers.size() > 0) {
            // A null participant marks the message as going to the group rather than to one
            // person.
            MessageSender sender = new MessageSender(fragment, event, null);
            sender.pickSmsTemplate(fragment, numbers);
        }
        // Exactly one missing number uses the singular string; more than one uses the plural
        // string with the count as its format argument; zero shows no toast.
        if (missingNumbers == 1) {
            // The text is read from the application context's resources, while the toast is shown
            // on the fragment's activity.
            Toast.makeText(
                    fragment.getActivity(),
                    EvgenieApplication.getAppContext().getResources()
                            .getString(R.string.missing_phone_number),
                    Toast.LENGTH_LONG
            ).show();
        } else if (missingNumbers > 1) {
            Toast.makeText(
                    fragment.getActivity(),
                    EvgenieApplication.getAppContext().getResources()
                            .getString(R.string.missing_phone_numbers, missingNumbers),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Activity overload of sendSms with the same branching as the Fragment version, except that
     * each chosen number goes to pickSmsTemplateForNumber as a single string.
     */
    public static void sendSms(Activity activity, EvEvent event,
                               AddressBookPersonEntry participant) {
        final String[] phoneNumbers = AppUtils.getPhoneNumbers(participant);
        if (participant.getNumber() != null && !"".equals(participant.getNumber())) {
            if (phoneNumbers.length > 0) {
                final String[] options = new String[] {
                        participant.getNumber(),
                        activity.getResources().getString(R.string.other)
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getResources().getString(R.string.dialog_title_option));
                builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichOptionChoisen) {
                        if (whichOptionChoisen == 0) {
                            MessageSender sender = new MessageSender(activity, event, participant);
                            sender.pickSmsTemplateForNumber(activity, participant.getNumber());
                        } else {
                            pickSmsNumber(activity, event, phoneNumbers, participant);
                        }
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                MessageSender sender = new MessageSender(activity, event, participant);
                sender.pickSmsTemplateForNumber(activity, participant.getNumber());
            }
        } else if (phoneNumbers != null && phoneNumbers.length != 0) {
            if (phoneNumbers.length == 1) {
                MessageSender sender = new MessageSender(activity, event, participant);
                sender.pickSmsTemplateForNumber(activity, phoneNumbers[0]);
            } else {
                pickSmsNumber(activity, event, phoneNumbers, participant);
            }
        } else { // no phoneNumbers found
            Toast.makeText(
                    activity,
                    activity.getResources().getString(R.string.toast_no_number_found_for_participant)
                            + " " + participant.getName(),
                    Toast.LENGTH_LONG
            ).show();
        }
    }
}
