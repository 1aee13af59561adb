/*
 * Builds the vertical list of milestone views for an event lifecycle, plus the matching coloured
 * state segments for the states bar. createStateSegments binds one MilestoneView per milestone,
 * giving each its successor, and turns the height each binding returns into the length of a
 * StatesBar.StateItem. Clicks on a milestone view come back through selectMilestone. It keeps a
 * single view selected and forwards the milestone to the listener stored by createStateSegments.
 */
package com.alnomex.evgenie.lifecycle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventState;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.lifecycle.action.MilestoneHelper;
import com.alnomex.evgenie.lifecycle.model.EventLifecycle;
import com.alnomex.evgenie.lifecycle.model.Milestone;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MilestonesBar extends LinearLayout {

    private static final Logger logger = LoggerFactory.getLogger(MilestonesBar.class);

    public MilestonesBar(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public MilestonesBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public MilestonesBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    /**
     * Stored by createStateSegments and needed by selectMilestone. A click before the first build
     * ends in a caught, logged error, with nothing selected.
     */
    private MilestoneSelectionListener selectionListener;

    public final List<StatesBar.StateItem> createStateSegments(MilestoneSelectionListener selectionListener, EventLifecycle lifecycle) {
        List<StatesBar.StateItem> stateItems = null;
        try {
            // Old views are removed so repeated builds don't stack milestones.
            removeAllViews();
            this.selectionListener = selectionListener;

            stateItems = new ArrayList<>();
            List<Milestone> milestones = lifecycle.getMilestones();
            for (int idx = 0; idx < milestones.size(); idx++) {
                int predecessorHeight = 0;
                Milestone predecessor = null;
                if (idx > 0) {
                    predecessor = milestones.get(idx - 1);
                }
                Milestone milestone = milestones.get(idx);
                Milestone nextMilestone = null;
                // The last milestone gets a null successor, which makes its view short and leaves
                // out its downward line.
                if (idx < milestones.size() - 1) {
                    nextMilestone = milestones.get(idx + 1);
                }
                MilestoneView milestoneView = new MilestoneView(getContext());
                predecessorHeight = milestoneView.bindMilestone(this, milestone, nextMilestone);
                addView(milestoneView);
                // A null display state adds no segment, though the view is still added.
                Integer stateId = MilestoneHelper.getDisplayState(milestone);
                if (stateId != null) {
                    // -1 extends the previous state segment
                    if (stateId == -1) {
                        // If the first milestone with a display state has -1, the list is still
                        // empty, so get(-1) throws and the whole call returns null.
                        StatesBar.StateItem lastState = stateItems.get(stateItems.size() - 1);
                        lastState.colorRes += predecessorHeight;
                    } else {
                        ConfigEventState eventState = EventConfigHolder.getInstance().getStates().getByValue(String.valueOf(stateId));
                        String label = null;
                        // Unknown state values fall back to opaque white and the localized unknown
                        // string.
                        int colorRes = 0xFFFFFFFF;
                        if (eventState != null) {
                            label = eventState.getLabel();
                            colorRes = eventState.getOpaqueColor();
                        } else {
                            label = EvgenieApplication.getAppContext().getResources().getString(R.string.unknown);
                        }
                        // The segment length is the height from binding.
                        int height = predecessorHeight;
                        // The first segment is lengthened by one circle radius. For a first
                        // milestone with a successor, it is milestoneHeight plus its rows plus
                        // that radius.
                        if (idx == 0) {
                            height += getResources().getDimension(R.dimen.lifecycle_milestone_circle_radius);
                        }
                        StatesBar.StateItem stateItem = new StatesBar.StateItem(stateId, label, colorRes, height);
                        stateItems.add(stateItem);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // On any failure the caller gets null rather than a partial list.
            stateItems = null;
        }
        return stateItems;
    }

    public final void selectMilestone(MilestoneView milestoneView) {
        try {
            for (int idx = 0; idx < getChildCount(); idx++) {
                View view = getChildAt(idx);
                // All other MilestoneView children are deselected before the listener is told, and
                // the clicked view is selected last.
                if (view instanceof MilestoneView && ! view.equals(milestoneView)) {
                    ((MilestoneView) view).setSelected(false);
                }
            }
            selectionListener.selectMilestone(milestoneView.getMilestone());
            milestoneView.setSelected(true);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
