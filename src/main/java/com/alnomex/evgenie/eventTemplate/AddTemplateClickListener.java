/*
 * Click handler of the template screen's add button, which hands over to the fragment, where a
 * nature is asked for first.
 */
package com.alnomex.evgenie.eventTemplate;

import android.view.View;

final class AddTemplateClickListener implements View.OnClickListener {
    final EventTemplateFragment fragment;

    AddTemplateClickListener(EventTemplateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.addTemplate();
    }
}
