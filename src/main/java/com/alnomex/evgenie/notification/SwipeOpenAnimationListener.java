package com.alnomex.evgenie.notification;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;

/**
 * Ends the slide of a row's front view aside: the front stays at the width of the actions and its
 * animator drops this listener.
 */
final class SwipeOpenAnimationListener extends AnimatorListenerAdapter
{
  final NotificationAdapter adapter;
  final View front;
  final SwipeLayout layout;
  final int width;

  SwipeOpenAnimationListener(NotificationAdapter adapter, View front, SwipeLayout layout, int width)
  {
    this.adapter = adapter;
    this.front = front;
    this.layout = layout;
    this.width = width;
  }

  @Override
  public final void onAnimationEnd(Animator animation)
  {
    front.setTranslationX(width);
    front.animate().setListener(null);
  }
}
