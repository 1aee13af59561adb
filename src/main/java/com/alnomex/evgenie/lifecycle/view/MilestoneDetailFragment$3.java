/*
 * Click listener for a task's action. It runs the action only while the fragment's milestone is
 * current, and otherwise shows the not-current message.
 */
package com.alnomex.evgenie.lifecycle.view;

import android.view.View;

import com.alnomex.evgenie.lifecycle.action.LifecycleAction;
import com.alnomex.evgenie.lifecycle.action.MilestoneHelper;
import com.alnomex.evgenie.lifecycle.model.Task;

final class MilestoneDetailFragment$3 implements View.OnClickListener {
  final LifecycleAction action;
  final MilestoneDetailFragment fragment;
  final Task task;

  MilestoneDetailFragment$3(MilestoneDetailFragment fragment, LifecycleAction action, Task task) {
    this.fragment = fragment;
    this.action = action;
    this.task = task;
  }

  @Override
  public final void onClick(View view) {
    if (MilestoneHelper.isCurrent(this.fragment.milestone)) {
      // The task is marked done, and the change flagged, only when execute returns true. A false
      // result leaves the task and the pending-change flag untouched.
      if (this.action.execute()) {
        this.task.setDone(true);
        this.fragment.pendingChange = true;
      }
    }
    else {
      this.fragment.showNotCurrentMessage();
    }
  }
}
