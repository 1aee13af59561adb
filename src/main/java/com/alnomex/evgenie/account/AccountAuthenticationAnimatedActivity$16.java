/*
 * Listener for the login/register switch animation. At the start it shows one panel and hides the
 * other. At the end it fixes the animated layout's height to a dimension resource and hands
 * control back to the activity.
 */
package com.alnomex.evgenie.account;

import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.alnomex.evgenie.app.R;

final class AccountAuthenticationAnimatedActivity$16
  implements Animation.AnimationListener
{
  final AccountAuthenticationAnimatedActivity activity;
  final boolean showLogIn;
  
  AccountAuthenticationAnimatedActivity$16(AccountAuthenticationAnimatedActivity activity, boolean showLogIn)
  {
    this.activity = activity;
    this.showLogIn = showLogIn;
  }
  
  @Override
  public final void onAnimationEnd(Animation animation)
  {
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.activity.animatedLayout.getLayoutParams();
    // The dimension is converted to pixels and cast, so a fractional value is truncated.
    layoutParams.height = (int) this.activity.getResources().getDimension(R.dimen.authentication_visible_bottom);
    this.activity.animatedLayout.setLayoutParams(layoutParams);
    // Runs only after the new layout params are applied, so the activity sees the final height.
    AccountAuthenticationAnimatedActivity.onAnimationFinished(this.activity, this.showLogIn);
  }
  
  @Override
  public final void onAnimationRepeat(Animation animation) {}
  
  @Override
  public final void onAnimationStart(Animation animation)
  {
    // The visibility swap happens before the first frame, so the incoming panel is visible
    // throughout the animation.
    if (this.showLogIn)
    {
      this.activity.logInLayout.setVisibility(0);
      this.activity.registerLayout.setVisibility(8);
      return;
    }
    this.activity.logInLayout.setVisibility(8);
    this.activity.registerLayout.setVisibility(0);
  }
}
