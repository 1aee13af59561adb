/*
 * Shows a short "select invitees" toast, then calls selectParticipants with the participant
 * TextView found in the root view at click time.
 */
package com.alnomex.evgenie.listView;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;

final class SelectParticipantsClickListener implements View.OnClickListener {
    final EventsMaterialFragment fragment;
    final View rootView;

    SelectParticipantsClickListener(EventsMaterialFragment fragment, View rootView) {
        this.fragment = fragment;
        this.rootView = rootView;
    }

    @Override
    public final void onClick(View v) {
        Toast.makeText(this.fragment.getActivity(), R.string.select_invitees, Toast.LENGTH_SHORT).show();
        EventsMaterialFragment.selectParticipants(this.fragment, (TextView) this.rootView.findViewById(R.id.events_fragment_search_content_participant_data));
    }
}
