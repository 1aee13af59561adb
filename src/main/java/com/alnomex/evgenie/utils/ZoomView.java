/*
 * Keeps a pinch-controlled zoom factor that starts at 2 and is held between minZoom and maxZoom,
 * and redraws after each change.
 */
package com.alnomex.evgenie.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ZoomView extends View
{
	/**
	 * These are static, so the limits are shared by every ZoomView.
	 */
	private static float minZoom = 1f;
    private static float maxZoom = 6f;
    private float zoom = 2f;

    private ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleListener());

    public ZoomView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Events go only to the scale detector and are all consumed, so the view receives the
        // whole gesture.
        scaleDetector.onTouchEvent(ev);
        return true;
    }
    
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        canvas.save();
        // restore undoes this scale before onDraw returns.
        canvas.scale(zoom, zoom);

        canvas.restore();
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            zoom *= detector.getScaleFactor();
            zoom = Math.max(minZoom, Math.min(zoom, maxZoom));
            invalidate();
            return true;
        }
    }
}
