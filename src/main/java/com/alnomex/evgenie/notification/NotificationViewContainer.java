package com.alnomex.evgenie.notification;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

public class NotificationViewContainer extends NestedScrollView
{
  public NotificationViewContainer(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
  }

  public NotificationViewContainer(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
  }

  @Override
  public void onStopNestedScroll(View paramView)
  {
    super.onStopNestedScroll(paramView);
  }
}
