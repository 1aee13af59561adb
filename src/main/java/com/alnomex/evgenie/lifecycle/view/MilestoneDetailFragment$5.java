/*
 * Click listener for a milestone action. On each click while the milestone is current, it builds a
 * new LifecycleAction from the factory, sets it up with the fragment's context, event and
 * milestone, and runs it.
 */
package com.alnomex.evgenie.lifecycle.view;

import android.view.View;

import com.alnomex.evgenie.lifecycle.action.ActionFactory;
import com.alnomex.evgenie.lifecycle.action.LifecycleAction;
import com.alnomex.evgenie.lifecycle.action.MilestoneHelper;
import com.alnomex.evgenie.lifecycle.model.def.MilestoneAction;

final class MilestoneDetailFragment$5 implements View.OnClickListener {
  final MilestoneAction action;
  final MilestoneDetailFragment fragment;

  MilestoneDetailFragment$5(MilestoneDetailFragment fragment, MilestoneAction action) {
    this.fragment = fragment;
    this.action = action;
  }

  @Override
  public final void onClick(View view) {
    if (MilestoneHelper.isCurrent(this.fragment.milestone)) {
      // A new action object is created on each click, so no state carries over between runs.
      LifecycleAction action = ActionFactory.create(this.action);
      action.setUp(this.fragment.j(), this.fragment.getEvent(), this.action, this.fragment.milestone);
      action.execute();
      // The pending change is flagged whatever execute returns.
      this.fragment.pendingChange = true;
    }
    else {
      this.fragment.showNotCurrentMessage();
    }
  }
}
