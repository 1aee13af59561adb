/*
 * Text watcher that copies the edited text into the description of the fragment's previous
 * reminder and flags the fragment as changed.
 */
package com.alnomex.evgenie.lifecycle.view;

import android.text.Editable;
import android.text.TextWatcher;

import com.alnomex.evgenie.model.Builder;

final class MilestoneDetailFragment$19 implements TextWatcher {
  final MilestoneDetailFragment fragment;

  MilestoneDetailFragment$19(MilestoneDetailFragment fragment) {
    super();
    this.fragment = fragment;
  }

  public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }

  public void onTextChanged(CharSequence sequence, int start, int before, int count) {
  }

  public void afterTextChanged(Editable editable) {
    // While the fragment is filling the field itself, reminderUpdating is set, so that text is not
    // treated as a user edit.
    if (!this.fragment.reminderUpdating) {
      this.fragment.pendingChange = true;
      if (this.fragment.previousReminder != null) {
        this.fragment.previousReminder.setDescription(editable.toString());
      }
      else if (editable.length() > 0) {
        this.fragment.previousReminder = Builder.createReminderForLifecycle(-5,
            this.fragment.getEvent(), this.fragment.milestone);
        this.fragment.previousReminder.setDescription(editable.toString());
      }
    }
  }
}
