/*
 * Click handler whose single step is EventEditFragment.saveAsModel on the fragment it was built
 * with.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

/**
 * Save as template.
 */
final class SaveModelClickListener implements View.OnClickListener {
    final EventEditFragment fragment;

    SaveModelClickListener(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        EventEditFragment.saveAsModel(this.fragment);
    }
}
