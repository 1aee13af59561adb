/*
 * NestedScrollView subclass offering the two XML-inflation constructors; its onStopNestedScroll
 * override only calls the parent, so scrolling behaves as in the base class.
 */
package com.alnomex.evgenie.notification;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

public class NotificationViewContainer extends NestedScrollView
{
  public NotificationViewContainer(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public NotificationViewContainer(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void onStopNestedScroll(View target)
  {
    super.onStopNestedScroll(target);
  }
}
