/*
 * Licence-gated click handler. Once the gate allows the click, it calls the fragment's
 * toggleAlarmLayout with false; the matching handler for the previous-alarm layout passes true.
 */
package com.alnomex.evgenie.lifecycle.view;

import android.view.View;

import com.alnomex.evgenie.licence.gate.LicenceGatedClickListener;

final class MilestoneDetailFragment$18 extends LicenceGatedClickListener {
  final MilestoneDetailFragment fragment;

  MilestoneDetailFragment$18(MilestoneDetailFragment fragment, View view, String text) {
    super(view, text);
    this.fragment = fragment;
  }

  @Override
  protected final void onAllowedClick(View v) {
    View alarmLayout = this.fragment.postAlarmLayout;
    this.fragment.toggleAlarmLayout(false);
  }
}
