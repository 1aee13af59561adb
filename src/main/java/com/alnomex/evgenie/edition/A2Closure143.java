/*
 * Click handler for a search control that reveals the fragment's search bar in place of the title,
 * or submits the typed query when the bar is already showing.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

import com.alnomex.evgenie.utils.ViewUtils;

final class A2Closure143 implements View.OnClickListener {
    final EventEditFragment fragment;

    A2Closure143(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // first click opens the search bar, the next one runs the search
        if(this.fragment.searchBar.getVisibility() == 8) {
            // The values 8 and 0 are View.GONE and View.VISIBLE, and only a GONE bar counts as
            // closed, so an INVISIBLE bar goes straight to the search branch.
            this.fragment.searchBar.setVisibility(0);
            this.fragment.titleView.setVisibility(8);
            this.fragment.searchInput.requestFocus();
            ViewUtils.showKeyboard(this.fragment.getActivity(), this.fragment.inputView);
        }
        else {
            // The raw input text is passed to EventEditFragment.access$7700 unchanged, including
            // an empty string.
            EventEditFragment.access$7700(this.fragment, this.fragment.searchInput.getText().toString());
        }
    }
}
