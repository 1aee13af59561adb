/*
 * Dialog button listener that only dismisses the dialog, logging any exception together with its
 * stack trace.
 */
package com.alnomex.evgenie.lifecycle.view;

import android.content.DialogInterface;

final class MilestoneDetailFragment$8 implements DialogInterface.OnClickListener {
  final MilestoneDetailFragment fragment;

  MilestoneDetailFragment$8(MilestoneDetailFragment fragment) {
    super();
    this.fragment = fragment;
  }

  public void onClick(DialogInterface dialogInterface, int which) {
    try {
      dialogInterface.dismiss();
    } catch (Exception e) {
      MilestoneDetailFragment.LOG.error(e.getMessage(), e);
    }

  }
}
