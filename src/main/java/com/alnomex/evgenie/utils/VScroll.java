/*
 * A ScrollView whose own touch handling is turned off while touchBlocked is set, as it is by
 * default; returning false reports the event as unhandled.
 */
package com.alnomex.evgenie.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VScroll extends ScrollView
{
	boolean touchBlocked = true;

	public VScroll(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public VScroll(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public VScroll(Context context) { super(context); }

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return (touchBlocked) ? false : super.onTouchEvent(event);
	}
}
