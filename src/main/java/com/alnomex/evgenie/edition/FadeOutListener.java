package com.alnomex.evgenie.edition;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;


/**
 * Once the screen has faded out after a reload, it fades in again with the new content.
 */
final class FadeOutListener implements Animation.AnimationListener {
    final EventEditFragment fragment;

    FadeOutListener(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        if (this.fragment.getActivity() != null) {
            this.fragment.rootView.startAnimation(AnimationUtils.loadAnimation(this.fragment.getActivity(), android.R.anim.fade_in));
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
