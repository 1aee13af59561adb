/*
 * Opens a saved template when its row is tapped: a consult action is built on the adapter's
 * fragment and the template, and nothing opens until the action's unlock request goes through.
 */
package com.alnomex.evgenie.eventTemplate;

import android.view.View;

import com.alnomex.evgenie.action.ConsultEventAction;
import com.alnomex.evgenie.model.EventTemplate;

final class ConsultTemplateClickListener implements View.OnClickListener {
    final EventTemplateFragment.EventTemplateAdapter adapter;
    final EventTemplate template;

    ConsultTemplateClickListener(EventTemplateFragment.EventTemplateAdapter eventTemplateAdapter, EventTemplate eventTemplate) {
        adapter = eventTemplateAdapter;
        template = eventTemplate;
    }

    @Override
    public final void onClick(View view) {
        new ConsultEventAction(adapter.fragment, template)
                .requestUnlock();
    }
}
