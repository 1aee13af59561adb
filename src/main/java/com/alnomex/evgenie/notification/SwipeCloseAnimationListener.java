package com.alnomex.evgenie.notification;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;

/**
 * Ends the slide of a row's front view back over its actions: the front stays at rest and its
 * animator drops this listener.
 */
final class SwipeCloseAnimationListener extends AnimatorListenerAdapter
{
  final NotificationAdapter adapter;
  final View front;
  final SwipeLayout layout;

  SwipeCloseAnimationListener(NotificationAdapter adapter, View front, SwipeLayout layout)
  {
    this.adapter = adapter;
    this.front = front;
    this.layout = layout;
  }

  @Override
  public final void onAnimationEnd(Animator animation)
  {
    front.setTranslationX(0.0F);
    front.animate().setListener(null);
  }
}
