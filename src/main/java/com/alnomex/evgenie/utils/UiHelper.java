/*
 * Static helpers that build and fill the app's Android UI: dialogs for picking a visit nature,
 * retrying a password, notifying invitees of a change, picking a color and editing a participant;
 * HTML-colored invitee summaries; event cards and list rows painted from the shared
 * EventConfigHolder configuration; and keyboard, list-height, animation and media-opening
 * utilities. The methods mostly stand alone, with a few chains. formatParticipant and
 * formatParticipants both end in formatParticipantsWithColors, createColorPickerDialog runs
 * selectClosestColor on its freshly inflated view, and openMedia forwards to openMediaContent. The
 * shared state is the static logger and the pie-chart fallback color. That color is read from the
 * application context when the class initializes, so the context must exist before any member is
 * used. Many methods catch and log exceptions instead of passing them to the caller.
 */
package com.alnomex.evgenie.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.couchbase.lite.Attachment;
import com.larswerkman.lobsterpicker.LobsterPicker;
import com.larswerkman.lobsterpicker.sliders.LobsterShadeSlider;
import com.rey.material.widget.CheckBox;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.account.manager.AccountNativeController;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventConfidentiality;
import com.alnomex.evgenie.config.ConfigEventConfidentialityList;
import com.alnomex.evgenie.config.ConfigEventLife;
import com.alnomex.evgenie.config.ConfigEventLifeList;
import com.alnomex.evgenie.config.ConfigEventNature;
import com.alnomex.evgenie.config.ConfigEventNatureList;
import com.alnomex.evgenie.config.ConfigEventState;
import com.alnomex.evgenie.config.ConfigEventStateList;
import com.alnomex.evgenie.config.ConfigEventType;
import com.alnomex.evgenie.config.ConfigEventTypeList;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.contribution.share.MediaShareHelper;
import com.alnomex.evgenie.contribution.view.PhotoViewerActivity;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.licence.ActionLicenceRules;
import com.alnomex.evgenie.licence.gate.LicenceOptions;
import com.alnomex.evgenie.licence.model.LicenceFeature;
import com.alnomex.evgenie.listView.EventsMaterialFragment;
import com.alnomex.evgenie.listView.utils.CamembertView2;
import com.alnomex.evgenie.listView.utils.HorizontalStatesView;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.EvgenieMedia;
import com.alnomex.evgenie.model.RoleValueLabel;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UiHelper {

	private static final Logger logger = LoggerFactory.getLogger(UiHelper.class);

	/**
	 * La couleur correspondant à "aucun état" dans les "pie chart"
	 */
	private static int whitePieChartColor = EvgenieApplication.getAppContext().getResources().getColor(R.color.whitePieChart); 

	/**
	 * Affiche une boite de dialogue permettant de choisir la nature de la visite.
	 * A la sélection d'une nature, l'onClick() de <code>listener</code> est notifié.
	 */
	public static void showEventNatureDialog(final Context context, final NatureChoiceListener listener)
	//============================================
	{
		// Any exception while building the dialog is logged, and no dialog appears.
		try
		{
			AlertDialog.Builder alerBuilderAddOptions = new AlertDialog.Builder(context);
						
			alerBuilderAddOptions.setTitle(R.string.select_event_nature_title);
			
			// The returned instance is not kept; the options come from the static call below.
			LicenceOptions.getInstance();
			// Each feature supplies a display name for the list and a value that the click handler
			// maps to a type code. Disabled features stay in the list but only raise an upgrade
			// toast when tapped.
			final List<LicenceFeature> features = LicenceOptions.getVisitNatureOptions(false);
			
			// Choices keep the order of features, so the clicked index item maps straight back to
			// features.get(item).
			CharSequence[] choices = new CharSequence[features.size()];
			
			for(int i=0; i<features.size(); i++)
			{
				choices[i] = features.get(i).getName();
			}
			
		    // Passing -1 opens the list with nothing checked, so even the first row's tap reaches
		    // the handler below.
		    alerBuilderAddOptions.setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {

		        public void onClick(DialogInterface dialog, int item) {
		        	try
		        	{
		        		// Tapping a disabled feature leaves the dialog open and does not notify
		        		// the listener.
		        		if(!features.get(item).isEnabled()) 
		        		{
		        			Toast.makeText(context, R.string.versioning_upgrade_message, Toast.LENGTH_LONG).show(); 
		        		}
		        		else
		        		{
		        			String nature = (String)features.get(item).getValue(); 
		        			
		        			// Maps the feature value to a type code: Instant gives 0, Planned 1
		        			// and Simple 2, and any other value falls back to 2. For example, a
		        			// value of Planned makes listener.getSelectedType() return 1.
		        			int selectedType = 2;
		    	        	if("Instant".equals(nature))
		    	        	{
		    	        		selectedType = 0;
		    	        	}
		    	        	else if("Planned".equals(nature))
		    	        	{
		    	        		selectedType = 1;
		    	        	}
		    	        	else if("Simple".equals(nature))
		    	        	{
		    	        		selectedType = 2;
		    	        	}
		        			
		        			// The type is stored on the listener before its onClick runs, so the
		        			// listener can already read getSelectedType() inside its own onClick.
		        			listener.setSelectedType(selectedType);
		        			
				        	listener.onClick(dialog, item);
				        	// The dialog is dismissed after the listener has been notified, so one
				        	// valid tap both reports the choice and closes the list.
				        	dialog.dismiss();
		        		}		        		 
		        	}
		        	catch(Exception e)
		        	{
		        		// A failure inside one tap is logged and leaves the dialog as it is.
		        		logger.error(e.getMessage(), e);
		        	}
		        }
		    });
		    
		    AlertDialog alert = alerBuilderAddOptions.create();
		    alert.show();
		}
		catch(Exception e)
		{
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Ouverture de l'espace de saisie de mot de passe
	 */
	public static void showPasswordDialog(final Activity activity)
	//========================================================
	{
		// Builds a non-cancelable dialog with three buttons. Retry only dismisses it, lost
		// password cancels it and opens password recovery, and cancel just cancels it. The title
		// and button labels come from the activity, while the message comes from the application
		// context.
		AlertDialog.Builder alertDialog2Builder = new AlertDialog.Builder(activity);

		alertDialog2Builder.setTitle(activity.getResources().getString(R.string.dialog_title_enter_pwd)).
		setMessage(EvgenieApplication.getAppContext().getResources().getString(R.string.pwd__do_you_want_to_reset)).
		setCancelable(false).setPositiveButton(activity.getResources().getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		})
		.setNeutralButton(activity.getResources().getString(R.string.dialog_lost_password), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				
				// Recovery is launched from the same activity after cancel() has been called on
				// the dialog.
				AccountNativeController.showPasswordRecovery(activity);
			}
		})
		.setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alertDialog2 = alertDialog2Builder.create();
		alertDialog2.show();
	}
	
	/**
	 * A la fermeture de la boîte de dialogue, le clic est notifié
	 */
	public static abstract class NatureChoiceListener implements DialogInterface.OnClickListener
	{
		/**
		 * Returns 2 until showEventNatureDialog stores the chosen code, which happens just before
		 * this listener's onClick is called.
		 */
		public final int getSelectedType() {
			return selectedType;
		}

		public final void setSelectedType(int selectedType) {
			this.selectedType = selectedType;
		}

		/**
		 * Ce type est défini lors de la fermeture de la boite de sélection
		 */
		private int selectedType = 2;
	}

	/**
	 * Met en majuscule la première lettre. Si i est à l'intérieur de la chaîne,
	 * le caractère d'index i est remplacé par un espace et la partie suivante est aussi mise en majuscule.
	 * 
	 * @param value
	 * @param i
	 * @return
	 */
	public static String capitalizeAt(String value, int i) {
		// When i is 0 or less, or i + 1 reaches the length, only the first letter is raised.
		// Otherwise the character at i is dropped, a space takes its place, and both halves are
		// capitalized. Example: ("first_name", 5) splits into "first" and "name" and gives "First
		// Name".
		try {
			if (i + 1 >= value.length() || i <= 0) {
				return "" + Character.toUpperCase(value.charAt(0)) + value.substring(1);
			} else {
				String start = value.substring(0, i);
				String end = value.substring(i + 1, value.length());
				return "" +
						Character.toUpperCase(start.charAt(0)) + start.substring(1) + " " +
						Character.toUpperCase(end.charAt(0)) + end.substring(1);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
			
		return value;
	}
	
	/**
	 * convertir un participant en chaine avec des couleurs différentes, pour la zone d'invités
	 * 
	 * @param participant
	 * @return
	 */
	public static android.text.Spanned formatParticipant(AddressBookPersonEntry participant) {
		// A null participant becomes an empty list, which produces the "missing" placeholder
		// instead of an exception.
		if(participant==null) {
			return formatParticipants(new ArrayList<AddressBookPersonEntry>());
		}
		else {
			return formatParticipants(Collections.singletonList(participant));
		}
	}
	
	/**
	 * convertir la liste des pariticpants en chaine avec des couleurs différentes, pour la zone d'invités
	 * 
	 * @param arrayList
	 * @return
	 */
	public static android.text.Spanned formatParticipants(Collection<AddressBookPersonEntry> arrayList) {
		// Uses the invited-black and gray-text resource colors, both read from the application
		// context.
		return formatParticipantsWithColors(arrayList, 
				EvgenieApplication.getAppContext().getResources().getColor(R.color.editVisitDetail_Black_invited),
				EvgenieApplication.getAppContext().getResources().getColor(R.color.appTheme_GrayText));
	}
	
	/**
	 * convertir la liste des pariticpants en chaine avec des couleurs différentes, pour la zone d'invités
	 * 
	 * @param arrayList
	 * @param invitedColor
	 * @param infoColor
	 * @return
	 */
	public static android.text.Spanned formatParticipantsWithColors(Collection<AddressBookPersonEntry> arrayList, int invitedColor, int infoColor) {
		
		android.text.Spanned result = null;
		
		try {
			// A null or empty collection skips straight to the "missing" placeholder in the else
			// branch.
			if(arrayList != null && arrayList.size()>0) {
				
				// The collection is copied into an ArrayList so entries can be reached by index
				// and the last one detected for the separator.
				ArrayList<AddressBookPersonEntry> partArray = new ArrayList<AddressBookPersonEntry>(arrayList);
				
				String invitees = "";
				for(int i=0; i<partArray.size(); i++) {
					AddressBookPersonEntry attendee = partArray.get(i);
					// The active account's own address is shown as the localized "me" label,
					// followed by the email in parentheses in the info color.
					if(AccountFacade.isActiveEmail(attendee.getEmail())) {
						invitees += 
							"<font color=" + invitedColor + ">" 
							+ EvgenieApplication.getAppContext().getResources().getString(R.string.lang_me) 
							+ "</font>" 						
							+ "<font color=" + infoColor + "> (" + attendee.getEmail() + ")" 
							+ "</font>";
					}
					else {
						String email =  attendee.getEmail();
						String name =  attendee.getName();
						
						// When the name is just the email, the email is shown once in the invited
						// color. A null email or name throws here, and the catch below then
						// replaces the whole list with the placeholder.
						if(email.length()>0 && name.equals(email)) {
							invitees += 
								"<font color=" + invitedColor + ">" 
								+ email + "</font>";
						}
						else {
							// With a distinct name and email, the name appears in invitedColor,
							// then " (email)" in infoColor. Example: name Ann and email a@x give
							// "Ann (a@x)" in two colors.
							if(email.length()>0) {
								invitees += "<font color=" + invitedColor + ">" 
										+ name + "</font>"
										+ "<font color=" + infoColor + "> (" + email + ")" 
										+ "</font>";
								
							}
							else {
								// Without an email, the name is followed by the localized
								// missing-email label in parentheses.
								invitees += "<font color=" + invitedColor + ">" 
										+ name + "</font>"
										+ "<font color=" + infoColor + "> (" 
										+ EvgenieApplication.getAppContext().getResources().getString(R.string.missing_email) 
										+ ")</font>";
							}
						}
					}
					// The separator goes only between entries, never after the last one.
					if(i<partArray.size()-1) {
						invitees += ", ";
					}
				}
				// The concatenated markup becomes styled text only once the whole list has been
				// built.
				result = Html.fromHtml(invitees);
			}
			else {
				// The placeholder is " (missing)" in the info color, with the label taken from
				// resources.
				result = Html.fromHtml(
						"<font color=" + infoColor + ">"
						+ " ("+ EvgenieApplication.getAppContext().getResources().getString(R.string.missing) + ")</font>");
			}
		}
		catch (Exception e) {
			// Any failure discards the partial text and returns the same placeholder as an empty
			// list. Only the message is logged, not the stack trace.
			logger.error(e.getMessage());
			
			result = Html.fromHtml(
					"<font color=" + infoColor + ">"
					+ " ("+ EvgenieApplication.getAppContext().getResources().getString(R.string.missing) + ")</font>");
		}
		
		return result;
	}

	/**
	 * Création de l'activité avec une nature donnée.
	 * 
	 * @param fragment
	 * @param selectedDate la date par défaut
	 * @param nature
	 */
	public static void openCreateVisitActivity(Fragment fragment, Date selectedDate, int nature) {
		// The bundle marks the screen as creating and carries the nature code. It also holds the
		// start date in epoch milliseconds, and that key is absent when selectedDate is null.
		Bundle args = new Bundle();
		args.putString("com.alnomex.evgenie.VisitActionToDo", "com.alnomex.evgenie.VisitActionCreating");
		args.putInt("com.alnomex.evgenie.EXTRA_NATURE", nature);

		if(selectedDate != null) {
			args.putLong("com.alnomex.evgenie.EXTRA_START_DATE", selectedDate.getTime());						
		}

		// CLEAR_TOP is passed as the intent flag, and both the fragment and its host activity are
		// handed to startFromFragment.
		EventDetailActivity.startFromFragment(
				fragment.getActivity(), 
				fragment, 
				args,
				Intent.FLAG_ACTIVITY_CLEAR_TOP, 
				-1);
	}
	
	/**
	 * Permet d'afficher une boite de message permettant d'alerter les invités de la nouvelle date ou du nouveau lieu.
	 * 
	 * @param activity
	 * @param eventId
	 * @return
	 */
	public static Dialog createSendNotificationDialog(Activity activity, String eventId, 
			final boolean startChanged, final boolean locationChanged) {
		
		// Stays null, and null is returned, when activity or eventId is null, when neither flag is
		// set, or when the event has no invitations. The dialog is only created here, never shown,
		// so callers must check for null before showing it.
		Dialog dialog = null;
		
		if (activity != null && eventId != null) {

			// The event is looked up by id, and its title is inserted into whichever message is
			// chosen below.
			final EvEvent event = EventController2.findEvent(eventId); 
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

			String message = null;

			// Both flags set pick the combined message; otherwise the start-only or location-only
			// one is used. With neither flag set, message stays null and no dialog is built.
			if (startChanged && locationChanged) {
				message = activity.getResources().getString(
						R.string.dialog_msg_send_notif_start_and_location_changed, event.getTitle());
			} else if (startChanged) {
				message = activity.getResources().getString(
						R.string.dialog_msg_send_notif_start_changed, event.getTitle());
			} else if (locationChanged) {
				message = activity.getResources().getString(
						R.string.dialog_msg_send_notif_location_changed, event.getTitle());
			}

			if (message != null) {

				// An event without invitations gets no dialog, even if the start or location
				// changed.
				if (EventInvitations.hasInvitations(event)) {

					alertDialogBuilder
							.setTitle(
									activity.getResources().getString(R.string.dialog_title_send_notif))
							.setMessage(
									message)
							.setPositiveButton(
									activity.getResources().getString(R.string.dialog_yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											
											// On yes, every invitation of the event is reset
											// first, and only then is notifyEventChanged called
											// with the same two flags the dialog was built with.
											// The returned EventController instance is not kept.
											EventInvitations.resetAllInvitations(event);
			
											EventController.getInstance();
											EventController.notifyEventChanged(event, startChanged, locationChanged);
										}
									})
							.setNegativeButton(
									activity.getResources().getString(R.string.dialog_no),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											dialog.cancel();
										}
									});

					// create alert dialog
					dialog = alertDialogBuilder.create();
				}
			}
		}

		return dialog;
	}

	
	/**
	 * Boîte de sélection d'une couleur.
	 * 
	 * @param context
	 * @param existingColor
	 * @param clickListener
	 * @return
	 */
	public static Dialog createColorPickerDialog(final Context context, int existingColor, DialogInterface.OnClickListener clickListener) {

		// Inflates the picker layout without a parent and preselects the palette entry nearest to
		// existingColor. It returns a dialog that is not yet shown, whose OK button runs
		// clickListener and whose cancel button only dismisses.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View colorPickerView = inflater.inflate(R.layout.color_picker_view, null);

		// existingColor is boxed here, so selectClosestColor always receives a non-null value and
		// runs its nearest-color search.
		UiHelper.selectClosestColor(colorPickerView, existingColor);

		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context
			);

		alertDialogBuilder.setView(colorPickerView);

		alertDialogBuilder.setPositiveButton(
				context.getResources().getString(R.string.dialog_ok),
				clickListener)
				.setNegativeButton(
						context.getResources().getString(R.string.dialog_cancel),
						new 
						DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int id) {
								dialog.dismiss();
							}
						});

		return alertDialogBuilder.create();
	}	
	
	/**
	 * Afficher et positionner le sélecteur de couleur avec la couleur désirée par l'utilisateur.
	 * 
	 * @param colorPickerView
	 * @param initialPartColor
	 */
	public static void selectClosestColor(View colorPickerView, Integer initialPartColor) {
	
		// Does nothing if the view has no child with id picker. Otherwise the shade slider is
		// attached as a decorator before any positioning.
		LobsterPicker lobsterPicker = (LobsterPicker) colorPickerView.findViewById(R.id.picker);
	
		if (lobsterPicker != null) {
			
			lobsterPicker.isColorFeedbackEnabled();
			LobsterShadeSlider shadeSlider = (LobsterShadeSlider) colorPickerView.findViewById(R.id.shadeslider);
			lobsterPicker.addDecorator(shadeSlider);
			
			// A null color leaves the picker at whatever position it already has.
			if (initialPartColor != null) {
				
				// The exact color is set first; the palette search below then moves the row and
				// shade to the nearest listed entry.
				lobsterPicker.setColor(initialPartColor.intValue());
	
				//set closest color
				int distance = Integer.MAX_VALUE;
				int iClosest = 0, jClosest = 0;
	
				// Scans every row i and each of its shades j, keeping the entry with the smallest
				// RGB Euclidean distance truncated to an int; alpha is not compared. Example:
				// target (200,0,0) is 55 from (255,0,0) and 20 from (180,0,0), so the second wins.
				// Ties keep the earlier entry because the comparison is strict.
				for (int i = 0; i < lobsterPicker.getColorAdapter().size(); i++) {
					int rowLength = lobsterPicker.getColorAdapter().shades(i);
					for (int j = 0; j < rowLength; j++) {
						int color = lobsterPicker.getColorAdapter().color(i, j);
	
						int thisDistance = Math.abs((int) Math.sqrt(Math
								.pow(Color.red(color) - Color.red(initialPartColor), 2)
								+ Math.pow(Color.green(color) - Color.green(initialPartColor),
										2)
								+ Math.pow(Color.blue(color) - Color.blue(initialPartColor), 2)));
	
						if (thisDistance < distance) {
							distance = thisDistance;
							iClosest = i;
							jClosest = j;
						}
					}
				}
	
				// The row position chooses the base color, and the slider then chooses the shade
				// within that row.
				lobsterPicker.setColorPosition(iClosest);
				shadeSlider.setShadePosition(jClosest);
			}
		}
	}
	
	/**
	 * Remplir un dialogue d'ajout d'un invité.
	 * 
	 * @param activity
	 * @param initialPartEntry
	 * @param values
	 */
	public static View createParticipantDialogView(final Activity activity, AddressBookPersonEntry initialPartEntry, 
			RoleValueLabel[] values) {
		
		// Builds the add or edit participant view: role and participation spinners, permission
		// checkboxes, and an invitation toggle. With a null initialPartEntry, the text fields stay
		// empty and the spinners keep their first items. The view is returned without being
		// attached to any dialog.
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.add_participant_dialog, null);

		Spinner roleDropDown = (Spinner)inflatedView.findViewById(R.id.spinnerRole);

		// The order of values defines the spinner positions, and the initial entry's role is
		// matched against it below by equals.
		ArrayAdapter<RoleValueLabel> roleAdapter = new ArrayAdapter<RoleValueLabel>(activity, android.R.layout.simple_spinner_item, values);
		
		if (roleDropDown != null) {			
			roleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			roleDropDown.setAdapter(roleAdapter);
		}
		
		Spinner participationDropDown = (Spinner)inflatedView.findViewById(R.id.spinnerParticipationInvitState);
		// The participation spinner is filled from a string array, and the switch further down
		// selects positions 0, 1 and 2 of that array.
		String[] invitStartTypes = activity.getResources().getStringArray(R.array.participation_invit_state);
		if(participationDropDown != null) {
			ArrayAdapter<String> invitStartTypesAdapter = new ArrayAdapter<String>(
					activity, android.R.layout.simple_spinner_item, invitStartTypes);
			invitStartTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			participationDropDown.setAdapter(invitStartTypesAdapter);
		}
		
		final CheckBox canSeeInviteeListCheckBox = (CheckBox)inflatedView.findViewById(R.id.canSeeInviteeListCheckBox);
		CheckBox canInviteCheckBox = (CheckBox)inflatedView.findViewById(R.id.canInviteCheckBox);
		
		View receivesInvitationLayout = inflatedView.findViewById(R.id.receivesInvitationLayout);
		CheckBox receivesInvitationCheckBox = (CheckBox)inflatedView.findViewById(R.id.receivesInvitationCheckBox);
		// The invitation row is visible only for an invitee whose rank is special_guest, and its
		// box is then checked unless the entry does not receive the invitation. Every other case,
		// including a null entry or a null role, hides the row with GONE.
		if(receivesInvitationLayout!=null) {
			if(initialPartEntry!=null && initialPartEntry.getParticipantRole()!=null && initialPartEntry.getParticipantRole().isInvitee()) {
				if(EvEventRole.EnumInviteeRole.special_guest.equals(initialPartEntry.getParticipantRole().getInviteeRole())) {
					receivesInvitationLayout.setVisibility(View.VISIBLE);
					receivesInvitationCheckBox.setChecked(!initialPartEntry.getDoesntReceiveInvitation());
				}
				else {
					receivesInvitationLayout.setVisibility(View.GONE);
				}
			}
			else {
					receivesInvitationLayout.setVisibility(View.GONE);
			}
		}
		
		if (initialPartEntry != null) {
			
			EditText nameEditText = (EditText) inflatedView.findViewById(R.id.textName);
	        EditText nicknameEditText = (EditText) inflatedView.findViewById(R.id.textNickname);
	        EditText phoneNumberEditText = (EditText) inflatedView.findViewById(R.id.textNumber);
	        EditText emailEditText = (EditText) inflatedView.findViewById(R.id.textEmail);
	        
	        nameEditText.setText( initialPartEntry.getName() );
	        nicknameEditText.setText( initialPartEntry.getNickname());
	        phoneNumberEditText.setText( initialPartEntry.getNumber() );
	        emailEditText.setText( initialPartEntry.getEmail() );
	        
			canSeeInviteeListCheckBox.setChecked( initialPartEntry.getCanSeeInviteeList() );
			
			// The licence rule id comes from a string resource.
			String actionLicenceCanBeDisabled = EvgenieApplication.getAppContext().getResources().getString(R.string.action_id__invite__grant_view_invitee__can_be_disabled); 
			
			boolean invitationProhibitionIsAccepted = ActionLicenceRules.isAllowed(actionLicenceCanBeDisabled);
			
			// When that rule is not allowed, the see-invitee-list box gets a MessageClickListener
			// for the same rule id and a KeepCheckedListener bound to the box itself. These are
			// added after the box's checked state has been set from the entry.
			if(!invitationProhibitionIsAccepted) {
	    		canSeeInviteeListCheckBox.setOnClickListener(new MessageClickListener(activity, actionLicenceCanBeDisabled));
	    		canSeeInviteeListCheckBox.setOnCheckedChangeListener(new KeepCheckedListener(canSeeInviteeListCheckBox));	    		
	    	}
			
			canInviteCheckBox.setChecked( initialPartEntry.getCanInvite() );
			
			if (roleDropDown != null) {
				
				for (int i = 0; i < roleAdapter.getCount(); i++) {
					// The first adapter item equal to the entry's role is selected. With no match,
					// the spinner keeps its first item.
					RoleValueLabel role = RoleValueLabel.getFromParticipantRole(initialPartEntry.getParticipantRole());				
					if(roleAdapter.getItem(i).equals(role)) {
						roleDropDown.setSelection(i);
						break;
					}
				}
			}
			
			if (participationDropDown != null) {
				// Positions index the participation_invit_state array: OPTIONAL selects 0,
				// MANDATORY 1 and FYI 2, and any other type falls back to 0.
				switch (initialPartEntry.getParticipationType()) {
				case OPTIONAL:
					participationDropDown.setSelection(0);
					break;
				case MANDATORY:
					participationDropDown.setSelection(1);
					break;
				case FYI:
					participationDropDown.setSelection(2);
					break;
				default:
					participationDropDown.setSelection(0);
					break;
				}
			}
		}
		
		// The listener is attached after the initial role selection has been made. It is given the
		// adapter, the see-invitee-list box and the invitation row.
		roleDropDown.setOnItemSelectedListener(new RoleSpinnerListener(roleAdapter, canSeeInviteeListCheckBox, receivesInvitationLayout));
		
		return inflatedView;
	}
	
	/**
	 * Whether screen is big enough or this program is launched on a smartphone.
	 * 
	 * @param activity
	 * @return
	 */
	public static boolean isSmartPhone(Activity activity) {
		// Reads a boolean resource, so the answer comes from whichever resource qualifier set
		// matches the current configuration.
		return activity.getResources().getBoolean(R.bool.isSmartPhone); 
	}
	
	/**
	 * Resize the ListView so that its height fits its content, plus the given extra height.
	 * 
	 * @param myListView
	 * @param emptyRows extra height added to the content height
	 */
	public static void fitListViewToContent(ListView myListView, int emptyRows) {
		
		// Measures each adapter row in turn and sums their heights. It adds emptyRows as a raw
		// height, then one divider height per row. Example: 3 rows of 40 px, a 2 px divider and
		// emptyRows 10 give 120 + 10 + 6 = 136.
		try {
	
			ListAdapter myListAdapter = myListView.getAdapter();
	
			if (myListAdapter != null) {
				//get listview height
				int widthSpec = View.MeasureSpec.makeMeasureSpec(myListView.getWidth(), View.MeasureSpec.UNSPECIFIED);
				int totalHeight = 0;
				int adapterCount = myListAdapter.getCount();
	
				View listItem = null;
				for (int size = 0; size < adapterCount; size++) {
					// The previous row view is passed back as convertView, so the adapter can
					// reuse one view for every measurement.
					listItem = myListAdapter.getView(size, listItem, myListView);
					if (size == 0) {
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(widthSpec,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						listItem.setLayoutParams(params);
					}
					listItem.measure(widthSpec, View.MeasureSpec
							.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					totalHeight += listItem.getMeasuredHeight();
				}
				
				// add the extra height
				totalHeight += emptyRows;
	
				ViewGroup.LayoutParams params = myListView.getLayoutParams();
				// Dividers are counted once per row; for example, 3 rows add 3 divider heights.
				params.height = totalHeight + (myListView.getDividerHeight() * adapterCount);
	
				myListView.setLayoutParams(params);
				myListView.requestLayout();
			}
		}
		catch (Exception e) {
			// A null list or missing layout params throws, and the error is logged without
			// resizing anything.
			logger.error(e.getMessage());
		}
	}
	
	/**
	 * Affiche/masque le clavier
	 * 
	 * @param activity
	 * @param view
	 */
	public static void toggleSoftKeyboard(Activity activity, View view) {
		// Shows the keyboard if it is hidden and hides it if it is shown, for the window that owns
		// view.
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(
				Activity.INPUT_METHOD_SERVICE);
		imm.toggleSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
	}
	
	/**
	 * Masque le clavier
	 * 
	 * @param activity
	 * @param view
	 */
	public static void hideSoftKeyboardFromView(Activity activity, View view) {
		try{
			
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard for the view's window token with no flags; a failure, such as a
			// null view, is only logged.
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Cache le clavier.
	 * 
	 * @param activity
	 */
	public static void hideSoftKeyboard(Activity activity) {

		try {
			// With no focused view there is no window token to pass, so nothing happens.
			if (activity.getCurrentFocus() != null) {

				InputMethodManager inputManager = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);

				inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
						0);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Set data on a card's view
	 * 
	 * @param cellView
	 * @param event
	 */
	//=====================================================================================================
	public static void bindEventCard(View cellView, Integer cardBackgroundColor, Integer cardForegroundColor, EvEvent event, 
			boolean lifeIsActive, boolean eventIncluded, boolean tasksExcluded, String selectedEventId, boolean expanded)
	{
		try
		{
			// Most views are looked up inside the front layout. A missing front layout throws, and
			// the outer catch logs the error and stops binding.
			View frontLayout = cellView.findViewById(R.id.front);
			
			TextView abstractTextView = (TextView) frontLayout.findViewById(R.id.event_title);
			View typeColorLayout = frontLayout.findViewById(R.id.layout_event_type_color);
			TextView startTextView = (TextView) frontLayout.findViewById(R.id.textView_startEvent);
			TextView finalTextView = (TextView) frontLayout.findViewById(R.id.textView_endEvent);
			TextView locationTextView = (TextView) frontLayout.findViewById(R.id.event_location_textView);
			ImageView confidentialityImageView = (ImageView)frontLayout.findViewById(R.id.imageView_confidentiality);
			ImageView alarmImageView = (ImageView)frontLayout.findViewById(R.id.imageView_alarm);
			CardView card_view = (CardView) cellView.findViewById(R.id.card_view);
			
			// Any horizontal translation left on the card is reset to 0 before it is bound again.
			if(card_view!=null) {
				card_view.setTranslationX(0);
			}
			
			// Type, life, confidentiality, state and nature lookups all come from the shared
			// EventConfigHolder singleton.
			final EventConfigHolder eventConfigHolder = EventConfigHolder.getInstance();
			ConfigEventTypeList eventTypes = eventConfigHolder.getTypes();
			ConfigEventLifeList eventLives = eventConfigHolder.getLives();
			ConfigEventConfidentialityList eventConfidentialities = eventConfigHolder.getConfidentialities();
			ConfigEventStateList eventStates = eventConfigHolder.getStates();		
			ConfigEventNatureList eventNatures = eventConfigHolder.getNatures();
			
			abstractTextView.setText(event.getTitle());

			// If no "type" defined for this event, use default color
			typeColorLayout.setBackgroundColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.default_typeColor)); 			

			// The first configured type whose value equals event.getType() sets the color and ends
			// the loop. With no match, the default color set just above stays.
			for (int j=0; j<eventTypes.size(); j++) {
				ConfigEventType configEventType = (ConfigEventType) eventTypes.getItem(j);
				if (event.getType().equals(configEventType.getValue())) {
					typeColorLayout.setBackgroundColor(configEventType.getOpaqueColor());
					// Appropriate <type> found !
					break;
				}
			}

			startTextView.setText(DateFormats.formatTime(event.getStart()));

			finalTextView.setText(DateFormats.formatTime(event.getEnd()));

			// A password-locked event shows only its location's toString(), or an empty string
			// when there is none. Other events show the tagged name built from the event data.
			if (event.isPasswordLocked()) {
				String name = event.getLocation() != null ? event.getLocation().toString() : "";
				locationTextView.setText(name);
			}
			else {
				String name = event.getEventData().buildLocationTaggedName();				 
				locationTextView.setText(name);
			}
			
			// display location only if coordinates exist
			if (event.getLocation()!=null && event.getLocation().getLatitude() != null) {
				locationTextView.setVisibility(View.VISIBLE);
			}
			else {
				locationTextView.setVisibility(View.INVISIBLE);
			}

			// The lock icon appears only for password-locked events; otherwise it is hidden while
			// keeping its space.
			if (event.isPasswordLocked()) {
				confidentialityImageView.setVisibility(View.VISIBLE);
			}
			else {
				confidentialityImageView.setVisibility(View.INVISIBLE);
			}
			
			// The alarm icon is shown only when the event has alarms, and hidden otherwise.
			if (event.getAlarms() != null && event.getAlarms().size()>0) {
				alarmImageView.setVisibility(View.VISIBLE);
			}
			else {
				alarmImageView.setVisibility(View.INVISIBLE);
			}
			
			// Each of the four pie colors starts at the "no state" white and is replaced only when
			// a matching config entry is found.
			int opaque_lifeColor = whitePieChartColor;
			int opaque_stateColor = whitePieChartColor;
			int opaque_natureColor = whitePieChartColor;
			int opaque_confidentialityColor = whitePieChartColor;
			
			ConfigEventLife eventLife = eventLives.getLife(event.getLife());
			if (eventLife != null)
			{
				opaque_lifeColor = eventLife.getOpaqueColor();
			}
			
			ConfigEventConfidentiality eventConfidentiality = eventConfidentialities.getByValue(event.getConfidentiality());
			if (eventConfidentiality != null)
			{
				opaque_confidentialityColor = eventConfidentiality.getOpaqueColor();
			}
			
			// A null state is treated as 600, both for the color lookup and for the background
			// choice below.
			Integer stateValue = event.getState();
			if(stateValue==null) {
				stateValue = 600;
			}
			
			// States are looked up by the number's string form; for example, 600 is looked up as
			// "600".
			ConfigEventState eventState = eventStates.getByValue(stateValue.toString());
			if (eventState != null)
			{
				opaque_stateColor = eventState.getOpaqueColor();
			}

			ConfigEventNature eventNature = eventNatures.getNature(event.getNature());
			if (eventNature != null)
			{
				opaque_natureColor = eventNature.getOpaqueColor();
			}

			// Any non-null cardBackgroundColor makes both the front layout and the card
			// transparent.
			if(cardBackgroundColor!=null) {
				frontLayout.setBackgroundColor(Color.TRANSPARENT);
				
				if(card_view!=null) {
					card_view.setCardBackgroundColor(Color.TRANSPARENT);
				}
			}
			else {

				// Otherwise the first matching case picks the background. The filtered case (life
				// active, event not included, tasks excluded) comes first, then state 400, then
				// deletion in progress, then white. Example: an event being deleted whose state is
				// 400 gets the state-400 color.
				if (lifeIsActive && !eventIncluded && tasksExcluded) 
				{
					frontLayout.setBackgroundColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.event_filtered_in_context_background));
				}
				else if (stateValue.intValue() == 400)
				{
					try
					{
						if (selectedEventId != null && event.getId().equals(selectedEventId))
						{
							frontLayout.setBackgroundColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.active_event_background));
						}
						else
						{
							frontLayout.setBackgroundColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.active_event_background));
						}
					}
					catch (Exception e)
					{
						logger.error(e.getMessage(), e);
					}
				}
				else if(event.getEventData().isDeletionInProgress()) {
					frontLayout.setBackgroundColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.deleted_event_color));
				}
				else
				{
					frontLayout.setBackgroundColor(EvgenieApplication.getAppContext().getResources().getColor(android.R.color.white));
				}
			}

			// The foreground color applies to title, location, start and end text, but not to the
			// icons.
			if(cardForegroundColor!=null) {
				abstractTextView.setTextColor(cardForegroundColor);
				locationTextView.setTextColor(cardForegroundColor);
				startTextView.setTextColor(cardForegroundColor);
				finalTextView.setTextColor(cardForegroundColor);
			}
			
			// The state view may be either kind. CamembertView2 gets five colors in the order
			// confidentiality, state, life, nature, white, while HorizontalStatesView reads the
			// event itself. Any other view is left untouched.
			View eventStateImageView = frontLayout.findViewById(R.id.layoutVisitStatesView);
			if(eventStateImageView!=null) {
				if(eventStateImageView instanceof CamembertView2) {
					((CamembertView2)eventStateImageView).setColors(opaque_confidentialityColor, opaque_stateColor, opaque_lifeColor, opaque_natureColor, whitePieChartColor);
				}
				else if(eventStateImageView instanceof HorizontalStatesView) {
					((HorizontalStatesView)eventStateImageView).setEvent(event);
				}
			}

			android.content.Context context = EvgenieApplication.getAppContext();

			try
			{
				// These two views are looked up from the whole cell rather than the front layout,
				// and findViewById returns the first match in the cell's hierarchy.
				TextView titleTextView = (TextView) cellView.findViewById(R.id.event_title);
				TextView locationTextView2 = (TextView) cellView.findViewById(R.id.event_location_textView);

				// Expanded cards show title and location over a transparent cell. Collapsed ones
				// blank both texts and draw a CircleBackgroundDrawable behind the cell. Unlike the
				// front binding above, an unlocked event without a location gets an empty place
				// here.
				if(expanded) {
					titleTextView.setText(event.getTitle());
					
					String place = "";
					if (event.isPasswordLocked()) {
						if(event.getLocation() != null) {
							place = event.getLocation().toString();
						}
					}
					else {
						if(event.getLocation() != null) {
							place = event.getEventData().buildLocationTaggedName();
						}
					}
					locationTextView2.setText(place);

					if (event.getLocation()!=null && event.getLocation().getLatitude() != null) {
						locationTextView2.setVisibility(View.VISIBLE);
					}
					else {
						locationTextView2.setVisibility(View.INVISIBLE);
					}
					
					cellView.setBackgroundColor(Color.TRANSPARENT);
				}
				else {
					titleTextView.setText("");
					locationTextView2.setText("");
					locationTextView2.setVisibility(View.INVISIBLE);
					
					// represent circle with background color
					if(Build.VERSION.SDK_INT >= 16) {
						cellView.setBackground(new CircleBackgroundDrawable());
					} else {
						cellView.setBackgroundDrawable(new CircleBackgroundDrawable());
					}
				}
			}
			catch (Exception e)
			{
				// A failure in this part is logged separately, so the front binding done above
				// still stands.
				logger.error(e.getMessage());
			}
		}
		catch (Exception e)
		{
			// Any earlier failure stops binding midway, and the views already set keep their new
			// values.
			logger.error(e.getMessage());
		}
	}
	
	/**
	 * Remplit ou vide une ligne de la liste des événements.
	 * 
	 * @param holder où écrire
	 * @param event quelles données ?
	 * @param choosenContent choix : de remplir ou de vider l'objet ? <code>false</code> pour le vider.
	 */
	public static void bindEventRow(EventsMaterialFragment.EventViewHolder holder, EvEvent event, boolean choosenContent)
	{
		try
		{
			// With true, title and location are filled and the background is made transparent.
			// With false, the texts are blanked and a circle background is painted, as for a
			// collapsed card.
			if(choosenContent) {
				holder.titleView.setText(event.getTitle());
	
				String place_resu = "";
				if (event.isPasswordLocked())
				{
					if(event.getLocation() != null ) {
						place_resu = event.getLocation().toString();
					}
				}
				else
				{
					// A null location yields an empty place whether or not the event is locked.
					if(event.getLocation() != null ) {
						place_resu = event.getEventData().buildLocationTaggedName();
					}
				}
				holder.locationView.setText(place_resu);
	
				if (event.getLocation()!=null && event.getLocation().getLatitude() != null)
				{
					holder.locationView.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.locationView.setVisibility(View.INVISIBLE);
				}
				
				holder.backgroundView.setBackgroundColor(Color.TRANSPARENT);
			}
			else {
				holder.titleView.setText("");
				holder.locationView.setText("");
				holder.locationView.setVisibility(View.INVISIBLE);
				
				// representing circle with background color
				if(Build.VERSION.SDK_INT >= 16) {
					holder.backgroundView.setBackground(new CircleBackgroundDrawable());
				} else {
					holder.backgroundView.setBackgroundDrawable(new CircleBackgroundDrawable());
				}
			}
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
		}
	}

	/**
	 * Libère l'image affichée par la vue.
	 * 
	 * @param imageView
	 */
	public static void clearImage(ImageView imageView) {
		try {
			// The drawable's callback is cleared before it is removed, so it no longer points back
			// at this view.
			if(imageView!=null && imageView.getDrawable()!=null) {
				imageView.getDrawable().setCallback(null);

				imageView.setImageDrawable(null);
			}
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
/**
 * Same result as openMediaContent, which does all the work.
 */
static	public Uri openMedia(EvgenieMedia media, Activity activity) {
		
		return openMediaContent(media, activity);
	}


/**
 * Chooses one way to open the media, from its first content type, first type and first attachment.
 * Images go to PhotoViewerActivity and URL media to an ACTION_VIEW intent on its source. Other
 * attachments that have a content type and a readable file use the MediaShareHelper intent with
 * request code 1500. Only that last case returns a Uri, the intent's data; every other case, and
 * any failure, returns null.
 */
static	public Uri openMediaContent(EvgenieMedia media, Activity activity) {
		
		Uri result = null;
				
		try {
			
			// The image check comes first, so an image is shown in the viewer even when its type
			// is URL.
			if(media.getContentType(0)!=null && media.getContentType(0).startsWith("image/")) {
				
				PhotoViewerActivity.launch(activity, media);
			}
 			else if(media.getType(0) == EvgenieMedia.EnumMediaType.URL) {
				
				String urlStr = media.getSource();
				
				// URL media without a source opens nothing and still returns null.
				if (urlStr != null) {									
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(urlStr));
					activity.startActivity(intent);
				}
					
			}
			else if(((Attachment)(media.getAttachments().get(0))).getContentType()!=null) {
				
				boolean hasValidContent = false;
				
				try {
					
					// The content URL is turned into a File to test readability; any conversion
					// failure just leaves hasValidContent false.
					if (new File(((Attachment)media.getAttachments().get(0)).getContentURL().toURI()).canRead()) {
						hasValidContent = true;
					}
					
				}
				catch(Exception e) {
					logger.error(e.getMessage(), e);
				}
	
				if(hasValidContent) {
					
					Intent intent = MediaShareHelper.createViewIntent(media);
					// The data Uri is read from the intent before the activity is started, and it
					// becomes the return value.
					result = intent.getData();
					
					activity.startActivityForResult(intent, 1500);
				}
			}
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
		}		
		
		return result;
	}
	
	/**
	 * Sets or clears only the strike-through bit of the paint flags and leaves the others as they
	 * were. Example: flags F with b true become F | STRIKE_THRU_TEXT_FLAG, and with b false become
	 * F & ~STRIKE_THRU_TEXT_FLAG.
	 */
	public static void setStrikeThrough(TextView view, boolean b) {
		
		try {
		
			if(b) {
				view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			else {
				view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}
		catch(Exception e) {
			logger.error(e.getMessage());
		}
	}
	
	/**
	 * Get the title text field of the toolbar through reflection.
	 * 
	 * @param toolbar
	 * @return the title view, or null if it cannot be accessed
	 */
	public static TextView getToolbarTitleView(Toolbar toolbar) {

		// Reads the private field mTitleTextView declared on the toolbar's runtime class.
		// getDeclaredField does not search superclasses, so a subclass instance throws
		// NoSuchFieldException and null is returned.
		TextView subtile_textView = null;
		try {

			final Class<?> toolbarClass = toolbar.getClass();

			Field titleTextViewField;
			titleTextViewField = toolbarClass.getDeclaredField("mTitleTextView");

			titleTextViewField.setAccessible(true);
			subtile_textView = (TextView) titleTextViewField.get(toolbar);

		} catch (NoSuchFieldException nsfe) {
		} catch (IllegalAccessException iae) {
		}

		return subtile_textView;
	}
	
	/**
	 * Apply password's strength to the display
	 * 
	 * @param resources
	 * @param fieldToInspect
	 * @param barContainer
	 * @param smallBar
	 * @param textView
	 */
	public static void applyPasswordStrength(Resources resources,
			String fieldToInspect, 
			View barContainer, View smallBar, 
			TextView textView) {
		
		// Null or empty input only hides the bar, and the text, color and drawable keep their last
		// values.
		if(fieldToInspect==null || fieldToInspect.length()==0) {
			barContainer.setVisibility(View.INVISIBLE);
		}
		else {
			// Only INVISIBLE is switched back to VISIBLE; a container set to GONE stays GONE.
			if(barContainer.getVisibility()==View.INVISIBLE) {
				barContainer.setVisibility(View.VISIBLE);
			}

			// Scores 0 and 1 both show weak, 2 fair, 3 good and 4 strong, with matching color and
			// bar drawable. Scores of 5, and any other value including negatives or 7, show very
			// strong.
			switch (GeneralUtils.passwordStrength(
					fieldToInspect)) {
			case 0:
				textView.setText(R.string.weak);
				textView.setTextColor(resources.getColor(R.color.appThemeRed));
				smallBar.setBackgroundResource(R.drawable.pwd_weak);
				break;
			case 1:
				textView.setText(R.string.weak); 
				textView.setTextColor(resources.getColor(R.color.appThemeRed));
				smallBar.setBackgroundResource(R.drawable.pwd_weak);
				break;
			case 2:
				textView.setText(R.string.fair); 
				textView.setTextColor(resources.getColor(R.color.partListOrange));
				smallBar.setBackgroundResource(R.drawable.pwd_fair);
				break;
			case 3:
				textView.setText(R.string.good); 
				textView.setTextColor(resources.getColor(R.color.partListBlueDark));
				smallBar.setBackgroundResource(R.drawable.pwd_good);
				break;
			case 4:
				textView.setText(R.string.strong); 
				textView.setTextColor(resources.getColor(R.color.appThemeGreen));
				smallBar.setBackgroundResource(R.drawable.pwd_strong);
				break;
			case 5:
				textView.setText(R.string.very_strong); 
				textView.setTextColor(resources.getColor(R.color.appThemeDarkGreen));
				smallBar.setBackgroundResource(R.drawable.pwd_very_strong);
				break;
			default:
				textView.setText(R.string.very_strong); 
				textView.setTextColor(resources.getColor(R.color.appThemeDarkGreen));
				smallBar.setBackgroundResource(R.drawable.pwd_very_strong);
				break;
			}
		}
	}

	public static void expand(final View v) {
		// Measures v at its parent's exact width with unspecified height to get its full target
		// height. The parent must already be laid out, or the width is 0.
		v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = v.getMeasuredHeight();

		// The height starts at 1 px and the view becomes visible before the animation runs.
		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			// Each frame sets the height to targetHeight × progress, so a 200 px target at 0.25
			// gives 50 px. On the last frame the fixed height is replaced by WRAP_CONTENT.
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				v.getLayoutParams().height = interpolatedTime == 1
						? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int)(targetHeight * interpolatedTime);
						v.requestLayout();
			}

			// Returning true tells the animation framework that the view's bounds change while it
			// runs.
			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Both expand and collapse run for 500 ms.
		a.setDuration(500);
		v.startAnimation(a);
	}

	public static void collapse(final View v) {
		// Starts from the current measured height, so v must already have been measured. Each
		// frame shrinks it linearly, so 200 px at 0.75 gives 50 px. The final frame hides the view
		// with GONE instead of setting the height to 0.
		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(500);
		v.startAnimation(a);
	}
}
