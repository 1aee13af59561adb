/*
 * CoordinatorLayout behaviour that moves its child vertically to follow another view as it slides.
 * Because layoutDependsOn returns true, every sibling counts as a dependency.
 */
package com.alnomex.evgenie.notification;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

public class NotificationViewLayoutBehavior extends CoordinatorLayout.Behavior<View>
{
  public NotificationViewLayoutBehavior(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  public final boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency)
  {
    return true;
  }

  // Moves the child up as the dependency slides out of view
  @Override
  public final boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency)
  {
    // E.g. a dependency of height 200 translated by 50 gives min(0, -150) = -150, so the child
    // sits 150 px up; it never moves below its resting place.
    child.setTranslationY(Math.min(0.0F, dependency.getTranslationY() - dependency.getHeight()));
    return true;
  }
}
