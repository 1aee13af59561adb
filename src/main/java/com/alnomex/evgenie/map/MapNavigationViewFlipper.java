/*
 * Flips between an empty placeholder and a visit detail inside a column of visits next to the map,
 * and resizes that column to match. setup must run before any flip, because showNext, showPrevious
 * and updateLayout read the views and map item it stores. The first flip away from the placeholder
 * binds the event card once. After each flip, updateLayout checks every visit flipper in the
 * container: if any shows a detail, the column goes full width at once; if none does, it shrinks
 * to button width after a one-second delay, and only if no detail has opened by then.
 */
package com.alnomex.evgenie.map;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventLifeCache;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.utils.UiHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapNavigationViewFlipper extends ViewFlipper
{
    private static final Logger logger = LoggerFactory.getLogger(MapNavigationViewFlipper.class);
    /**
     * Guards the one-time card binding in showNext; only setup resets it to false.
     */
    private boolean firstFlipDone;
    /**
     * The map item whose event is bound into the detail card.
     */
    private MapNavigationViewFragment.MapItem state;
    private MapNavigationViewFragment fragment;
    private ViewGroup contentLayout;
    private ViewGroup visitsContainer;
    private ScrollView visitsScrollView;
    private ImageButton toggleButton;

    public MapNavigationViewFlipper(Context context) {
        super(context);
    }

    public MapNavigationViewFlipper(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public final void setup(MapNavigationViewFragment fragment, ViewGroup contentLayout, ViewGroup visitsContainer, ScrollView visitsScrollView, ImageButton toggleButton, MapNavigationViewFragment.MapItem mapItem)
    {
        this.fragment = fragment;
        this.contentLayout = contentLayout;
        this.visitsContainer = visitsContainer;
        this.visitsScrollView = visitsScrollView;
        this.toggleButton = toggleButton;
        this.state = mapItem;
        firstFlipDone = false;
    }


    @Override
    public void showNext() {

        try {
            // Card binding happens only when leaving the placeholder for the first time, so later
            // flips reuse the bound card.
            if (getCurrentView().getId() == R.id.empty && !firstFlipDone) {
                final View theView = findViewById(R.id.viewVisitTitle);
                try {
                    if (state.getType() == MapNavigationViewFragment.MapItem.ItemType.EVENT) {
                        boolean clickable = EventLifeCache.isEventAllowed(state.getEvent());

                        UiHelper.bindEventCard(theView, 0, Integer.valueOf(-1), state.getEvent(), false, false, false, null, clickable);

                        // For a response that is not accepted, the location line is replaced with
                        // the participant status. REMOTE gets the remote text, while
                        // NO_PARTICIPATION and NO_BUT_KEEP_ME_POSTED share the no-participation
                        // text. A missing invitation or any other response keeps the location that
                        // bindEventCard set.
                        if (!state.accepted) {
                            TextView locationTextView = (TextView) theView.findViewById(R.id.event_location_textView);
                            if (locationTextView != null) {

                                EventInvitation invitation = EventInvitations.getEventInvitation(state.getEvent());
                                if (invitation != null) {
                                    if (invitation.getInvitationResponse() == EnumInvitationResponse.REMOTE) {
                                        locationTextView.setText(getResources().getString(R.string.participant_status_remote));
                                    } else if (invitation.getInvitationResponse() == EnumInvitationResponse.NO_PARTICIPATION || invitation.getInvitationResponse() == EnumInvitationResponse.NO_BUT_KEEP_ME_POSTED) {
                                        locationTextView.setText(getResources().getString(R.string.participant_status_no_participation));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A binding failure is only logged, so firstFlipDone is still set and the flip
                    // still happens.
                    logger.error(e.getMessage(), e);

                }

                firstFlipDone = true;
            }
            // The flip has to come before updateLayout, because the layout check reads which child
            // each flipper currently shows.
            super.showNext();
            updateLayout();
        } catch (Exception e) {
            // Any failure in the flip or the resize is logged and not rethrown.
            logger.error(e.getMessage(), e);

        }
    }

    @Override
    public void showPrevious() {

        // Unlike showNext, this has no try block, so a failure here reaches the caller.
        super.showPrevious();
        updateLayout();
    }

    // Widens the views while a visit detail is open, shrinks them back to button width otherwise.
    private void updateLayout() {
        // Read once and captured as final, so the delayed shrink uses the same margin as the
        // immediate widen.
        final int topMargin = (int) getContext().getResources().getDimension(R.dimen.map_navigation_visits_scroll_view_top_margin);

        boolean open = false;
        for (int i=0; i<visitsContainer.getChildCount(); ++i) {
            View cv = visitsContainer.getChildAt(i);
            ViewFlipper vf = (ViewFlipper) cv.findViewById(R.id.flipperVisitDetails);
            if (vf != null) {
                // A flipper counts as open when its current child is anything other than the empty
                // placeholder. One open detail is enough to stop the scan.
                if (vf.getCurrentView().getId() != R.id.empty) {
                    open = true;
                    break;
                }
            }
        }

        if (open) {
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            visitsScrollView.setLayoutParams(slp);

            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            visitsContainer.setLayoutParams(clp);

            RelativeLayout.LayoutParams rlps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlps.topMargin = topMargin;
            contentLayout.setLayoutParams(rlps);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            setLayoutParams(lp);

            // The tag lets other code read whether the visits are open without inspecting the
            // layout.
            if (toggleButton != null) {
                toggleButton.setImageResource(R.drawable.previous);
                toggleButton.setTag(R.string.key_visits_opened, Boolean.valueOf(true));
            }

        } else {
            // The Handler is tied to the calling thread's looper. If a detail closes at t=0, the
            // toggle switches to the next icon at once, and the shrink runs at t=1000 ms unless
            // isAnyDetailOpen returns true by then.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A detail opened during the delay keeps the column wide.
                    if (isAnyDetailOpen()) {
                        return;
                    }
                    // Runs through the fragment's activity, so this is skipped if the fragment is
                    // detached when the delay ends.
                    Activity activity = fragment.getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final float toWidth = getResources().getDimension(R.dimen.map_navigation_visit_detail_button_width);

                            // The scroll view narrows together with its container.
                            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams((int) toWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                            visitsScrollView.setLayoutParams(slp);

                            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams((int) toWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                            visitsContainer.setLayoutParams(clp);

                            RelativeLayout.LayoutParams rlps = new RelativeLayout.LayoutParams((int) toWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            rlps.topMargin = topMargin;
                            contentLayout.setLayoutParams(rlps);

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) toWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                            setLayoutParams(lp);

                        }
                    });
                }
            }, 1000);

            // The toggle button changes state immediately, before the delayed width change.
            if (toggleButton != null) {
                toggleButton.setImageResource(R.drawable.next);
                toggleButton.setTag(R.string.key_visits_opened, Boolean.valueOf(false));
            }
        }

        // This asks for a new layout pass. In the closed branch it runs before the delayed shrink,
        // and that shrink triggers its own layout when it sets new params.
        contentLayout.requestLayout();
    }

    /**
     * Repeats the open check from updateLayout against the current state, so a detail opened
     * during the delay keeps the column wide.
     */
    private boolean isAnyDetailOpen() {
        for (int i=0; i<visitsContainer.getChildCount(); ++i) {
            ViewFlipper vf = (ViewFlipper) visitsContainer.getChildAt(i).findViewById(R.id.flipperVisitDetails);
            if (vf != null && vf.getCurrentView().getId() != R.id.empty) {
                return true;
            }
        }
        return false;
    }
}
