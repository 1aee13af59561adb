/*
 * Click handler that finishes the activity hosting the given list fragment, so a tap leaves the
 * screen.
 */
package com.alnomex.evgenie.preference;

import android.view.View;

final class BackClickListener implements View.OnClickListener {

    final ManageArrayPreferenceFragment fragment;

    BackClickListener(ManageArrayPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.getActivity().finish();
    }
}
