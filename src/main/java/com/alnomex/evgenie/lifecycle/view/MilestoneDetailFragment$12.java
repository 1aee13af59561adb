/*
 * Touch listener that shows the fragment's help tip on any touch and returns false, so the touch
 * is not consumed and the touched view still receives it.
 */
package com.alnomex.evgenie.lifecycle.view;

import android.view.MotionEvent;
import android.view.View;

import com.nhaarman.supertooltips.ToolTipView;

final class MilestoneDetailFragment$12 implements View.OnTouchListener {
  final MilestoneDetailFragment fragment;

  MilestoneDetailFragment$12(MilestoneDetailFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    new ToolTipView(this.fragment.j().getApplicationContext());
    MilestoneDetailFragment.showHelpTip();
    return false;
  }
}
