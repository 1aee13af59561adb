/*
 * Wraps the material library's Switch so that a disabled switch swallows touches instead of
 * toggling, while an enabled one behaves exactly like its parent.
 */
package com.alnomex.evgenie.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** Toggle switch based on com.rey.material's switch widget that ignores touches while disabled. */
public class Switch extends com.rey.material.widget.Switch
{
	public Switch(Context context) {
		super(context);
	}
	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public Switch(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/** Override to consume motion events without toggling if the switch is disabled. */
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent)
	{
		// Returning true when disabled marks the event as handled, so it is not passed on to
		// parent views either.
		if (isEnabled())
			return super.onTouchEvent(motionEvent);
		else
			return true;
	}
}
