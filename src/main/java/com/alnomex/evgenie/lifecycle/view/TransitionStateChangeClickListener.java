/*
 * Applies a lifecycle transition when its button is tapped. A state change action toward the
 * transition's out state is bound to the fragment's activity, event and transition, then executed.
 * After that the lifecycle activity refreshes its timeline and closes the milestone detail.
 */
package com.alnomex.evgenie.lifecycle.view;

import android.view.View;

import com.alnomex.evgenie.lifecycle.action.StateChangeAction;
import com.alnomex.evgenie.lifecycle.model.def.Transition;

final class TransitionStateChangeClickListener implements View.OnClickListener {
  final Transition transition;
  final MilestoneDetailFragment fragment;

  TransitionStateChangeClickListener(MilestoneDetailFragment fragment, Transition transition) {
    this.fragment = fragment;
    this.transition = transition;
  }

  @Override
  public final void onClick(View view) {
    try {
      StateChangeAction action = new StateChangeAction(this.transition.getStateOut());
      action.bindTransition(this.fragment.getActivity(), this.fragment.getEvent(), this.transition);
      action.execute();
      // Set only after execute returns; if execute throws, pendingChange keeps its old value and
      // the screen is not refreshed.
      this.fragment.pendingChange = true;

      ((LifecycleActivity) this.fragment.getActivity()).refreshTimeline();
      ((LifecycleActivity) this.fragment.getActivity()).postRefresh();
      ((LifecycleActivity) this.fragment.getActivity()).showMilestoneDetail(false, null);
    } catch (Exception e) {
      MilestoneDetailFragment.LOG.error(e.getMessage(),e);
    }
  }
}
