/*
 * Lets a pinch resize the text between its initial size and twice that size. The initial size is
 * captured once in init, so the zoom is always relative to the size the view had when it was
 * created.
 */
package com.alnomex.evgenie.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZoomTextView extends TextView
{
	private static final Logger logger = LoggerFactory.getLogger(ZoomTextView.class);
	private ScaleGestureDetector scaleDetector;
	private float zoomScale = 1f;
	private float originalTextSize;
	
	public ZoomTextView(Context context)
	{
		super(context);
		init();
	}
	
	public ZoomTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public ZoomTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	private void init()
	{
		originalTextSize = getTextSize();
		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The TextView still handles the event first, and returning true keeps the rest of the
		// gesture coming to this view.
		super.onTouchEvent(event);
		scaleDetector.onTouchEvent(event);
		return true;
	}
	
	private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			zoomScale *= detector.getScaleFactor();
		    // Example: 30 px text and a factor of 1.5 give 45 px. A further 1.5 would reach 2.25,
		    // which is clamped to 2, giving 60 px.
		    zoomScale = Math.max(1f, Math.min(zoomScale, 2f));
		    setTextSize(TypedValue.COMPLEX_UNIT_PX, zoomScale * originalTextSize);
			return true;
		}
	}
}
