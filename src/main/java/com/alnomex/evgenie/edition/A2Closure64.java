/*
 * On click, shows a long toast while the fragment's localization flag is set, and otherwise calls
 * the fragment's helper access$20800.
 */
package com.alnomex.evgenie.edition;

import android.view.View;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;

final class A2Closure64 implements View.OnClickListener {
    final EventEditFragment fragment;

    A2Closure64(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        // While the flag is true the helper is not called at all.
        if (this.fragment.localizationInProgress) {
            Toast.makeText(this.fragment.getActivity(), R.string.localization_in_progress, Toast.LENGTH_LONG).show();
        } else {
            EventEditFragment.access$20800(this.fragment);
        }
    }
}
