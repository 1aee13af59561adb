package com.alnomex.evgenie.edition;

import android.content.DialogInterface;

import com.alnomex.evgenie.controller.EventNativeController;

/**
 * Which occurrences of a series a save applies to (this one / this and the following ones / all):
 * the series is written by the controller (all occurrences, or those from this one on).
 */
final class RecurrenceChoiceListener extends EventNativeController.RecurrenceChoiceListener {
    final EventEditFragment fragment;

    RecurrenceChoiceListener(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        dialog.dismiss();
        this.fragment.showProgress();
        if (!EventNativeController.getInstance().updateEventFromFragment(this.fragment, this.fragment.createReloadCallback(false),
                this.fragment.event, true, getIncludeFuture(), getIncludePast())) {
            this.fragment.setupEditable();
            this.fragment.hideProgress();
        }
    }
}
