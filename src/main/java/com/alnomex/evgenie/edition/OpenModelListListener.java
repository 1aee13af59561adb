package com.alnomex.evgenie.edition;

import android.content.DialogInterface;
import android.content.Intent;

import com.alnomex.evgenie.eventTemplate.EventTemplateActivity;

/**
 * "Open the list" after saving an event as a template: shows the templates (models).
 */
final class OpenModelListListener implements DialogInterface.OnClickListener {
    final EventEditFragment fragment;

    OpenModelListListener(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.fragment.startActivity(new Intent(this.fragment.getActivity(), EventTemplateActivity.class));
    }
}
