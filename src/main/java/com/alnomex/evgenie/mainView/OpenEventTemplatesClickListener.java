package com.alnomex.evgenie.mainView;

import android.content.Intent;
import android.view.View;

import com.alnomex.evgenie.eventTemplate.EventTemplateActivity;
import com.alnomex.evgenie.licence.gate.LicenceGatedClickListener;

/**
 * Licence-gated click listener that opens EventTemplateActivity. The base class, built with the
 * view and feature name, decides when onAllowedClick runs; this override only starts the activity.
 */
final class OpenEventTemplatesClickListener
        extends LicenceGatedClickListener {
    final MainViewMaterialActivity activity;

    OpenEventTemplatesClickListener(MainViewMaterialActivity activity, View view, String feature) {
        super(view, feature);
        this.activity = activity;
    }

    @Override
    protected final void onAllowedClick(View view) {
        activity.startActivity(new Intent(activity, EventTemplateActivity.class));
    }
}
