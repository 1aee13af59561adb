package com.alnomex.evgenie.notification;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.ImageView;

import com.alnomex.evgenie.app.R;

/**
 * Ends the selection animation of a row's icon: once the icon has shrunk to nothing it shows the
 * check mark and grows back (the reverse of the deselection listener in NotificationAdapter).
 */
final class IconHiddenListener extends AnimatorListenerAdapter
{
  final NotificationAdapter adapter;
  final ImageView icon;

  IconHiddenListener(NotificationAdapter adapter, ImageView icon)
  {
    this.adapter = adapter;
    this.icon = icon;
  }

  @Override
  public final void onAnimationEnd(Animator animation)
  {
    icon.setImageResource(R.drawable.ic_check_circle_white_36dp);
    icon.animate().setDuration(150).scaleX(1).setListener(null);
  }
}
