/*
 * Opens an event's detail screen in consulting mode after the unlock check, or handles an event
 * whose deletion is under way. performAction checks in order: EventLifeCache must allow the event
 * and EventController must allow viewing its data; otherwise it returns false and nothing opens.
 * For a deletion in progress, a confirmed deletion shows a toast, an unconfirmed one shows the
 * delete confirmation dialog, and without an invitation the detail screen opens. openEventDetail
 * records the visited event in VisitTracker and builds the bundle passed to EventDetailActivity.
 */
package com.alnomex.evgenie.action;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.authorization.VisitTracker;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.controller.EventLifeCache;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.model.EventTemplate;
import com.alnomex.evgenie.notification.DeleteEventDialog;

/**
 * Consult event.
 *
 */
public final class ConsultEventAction extends ProtectedAction {

    /**
     * Request code passed to EventDetailActivity: -1 from the plain activity constructor, 1000
     * from the named-activity and plain fragment constructors, otherwise the value the caller
     * chooses.
     */
    private int requestCode;
    private Activity callerActivity;
    private Fragment callerFragment;
    /**
     * Optional name, added to the bundle only when non-null.
     */
    private String activityName;

    public ConsultEventAction(Activity activity, EvEvent event) {
        super(activity, event);
        this.callerActivity = activity;
        this.requestCode = -1;
    }

    public ConsultEventAction(Activity activity, EvEvent event, String activityName) {
        super(activity, event);
        this.callerActivity = activity;
        this.requestCode = 1000;
        this.activityName = activityName;
    }

    public ConsultEventAction(Fragment fragment, EvEvent event) {
        super(fragment, event);
        this.callerFragment = fragment;
        this.requestCode = 1000;
    }

    public ConsultEventAction(Fragment fragment, EvEvent event, int requestCode, String activityName) {
        super(fragment, event);
        this.callerFragment = fragment;
        this.requestCode = requestCode;
        this.activityName = activityName;
    }

    @Override
    protected final boolean performAction() {
        EvEvent event = events[0];
        if (EventLifeCache.isEventAllowed(events[0])) {
            if (EventController.canView(events[0].getEventData())) {
                if (event.isDeletionInProgress()) {
                    EventInvitation invitation = EventInvitations.getEventInvitation(event);
                    if ((invitation != null)) {
                        if (invitation.isEventDeletionConfirmed()) {
                            Toast.makeText(getActivity(), R.string.owner_deleted_event_msg, Toast.LENGTH_LONG).show();
                        } else {
                            DeleteEventDialog.confirmDelete(getActivity(), event, null);
                        }
                    } else {
                        openEventDetail(event);
                    }

                } else {
                    openEventDetail(event);
                }
                // Returns true whenever both checks pass, whichever of the three outcomes ran, so
                // the callback reports success even when only a toast was shown.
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
        b.putString("com.alnomex.evgenie.VisitActionToDo", "com.alnomex.evgenie.VisitActionConsulting");
        if (activityName != null) {
            b.putString("com.alnomex.evgenie.VisitActivityName", activityName);
        }
        if (event instanceof EventTemplate) {
            // Templates clear the visited event again, so the tracker holds nothing while a model
            // is shown, and the bundle marks the event as a model.
            VisitTracker.getInstance().setVisitedEvent(null);
            b.putBoolean("com.alnomex.evgenie.EXTRA_IS_MODEL", true);
        }
        // Always goes through the fragment path; for activity constructors callerFragment is null and
        // only getActivity() hosts the launch.
        EventDetailActivity.startFromFragment(getActivity(), callerFragment, b, -1, requestCode);
    }
}
