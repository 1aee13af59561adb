/*
 * Animator update listener that writes each animated integer, formatted by
 * GeneralUtils.formatCount, into a TextView, so the number counts up on screen. When the value
 * equals a nonzero target and the fragment still has an activity, it plays the zoom_in_then_out
 * animation on that view.
 */
package com.alnomex.evgenie.notification;

import android.animation.ValueAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.GeneralUtils;

final class CountUpAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener
{
  final NotificationMaterialFragment fragment;
  final TextView view;
  final int target;

  CountUpAnimatorUpdateListener(NotificationMaterialFragment notificationFragment, TextView textView, int targetCount)
  {
    fragment = notificationFragment;
    view = textView;
    target = targetCount;
  }

  @Override
  public final void onAnimationUpdate(ValueAnimator valueAnimator)
  {
    // The cast assumes the animator produces Integer values.
    int animatedValue = (Integer) valueAnimator.getAnimatedValue();
    view.setText(GeneralUtils.formatCount(animatedValue));

    // A target of 0 never triggers the zoom. The activity check is needed because loadAnimation
    // requires a Context.
    if (target != 0 && animatedValue == target)
    {
      if (fragment.getActivity() != null)
      {
        Animation zoomInAndOut = AnimationUtils.loadAnimation(fragment.getActivity(),R.anim.zoom_in_then_out);
        view.startAnimation(zoomInAndOut);
      }
    }
  }
}
