package com.alnomex.evgenie.notification;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

public class NotificationViewLayoutBehavior extends CoordinatorLayout.Behavior<View>
{
  public NotificationViewLayoutBehavior(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
  }

  @Override
  public final boolean layoutDependsOn(CoordinatorLayout paramCoordinatorLayout, View paramView1, View paramView2)
  {
    return true;
  }

  // Moves the child up as the dependency slides out of view
  @Override
  public final boolean onDependentViewChanged(CoordinatorLayout paramCoordinatorLayout, View paramView1, View paramView2)
  {
    paramView1.setTranslationY(Math.min(0.0F, paramView2.getTranslationY() - paramView2.getHeight()));
    return true;
  }
}
