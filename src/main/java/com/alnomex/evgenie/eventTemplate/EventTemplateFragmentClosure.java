package com.alnomex.evgenie.eventTemplate;

import android.view.View;

final class EventTemplateFragmentClosure implements View.OnClickListener {
    final EventTemplateFragment fragment;

    EventTemplateFragmentClosure(EventTemplateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.addTemplate();
    }
}
