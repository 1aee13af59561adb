/*
 * Opens WrappedFragmentsActivity from the events fragment. The intent carries the extra
 * "com.alnomex.evgenie.ActivityToOpen" set to "Missed_responses", and it is started through the
 * fragment's own startActivity.
 */
package com.alnomex.evgenie.listView;

import android.content.Intent;
import android.view.View;

import com.alnomex.evgenie.WrappedFragmentsActivity;

final class OpenMissedResponsesClickListener implements View.OnClickListener {
    final EventsMaterialFragment fragment;

    OpenMissedResponsesClickListener(EventsMaterialFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(this.fragment.getActivity(), WrappedFragmentsActivity.class);
        intent.putExtra("com.alnomex.evgenie.ActivityToOpen", "Missed_responses");
        this.fragment.startActivity(intent);
    }
}
