/*
 * Opens the lifecycle screen for the current event under request code 7. It marks the fragment for
 * refresh first and slides the new screen in from the right.
 */
package com.alnomex.evgenie.edition;

import android.content.Intent;
import android.view.View;

import com.alnomex.evgenie.lifecycle.view.LifecycleActivity;
import com.alnomex.evgenie.animation.ActivityTransitions;

final class LifecycleClickListener implements View.OnClickListener {
    final EventEditFragment fragment;

    LifecycleClickListener(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.markRefreshPending();
        Intent intent = new Intent(this.fragment.getActivity().getApplicationContext(), LifecycleActivity.class);
        // The event's cache is cleared before its id is passed to the lifecycle screen.
        this.fragment.event.clearCache();
        intent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", this.fragment.event.getId());
        this.fragment.startActivityForResult(intent, 7);
        ActivityTransitions.slideInFromRight(this.fragment.getActivity());
    }
}
