/*
 * Backs the list of conflict participants, checking each invitee against the current event and the
 * original event to decide how its row looks. The list is filled through setInvitees or
 * addInvitee, and each of these notifies observers so that the rows are rebuilt. A row shows
 * either the name with a role label or a missing marker. It also has an action icon whose click
 * reports a toggle to the callback, and an info icon that opens a disabled copy of the participant
 * form. The canInvite flag picks whether the action icon is a remove button or a send button.
 */
package com.alnomex.evgenie.conflict.invitee;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rey.material.widget.CheckBox;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventPermissions;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EvgenieEventData;
import com.alnomex.evgenie.model.InviteeList;
import com.alnomex.evgenie.model.RoleValueLabel;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.HashMap;
import java.util.Iterator;

public final class InviteeAdapter extends BaseAdapter {
    private Context context;
    /**
     * Invitees absent from this event are the ones treated as added since, and they get the
     * visible action icon.
     */
    private EvgenieEventData originalEvent;
    /**
     * Whether an invitee is still found among this event's attendees decides between showing the
     * name and showing the missing marker.
     */
    private EvgenieEventData currentEvent;
    private InviteeList invitees;
    /**
     * Passed on to the callback, and also chooses the remove icon over the send icon.
     */
    private boolean canInvite;
    private InviteeCallback callback;

    @Override
    public final Object getItem(int position) {
        return this.getInvitee(position);
    }

    public InviteeAdapter(Context context, InviteeCallback callback, EvgenieEventData currentEvent, EvgenieEventData originalEvent, boolean canInvite) {
        this.context = context;
        this.originalEvent = originalEvent;
        this.currentEvent = currentEvent;
        this.canInvite = canInvite;
        this.callback = callback;
        // The adapter starts empty, so no rows appear until setInvitees or addInvitee is called.
        this.invitees = new InviteeList();
    }

    public final void addInvitee(final AddressBookPersonEntry invitee) {
        this.invitees.add(invitee);
        this.notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return this.invitees.size();
    }

    private AddressBookPersonEntry getInvitee(int position) {
        return this.invitees.get(position);
    }

    /**
     * A linear search that returns the first invitee whose email equals the given one, or null
     * when none matches. The comparison calls equals on each entry's email.
     */
    public final AddressBookPersonEntry findInviteeByEmail(String email) {
        AddressBookPersonEntry invitee = null;
        Iterator iterator = this.invitees.iterator();

        while(iterator.hasNext()) {
            AddressBookPersonEntry entry = (AddressBookPersonEntry)iterator.next();
            if(entry.getEmail().equals(email)) {
                invitee = entry;
                break;
            }
        }

        return invitee;
    }

    @Override
    public final long getItemId(int position) {
        // Positions double as ids, so the ids shift whenever setInvitees refills the list.
        return (long)position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is never reused. Every call inflates a fresh row, so listeners set below
        // cannot carry over from another invitee.
        View row = inflater.inflate(R.layout.conflict_participant_row, parent, false);
        final AddressBookPersonEntry invitee = this.getInvitee(position);
        TextView participantText = (TextView)row.findViewById(R.id.participant_tv);
        ImageView sent_imageView = (ImageView)row.findViewById(R.id.sent_imageView);
        ImageView info_imageView = (ImageView)row.findViewById(R.id.info_imageView);

        // There are three cases. An attendee who can be toggled shows the name plus role in light
        // red. An attendee who cannot be toggled shows the name and a grey role through HTML font
        // colors. A non-attendee shows the missing string in light red.
        if(this.currentEvent.getInvitees().findAttendee(invitee.getEmail()) !=null) { // found
            if(this.callback.canToggleInvitee(invitee, this.canInvite)){
                participantText.setText(invitee.getName() + "(" + EventPermissions.buildRoleLabel(invitee.getParticipantRole()) + ")");
                participantText.setTextColor(this.context.getResources().getColor(R.color.appThemeLightRed));
            }
            else {

                participantText.setText(Html.fromHtml("<font color=" + this.context.getResources().getColor(R.color.editVisitDetail_Black_invited) + ">" + invitee.getName() + "</font><font color=" + this.context.getResources().getColor(R.color.appTheme_GrayText) + "> (" + EventPermissions.buildRoleLabel(invitee.getParticipantRole()) + ")</font>"));
            }
        }
        else {
            participantText.setText(this.context.getResources().getString(R.string.missing));
            participantText.setTextColor(this.context.getResources().getColor(R.color.appThemeLightRed));
        }

        // The icon is shown only for invitees absent from the original event. The canInvite branch
        // below repeats this same test, and the send branch keeps the visibility set here.
        if(this.originalEvent.getInvitees().findAttendee(invitee.getEmail())==null){ // not found in original
            sent_imageView.setVisibility(View.VISIBLE);
        }
        else {
            sent_imageView.setVisibility(View.GONE);
        }

        // With canInvite, an invitee added since the original gets a remove icon that reports the
        // toggle with true. Otherwise the icon is the send image, which reports false.
        if(this.canInvite) {
            if(this.originalEvent.getInvitees().findAttendee(invitee.getEmail())==null){ // not found in original
                sent_imageView.setVisibility(View.VISIBLE);
                sent_imageView.setImageResource(R.drawable.ic_action_remove);
                sent_imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onInviteeToggled(invitee, true);
                    }
                });
            }
            else {
                sent_imageView.setVisibility(View.GONE);
            }

        }
        else {
            sent_imageView.setImageResource(R.drawable.ic_social_send_now);
            sent_imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onInviteeToggled(invitee, false);
                }
            });
        }

        // Shows the invitee's details in a read-only dialog
        info_imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is built with the co-owner role labels, and then every input is
                // disabled so that nothing in it can be edited.
                RoleValueLabel[] valueLabels = EventPermissions.getCoOwnerLabels();
                View dialogView = UiHelper.createParticipantDialogView((Activity)context, invitee, valueLabels);
                EditText textName = (EditText)dialogView.findViewById(R.id.textName);
                EditText textNickname = (EditText)dialogView.findViewById(R.id.textNickname);
                EditText textNumber = (EditText)dialogView.findViewById(R.id.textNumber);
                EditText textEmail = (EditText)dialogView.findViewById(R.id.textEmail);
                Spinner spinnerRole = (Spinner)dialogView.findViewById(R.id.spinnerRole);
                CheckBox canSeeInviteeList = (CheckBox)dialogView.findViewById(R.id.canSeeInviteeListCheckBox);
                CheckBox canInviteCheckBox = (CheckBox)dialogView.findViewById(R.id.canInviteCheckBox);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                textName.setEnabled(false);
                textNickname.setEnabled(false);
                textNumber.setEnabled(false);
                textEmail.setEnabled(false);
                spinnerRole.setEnabled(false);
                canSeeInviteeList.setEnabled(false);
                canInviteCheckBox.setEnabled(false);
                // setCancelable(false) blocks back presses and outside taps, so the OK button is
                // the only way to close the dialog.
                builder.setTitle(context.getResources().getString(R.string.edit_visit__info_invitee__dialog_title)).setCancelable(false).setView(dialogView).setNegativeButton(context.getResources().getString(R.string.dialog_ok), new InviteeCancelListener(InviteeAdapter.this));
                builder.create().show();
            }
        });

        return row;
    }

    /**
     * Replaces the whole list with the map's values. The keys are ignored, and the order follows
     * HashMap iteration rather than insertion.
     */
    public final void setInvitees(HashMap<String, AddressBookPersonEntry> invitees) {
        this.invitees.clear();
        this.invitees.addAll(invitees.values());
        this.notifyDataSetChanged();
    }
}
