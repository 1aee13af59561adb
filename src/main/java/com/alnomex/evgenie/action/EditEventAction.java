/*
 * Opens an event's detail screen in editing mode after the unlock check. performAction returns
 * false for archived events and for events EventLifeCache does not allow, and true otherwise. For
 * a deletion in progress, a confirmed deletion opens the delete confirmation dialog, an
 * unconfirmed one shows a toast, and without an invitation the detail screen opens.
 * openEventDetail records the visited event in VisitTracker and builds the bundle for
 * EventDetailActivity.
 */
package com.alnomex.evgenie.action;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.authorization.VisitTracker;
import com.alnomex.evgenie.controller.EventLifeCache;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.notification.DeleteEventDialog;

/**
 * Edit event.
 *
 */
public final class EditEventAction extends ProtectedAction {

    private int requestCode;
    private Activity callerActivity;
    private Fragment callerFragment;
    private String activityName;

    public EditEventAction(Activity activity, EvEvent event, String activityName) {
        super(activity, event);
        this.callerActivity = activity;
        // Fixed request code 1000, passed through to EventDetailActivity.start.
        this.requestCode = 1000;
        this.activityName = activityName;
    }

    @Override
    protected final boolean performAction() {
        EvEvent event = events[0];
        if (event.isArchived()) {
            // The archived check comes first, so an archived event never reaches the allowed or
            // deletion checks, and the action reports false.
            Toast.makeText(getActivity(), R.string.cant_edit_event_is_archived, Toast.LENGTH_LONG).show();
        } else {
            if (EventLifeCache.isEventAllowed(event)) {
                if (event.isDeletionInProgress()) {
                    EventInvitation invitation = EventInvitations.getEventInvitation(event);
                    if (invitation != null) {
                        if (invitation.isEventDeletionConfirmed()) {
                            DeleteEventDialog.confirmDelete(getActivity(), event, null);
                        } else {
                            Toast.makeText(getActivity(), R.string.owner_deleted_event_msg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        openEventDetail(event);
                    }

                } else {
                    openEventDetail(event);
                }

                // True for all three outcomes of an allowed event, including the case where only a
                // toast was shown.
                return true;
            }
        }
        return false;
    }

    /**
     * Open event in Detail view
     *
     * @param event Evgenie event
     */
    private void openEventDetail(EvEvent event) {
        VisitTracker.getInstance().setVisitedEvent(event);
        Bundle b = new Bundle();
        b.putString("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId());
        // Same bundle keys as the consulting action; only this mode value differs.
        b.putString("com.alnomex.evgenie.VisitActionToDo", "com.alnomex.evgenie.VisitActionEditing");
        if (activityName != null) {
            b.putString("com.alnomex.evgenie.VisitActivityName", activityName);
        }
        // The only constructor sets callerActivity, so the fragment branch is not reached through it.
        if (callerActivity != null) {
            EventDetailActivity.start(callerActivity, b, -1, requestCode);
        } else {
            EventDetailActivity.startFromFragment(getActivity(), callerFragment, b, -1, requestCode);
        }
    }
}
