/*
 * Lets the user choose which addresses or phone numbers of an event's invitees to use, then starts
 * an e-mail, SMS or call flow. onCreateView loads the event and the mode from the intent.
 * onViewCreated builds, for each invitee, one checkbox per known address or number plus a
 * free-text field, and tags each widget with a cloned AddressBookPersonEntry. The send button
 * gathers the checked entries and any non-blank typed values. By mode, it then hands them to
 * MessageSender for template choice or to CallListActivity for dialing.
 */
package com.alnomex.evgenie.msg;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnomex.evgenie.BaseFragment;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class SendFragment extends BaseFragment {
    /**
     * Looked up in onCreateView; onViewCreated reads its invitees.
     */
    EvEvent visit = null;
    /**
     * Comes from the mode extra and defaults to 0, a value no branch handles, so such a screen
     * lists no numbers and its send button does nothing.
     */
    int mode;
    /**
     * One checkbox per listed address or number across all invitees, each tagged with an entry
     * holding that value.
     */
    List<CheckBox> checkBoxes = new ArrayList<>();
    /**
     * One free-text field per invitee, tagged with its own clone of that invitee's entry.
     */
    List<EditText> editTexts = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Intent intent = getActivity().getIntent();
        final String visitId = intent.getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID");
        // Set before super.onCreateView runs, so mode and visit are ready if the base class builds
        // the rows during that call.
        this.mode = getActivity().getIntent().getIntExtra("com.alnomex.evgenie.EXTRA_MODE", 0);

        visit = EventController2.findEvent(visitId);

        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // Keeps the keyboard hidden when the screen opens, even though the screen holds text
        // fields.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return view;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.send_fragment;
    }

    @Override
    protected final void onViewCreated(View view) {
        ViewGroup layoutList = (ViewGroup) view.findViewById(R.id.layoutList);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Invitees appear in the order getInvitees returns them; the label text depends on whether
        // the event is password locked.
        for (final AddressBookPersonEntry personEntry : visit.getInvitees()) {
            final View itemView = inflater.inflate(R.layout.send_activity_item, null);
            ((TextView) itemView.findViewById(R.id.textViewName)).setText(personEntry.getLabel(visit.isPasswordLocked()));
            layoutList.addView(itemView);

            LinearLayout listViewNumbers = (LinearLayout) itemView.findViewById(R.id.listViewNumbers);

            // mode 2: e-mail, 1: SMS, 3: call
            String[] nums = new String[0];
            if (mode == 2) {
                nums = AppUtils.getEmails(personEntry);
            } else if (mode == 1 || mode == 3) {
                nums = AppUtils.getPhoneNumbers(personEntry);
            }
            // Only the first value of each invitee starts checked; for an invitee with numbers A
            // and B, A is checked and B is not.
            boolean first = true;
            for (final String number : nums) {
                final View numberEntryView = inflater.inflate(R.layout.send_activity_number_item, null);
                ((TextView) numberEntryView.findViewById(R.id.textViewNumber)).setText(number);
                final CheckBox checkBox = (CheckBox) numberEntryView.findViewById(R.id.checkBox);

                // Cloned per value, so each checkbox tag holds a separate entry whose email or
                // number is set to that one value.
                final AddressBookPersonEntry entryForNumber = (AddressBookPersonEntry) personEntry.clone();

                if (mode == 2) {
                    entryForNumber.setEmail(number);
                } else if (mode == 1 || mode == 3) {
                    entryForNumber.setNumber(number);
                }

                checkBox.setTag(entryForNumber);
                if (first) {
                    checkBox.setChecked(true);
                    first = false;
                }
                checkBoxes.add(checkBox);
                listViewNumbers.addView(numberEntryView);
            }

            // The extra field is added even when the invitee has no stored values, so a number or
            // address can always be typed.
            EditText editText = (EditText) inflater.inflate(R.layout.send_activity_another_number, null);
            editText.setTag((AddressBookPersonEntry) personEntry.clone());

            if (mode == 2) {
                editText.setHint(getResources().getString(R.string.enter_another_email));
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else if (mode == 1) {
                // Phone input is used for the SMS and call modes; other modes keep the layout's
                // input type.
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
            } else if (mode == 3) {
                editText.setInputType(InputType.TYPE_CLASS_PHONE);

            }
            editTexts.add(editText);
            listViewNumbers.addView(editText);
        }

        view.findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The mode branches differ in what they collect: e-mail strings, phone strings, or
                // whole entries for the call list.
                if (mode == 2) {
                    final ArrayList<String> recipients = new ArrayList<>();
                    for (CheckBox checkBox : checkBoxes) {
                        if (checkBox.isChecked()) {
                            AddressBookPersonEntry entry = (AddressBookPersonEntry) checkBox.getTag();
                            recipients.add(entry.getEmail());
                        }
                    }
                    //todo add check for email
                    for (EditText editText : editTexts) {
                        String email = editText.getText().toString();
                        if (email != null && !"".equals(email.trim())) {
                            recipients.add(email);
                        }
                    }

                    // When nothing is checked and nothing is typed, a toast is shown instead of
                    // opening template selection.
                    if (recipients.size() == 0) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.toast_plz_select_emails), Toast.LENGTH_LONG).show();
                    } else {
                        MessageSender messageSender = new MessageSender(SendFragment.this, visit);
                        messageSender.pickEmailTemplate(SendFragment.this, recipients.toArray(new String[recipients.size()]));
                    }
                } else if (mode == 1) {
                    final List<String> recipients = new ArrayList<>();
                    for (CheckBox checkBox : checkBoxes) {
                        if (checkBox.isChecked()) {
                            AddressBookPersonEntry entry = (AddressBookPersonEntry) checkBox.getTag();
                            recipients.add(entry.getNumber());
                        }
                    }
                    //todo add check for phone number
                    for (EditText editText : editTexts) {
                        String phoneNumber = editText.getText().toString();
                        if (phoneNumber != null && !"".equals(phoneNumber.trim())) {
                            recipients.add(phoneNumber);
                        }
                    }

                    if (recipients.size() == 0) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.toast_plz_select_numbers), Toast.LENGTH_LONG).show();
                    } else {
                        MessageSender messageSender = new MessageSender(SendFragment.this, visit);
                        // The SMS recipients are passed as a List, whereas the e-mail recipients
                        // go as a String array.
                        messageSender.pickSmsTemplate(SendFragment.this, recipients);
                    }
                } else if (mode == 3) {
                    final ArrayList<AddressBookPersonEntry> recipients = new ArrayList<AddressBookPersonEntry>();
                    for (CheckBox checkBox : checkBoxes) {
                        if (checkBox.isChecked()) {
                            AddressBookPersonEntry entry = (AddressBookPersonEntry) checkBox.getTag();
                            recipients.add(entry);
                        }
                    }
                    //todo add check for phone number
                    for (EditText editText : editTexts) {
                        // The typed number is written into this field's tagged clone, so the same
                        // clone object is reused and updated on each press.
                        AddressBookPersonEntry entry = (AddressBookPersonEntry) editText.getTag();
                        String phoneNumber = editText.getText().toString();
                        if (phoneNumber != null && !"".equals(phoneNumber.trim())) {
                            entry.setNumber(phoneNumber);
                            recipients.add(entry);
                        }
                    }

                    // The call list gets the entries under the key CallListActivity reads in
                    // onCreate; this branch shows no toast, so an empty selection opens an empty
                    // list.
                    final Intent intent = new Intent().setClass(getActivity(), CallListActivity.class);
                    // CLEAR_TOP removes any activities above an existing CallListActivity in the
                    // task instead of stacking another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    final Bundle bundle = new Bundle();
                    bundle.putSerializable("com.alnomex.evgenie.EXTRA_NUMBERS", recipients);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }

        });
        view.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                getActivity().finish();
            }
        });
    }
}
