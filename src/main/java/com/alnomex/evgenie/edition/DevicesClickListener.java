/*
 * Forwards a tap on the devices control to the fragment's static openParticipation, passing the
 * fragment itself.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class DevicesClickListener implements View.OnClickListener {
    final EventEditFragment fragment;

    DevicesClickListener(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        EventEditFragment.openParticipation(this.fragment);
    }
}
