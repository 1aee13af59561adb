/*
 * Shows an event's participants in a fixed-header table. The list arrives as an intent extra, is
 * turned into AddressBookPersonEntry objects behind a leading placeholder row, and is handed to a
 * ParticipantsTableAdapter together with the event looked up by id. The options menu drives
 * filtering, role and response changes, removal, selection and messaging by calling into that
 * adapter, mostly on its selected entries. returnParticipants writes the adapter's current list
 * back onto the activity's intent as its result.
 */
package com.alnomex.evgenie.edition;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventPermissions;
import com.alnomex.evgenie.edition.utils.CustomTableFixHeaders;
import com.alnomex.evgenie.edition.utils.ParticipantsTableAdapter;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.RoleValueLabel;
import com.alnomex.evgenie.msg.ParticipantMessenger;
import com.alnomex.evgenie.utils.ParticipationTypeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParticipantsDetailFragment extends Fragment {

	final Logger logger = LoggerFactory.getLogger(ParticipantsDetailFragment.class); 
	
	private View rootView;
    private CustomTableFixHeaders table;	
	ParticipantsTableAdapter participantsAdapter;
	
	EvEvent visit;
	private ArrayList<AddressBookPersonEntry> participants;

	public ParticipantsDetailFragment() {
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.participants_detail_list_fragement, container, false);

		
        table = (CustomTableFixHeaders) rootView.findViewById(R.id.table);
		// The host activity must be a ParticipantsTableActivity; its pager is given to the table
		// so that horizontal table scrolling can switch pager swiping on and off.
		table.setPager(((ParticipantsTableActivity) getActivity()).getPager());

		// Without the visit id extra, visit stays null and is passed as null to the adapter and to
		// the messenger.
		String visitId = getActivity().getIntent().getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID");
		if (visitId != null){
			visit = EventController2.findEvent(visitId);
		}
		
		// Reads the same extra key that returnParticipants writes back.
		List<?> objectList = (List<?>) getActivity().getIntent().getSerializableExtra("com.alnomex.evgenie.EXTRA_PARTICIPANT_LIST");
		
		
		participants = new ArrayList<AddressBookPersonEntry>();

		//fake data for fragment grid 
		participants.add(new AddressBookPersonEntry());
		
		// Because of the placeholder, a two-element extra yields a three-row list whose real
		// entries sit at indices 1 and 2.
		for (Object obj : objectList) {

			AddressBookPersonEntry p = null;
			
			// A HashMap element is built into an entry through the map constructor; any other
			// element is cast, so an element that is not an AddressBookPersonEntry throws
			// ClassCastException.
			if (obj instanceof HashMap ){
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) obj;;
				
				p = new AddressBookPersonEntry(map);
			}
			else {
				p = (AddressBookPersonEntry)obj;
			}
        	
				participants.add(p);
		}
		
		participantsAdapter = new ParticipantsTableAdapter(getActivity(), this, participants, visit);
		table.setAdapter(participantsAdapter);
		
		// Needed so the framework calls onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
		
		return rootView;
	}
	
	@Override
	public final void onCreateOptionsMenu(Menu menu, android.view.MenuInflater inflater)

	{
		inflater.inflate(R.menu.menu_participants_detail_list_selection, menu);
		super.onCreateOptionsMenu(menu, inflater);
	
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Every handled item breaks out to return true; unknown ids go to the superclass.
		switch (item.getItemId()) {
			case R.id.menuItemFilterResponse:
	        	participantsAdapter.showResponseFilterDialog();
				break;
			case R.id.menuItemFilterRole:
				participantsAdapter.showRoleFilterDialog();
				break;
			case R.id.menuItemFilterType:
				participantsAdapter.showTypeFilterDialog();
				break;
			case R.id.menuItemApplyRole:
				// The label chosen from the co-owner list is applied to the selected rows after
				// the dialog is dismissed.
				final RoleValueLabel[] labels = EventPermissions.getCoOwnerLabels();
				final ArrayAdapter<RoleValueLabel> adapter = new ArrayAdapter<RoleValueLabel>(getContext(), android.R.layout.simple_list_item_1, labels);
				
				new android.support.v7.app.AlertDialog.Builder(getActivity())
				.setTitle(R.string.change_role_title)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int position) {
						dialog.dismiss();
						RoleValueLabel role = adapter.getItem(position);
						participantsAdapter.changeRoleOfSelected(role);
					}
				})
				.show();
				break;
	        case R.id.menuItemApplyResponse:
	        	showResponseDialog();
	        	
	            break;
	        case R.id.menuItemDeleteSelection:
	        	
	        	participantsAdapter.removeSelected();
	        	break;
	    
	        case R.id.menuItemCancelSelection:
	        	participantsAdapter.toggleSelectAll();
	        	break;
	        
	        case R.id.menuSendMsg:
	        	
	        	// Choice 0 sends an email and choice 1 sends an SMS to the adapter's selected
	        	// entries; the -1 means no row starts checked.
	        	new android.support.v7.app.AlertDialog.Builder(getActivity())
				.setSingleChoiceItems(new CharSequence[] {"Send an email", "send a SMS"}, -1, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int position) {
						try {
							dialog.dismiss();
							
							List<AddressBookPersonEntry> entries = participantsAdapter.getSelectedEntries();
							if (position == 0){
								ParticipantMessenger.sendEmailToAll(ParticipantsDetailFragment.this, visit, entries);
							}
							else if (position == 1){
								ParticipantMessenger.sendSmsToAll(ParticipantsDetailFragment.this, visit, entries);
							}
						}
						catch (Exception ex) {
							// A failure while messaging is logged and reported to the user.
							logger.error(ex.getMessage(), ex);
							Toast.makeText(getActivity(), "The message could not be sent", Toast.LENGTH_LONG).show();
						}
					}
				})
				.setTitle(R.string.change_response_title)
				.show();
	        	
	        	break;

	        default:
	            return super.onOptionsItemSelected(item);
		}
		return true;
    }
	
	
	/**
	 * Puts the adapter's list on the activity's own intent and sets RESULT_OK; the activity is not
	 * finished here, so the caller receives the result only when the activity finishes.
	 */
	public final void returnParticipants() {
		Intent resultIntent = getActivity().getIntent();
		
		resultIntent.putExtra("com.alnomex.evgenie.EXTRA_PARTICIPANT_LIST", participantsAdapter.getParticipants());
		getActivity().setResult(Activity.RESULT_OK, resultIntent);
	}

	private void showResponseDialog() {
		// The labels follow enum declaration order, so a checked position maps straight back to
		// responses[position].
		final EnumInvitationResponse[] responses = EnumInvitationResponse.values();
		String[] responseValues = new String[responses.length];
		for (int x = 0; x < responses.length; x++){
			responseValues[x]= ParticipationTypeFormatter.getResponseText(responses[x]);
		}
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
		// With a null listener, tapping a row only checks it; nothing is applied until the apply
		// button is pressed.
		dialogBuilder.setSingleChoiceItems(responseValues, -1, null)
		.setTitle(R.string.change_response_title)
		.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int defaultResponseSelectedIndex) {
				dialog.dismiss();
				
				// The which argument identifies the button, not a row, so the checked row is read
				// from the list view instead; it is -1 when nothing was checked, and then nothing
				// changes.
				int selectedResponseIndex = ((android.support.v7.app.AlertDialog) dialog).getListView().getCheckedItemPosition();
				if (selectedResponseIndex >= 0) { 
					participantsAdapter.setResponseOfSelected(responses[selectedResponseIndex]);
				}
				
			}
		})
		.show();
	}
}
