/*
 * Deletes an event through the controller's deleteEvent; it extends the state-change action with
 * target 800, but execute never changes state. When a milestone action is set, the user confirms
 * first, and after deletion a second dialog reports it and finishes the activity. Without one,
 * deletion runs at once with no completion callback.
 */
package com.alnomex.evgenie.lifecycle.action;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventNativeController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delete an event.
 * 
 */
public class DeleteEventAction extends StateChangeAction {
	static final Logger logger = LoggerFactory.getLogger(DeleteEventAction.class);

	public DeleteEventAction() {
		super(800);
	}

	@Override
	public final boolean execute() {
		boolean result = false;
		// Only the milestone form of setUp sets milestoneAction, so instances prepared from a task
		// or through bindTransition delete without asking.
		if (milestoneAction != null) {
			result = confirmDelete();
		} else {
			result = EventNativeController.getInstance().deleteEvent(getEvent(), getActivity(), null);
		}
		return result;
	}

	private boolean confirmDelete() {

		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.dialog_delete_event_title);
			alert.setMessage(EvgenieApplication
					.getAppContext()
					.getResources()
					.getString(R.string.dialog_delete_msg,
							event.getTitle()));
			alert.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						// Deletion runs only on the yes button, and its completion callback shows
						// the confirmation.
						EventNativeController.getInstance().deleteEvent(getEvent(), getActivity(),
								new EventNativeController.CompletionCallback() {
									@Override
									public void onComplete() {
										try {
											AlertDialog.Builder alertOK = new AlertDialog.Builder(getActivity());
											alertOK.setTitle(R.string.event_deleted);
											alertOK.setMessage(EvgenieApplication.getAppContext().getString(
													R.string.event_deleted_message, getEvent().getTitle()));
											alertOK.setPositiveButton(R.string.dialog_ok,
													new android.content.DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															try {
																dialog.dismiss();
																// Finishing closes the screen that showed the
																// deleted event.
																getActivity().finish();
															} catch (Exception ex) {
																logger.error(ex.getMessage(), ex);
															}
														}
													});
											alertOK.create().show();
										} catch (Exception ex) {
											logger.error(ex.getMessage());
										}
									}
								});
					} catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
					}
				}
			});
			alert.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			alert.create().show();
		} catch (Exception ex) {
			logger.error(ex.getMessage());
		}
		// Returns true once the dialog is requested, even if building it failed, because deletion
		// depends on a later user choice.
		return true;
	}
}
