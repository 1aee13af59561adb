/*
 * Reacts to the conflict screen's switch by swapping the fragment's revisions between the full
 * history and only the conflicting revisions and updating the label to match. It then rebuilds the
 * revision radios and the participant list.
 */
package com.alnomex.evgenie.conflict;

import android.widget.TextView;

import com.rey.material.widget.Switch;
import com.alnomex.evgenie.app.R;

final class ConflictSwitchListener implements Switch.OnCheckedChangeListener {
    final ConflictFragment fragment;
    final TextView label;
    ConflictSwitchListener(ConflictFragment fragment, TextView label) {
        this.fragment = fragment;
        this.label = label;
    }

    @Override
    public final void onCheckedChanged(Switch view, boolean showAll) {
        if(showAll) {
            label.setText(fragment.getResources().getString(R.string.conflict__switch_all_rev));
            fragment.revisions = fragment.loadRevisionHistory();
        }else{
            label.setText(fragment.getResources().getString(R.string.conflict__switch_conf_rev));
            fragment.revisions = fragment.loadConflictingRevisions();
        }
        fragment.buildRevisionRadios();
        // The selection goes back to the first revision before participants are repopulated, so
        // that populating runs last with the new list and index in place.
        fragment.selectedRevisionIndex = 0;
        fragment.populateParticipants(false);
    }
}
