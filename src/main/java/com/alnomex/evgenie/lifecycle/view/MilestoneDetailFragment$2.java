/*
 * Text watcher that copies the edited text into the description of the fragment's next reminder.
 * When none exists and the text is non-empty, it creates one with a trigger of 5.
 */
package com.alnomex.evgenie.lifecycle.view;

import android.text.Editable;
import android.text.TextWatcher;

import com.alnomex.evgenie.model.Builder;

final class MilestoneDetailFragment$2 implements TextWatcher {
  final MilestoneDetailFragment fragment;

  MilestoneDetailFragment$2(MilestoneDetailFragment fragment) {
    this.fragment = fragment;
  }

  public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

  }

  public void onTextChanged(CharSequence sequence, int start, int before, int count) {

  }

  public void afterTextChanged(Editable editable) {
    // Any edit, even one that empties the field with no reminder present, marks the fragment as
    // having a pending change.
    this.fragment.pendingChange = true;
    if (this.fragment.nextReminder != null) {
      this.fragment.nextReminder.setDescription(editable.toString());
    }
    else if (editable.length() > 0) {
      this.fragment.nextReminder = Builder.createReminderForLifecycle(5,
          this.fragment.getEvent(), this.fragment.milestone);
      this.fragment.nextReminder.setDescription(editable.toString());
    }
  }
}
