/*
 * Shows an event's lifecycle as a milestones bar and a states bar. It reads the lifecycle from the
 * hosting LifecycleActivity's event, and finishes the activity with a toast when there is no
 * lifecycle. The milestones bar builds the state segments and gets this fragment as its selection
 * listener, and each selection is forwarded to the activity.
 */
package com.alnomex.evgenie.lifecycle.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.lifecycle.model.EventLifecycle;
import com.alnomex.evgenie.lifecycle.model.Milestone;
import com.alnomex.evgenie.model.EvgenieEventAdminData;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MilestoneTimelineFragment extends Fragment implements MilestoneSelectionListener {
  private static final Logger log = LoggerFactory.getLogger(MilestoneTimelineFragment.class);

  private View rootView;
  private MilestonesBar milestonesBar;
  private StatesBar statesBar;
  private EventLifecycle lifecycle;
  private Milestone selectedMilestone;

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.rootView = inflater.inflate(R.layout.milestone_timeline_layout, container, false);
    try {
      EvgenieEventAdminData eventAdminData = ((LifecycleActivity) getActivity()).getEvent().getEventAdminData();
      if (eventAdminData != null) {
        this.lifecycle = eventAdminData.getLifecycle();
        // Missing admin data and a missing lifecycle both end the same way: a toast, then the
        // activity is finished.
        if (this.lifecycle == null) {
          showNoLifecycleData();
        }
        else {
          // The bars are looked up only when a lifecycle exists, before refresh, which needs both
          // of them.
          this.milestonesBar = (MilestonesBar)this.rootView.findViewById(R.id.milestonesBar);
          this.statesBar = (StatesBar) this.rootView.findViewById(R.id.statesBar);
          refresh();
        }
      }
      else {
        showNoLifecycleData();
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      getActivity().finish();
    }
    return this.rootView;
  }

  private void showNoLifecycleData() {
    Toast.makeText(getActivity(), R.string.no_available_lifecycle_data, Toast.LENGTH_LONG).show();
    getActivity().finish();
  }

  public final void refresh() {
    try {
      // The activity reloads its event on refresh; its lifecycle is the one updateLifecycle saves.
      this.lifecycle = ((LifecycleActivity) getActivity()).getEvent().getEventAdminData().getLifecycle();
      // Cleared first, so that after createStateSegments a non-null value can only come from
      // selectMilestone being called on this listener.
      this.selectedMilestone = null;
      List<StatesBar.StateItem> states = this.milestonesBar.createStateSegments(this, this.lifecycle);
      this.statesBar.setStates(states);
      // A milestone chosen while the segments were being built is shown again once the states bar
      // has its new segments.
      if (this.selectedMilestone != null) this.selectMilestone(this.selectedMilestone);
    }
    catch (Exception e) {
      log.error(e.getMessage(), e);
    }
  }

  @Override
  public final void selectMilestone(Milestone milestone) {
    try {
      this.selectedMilestone = milestone;
      ((LifecycleActivity) getActivity()).showMilestone(milestone);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
  }

  public final void invalidateMilestonesBar() {
    // postInvalidate schedules a redraw and may be called from threads other than the UI thread.
    this.milestonesBar.postInvalidate();
  }
}
