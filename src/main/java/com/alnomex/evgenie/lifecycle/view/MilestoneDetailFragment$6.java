/*
 * Click listener that builds, sets up and runs a milestone action on every click. It checks
 * neither that the milestone is current nor marks a pending change.
 */
package com.alnomex.evgenie.lifecycle.view;

import android.view.View;

import com.alnomex.evgenie.lifecycle.action.ActionFactory;
import com.alnomex.evgenie.lifecycle.action.LifecycleAction;
import com.alnomex.evgenie.lifecycle.model.def.MilestoneAction;

final class MilestoneDetailFragment$6 implements View.OnClickListener {
  final MilestoneAction action;
  final MilestoneDetailFragment fragment;

  MilestoneDetailFragment$6(MilestoneDetailFragment fragment, MilestoneAction action) {
    this.fragment = fragment;
    this.action = action;
  }

  @Override
  public final void onClick(View view) {
    // A new action instance is created for each click and set up before execute is called.
    LifecycleAction action = ActionFactory.create(this.action);
    action.setUp(this.fragment.j(), this.fragment.getEvent(), this.action, this.fragment.milestone);
    action.execute();
  }
}
