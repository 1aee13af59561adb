/*
 * Displays a bitmap that can be pinch-zoomed and dragged. onMeasure fits and centres the bitmap,
 * resets the zoom to 1, and derives the fitted content size and the pan limits. The scale listener
 * and the touch listener then both edit the one shared matrix, keeping its translation inside
 * those limits so no gap opens at an edge. touchMode is shared between them: 1 while a single
 * finger drags, 2 once a pinch starts, and 0 otherwise.
 */
package com.alnomex.evgenie.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class TouchImageView extends ImageView
{
	private float offsetX, offsetY;
	/**
	 * These are the pan limits: the image's left or top edge may sit between 0 and minus these
	 * values. Each equals the scaled content size minus the view size, so 800 px of content in a
	 * 1000 px view at zoom 2 allows 1600 - 1000 = 600 px of pan.
	 */
	private float maxTranslateX, maxTranslateY;
	/** The width and height of the view and of the fitted (unzoomed) image content. */
	private float viewWidth, viewHeight, contentWidth, contentHeight;
	/** The width and height of the bitmap. */
	private float bitmapWidth, bitmapHeight;
	private ScaleGestureDetector scaleDetector;
	private Context context;
	private Matrix matrix = new Matrix();
	private int touchMode = 0;
	private float[] matrixValues;
	private PointF lastTouch = new PointF();
	private PointF startTouch = new PointF();
	/** The minimum scale. (100%). */
	private float minScale = 1f;
	/** The maximum scale. */
	private float maxScale = 10f;
	/** The current scale. */
	private float currentScale = 1f;
	
	private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			touchMode = 2;
			return true;
		}
		
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			// Each event's factor is held to 0.95–1.05, and the total scale is then held to
			// minScale–maxScale. At a limit the step is recomputed so currentScale and the matrix
			// stay in step: at 9.8 with 1.05 the step becomes 10/9.8, about 1.02.
			float mScaleFactor = (float) Math.min(Math.max(0.95f, detector.getScaleFactor()), 1.05);
			float originalScale = currentScale;
			currentScale *= mScaleFactor;
			if (currentScale > maxScale)
			{
				currentScale = maxScale;
				mScaleFactor = maxScale / originalScale;
			}
			else if (currentScale < minScale)
			{
				currentScale = minScale;
				mScaleFactor = minScale / originalScale;
			}
			
			maxTranslateX = (viewWidth * currentScale) - (viewWidth) - (2 * offsetX * currentScale);
			maxTranslateY = (viewHeight * currentScale) - (viewHeight) - (2 * offsetY * currentScale);
			
			// While the image still fits the view along either axis, it is scaled about the view
			// centre. On zoom-out, only the axis that overflows is pulled back inside its limits.
			if (contentWidth * currentScale <= viewWidth || contentHeight * currentScale <= viewHeight)
			{
				matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
				
				if (mScaleFactor < 1)
				{
					matrix.getValues(matrixValues);
					
					float x = matrixValues[Matrix.MTRANS_X];
					float y = matrixValues[Matrix.MTRANS_Y];
					if (mScaleFactor < 1)
					{
						if (Math.round(contentWidth * currentScale) < viewWidth)
						{
							if (y < -maxTranslateY)
								matrix.postTranslate(0, -(y + maxTranslateY));
							else if (y > 0)
								matrix.postTranslate(0, -y);
						}
						else
						{
							if (x < -maxTranslateX)
								matrix.postTranslate(-(x + maxTranslateX), 0);
							else if (x > 0)
								matrix.postTranslate(-x, 0);
						}
					}
				}
			}
			else
			{
				// Once both axes overflow, scaling follows the pinch focus. Zooming out then
				// clamps both translations into the range 0 to -maxTranslate.
				matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
				
				matrix.getValues(matrixValues);
				
				float x = matrixValues[Matrix.MTRANS_X];
				float y = matrixValues[Matrix.MTRANS_Y];
				if (mScaleFactor < 1)
				{
					if (x < -maxTranslateX)
						matrix.postTranslate(-(x + maxTranslateX), 0);
					else if (x > 0)
						matrix.postTranslate(-x, 0);
					
					if (y < -maxTranslateY)
						matrix.postTranslate(0, -(y + maxTranslateY));
					else if (y > 0)
						matrix.postTranslate(0, -y);
				}
			}
			return true;
		}
	}
	
	public TouchImageView(Context context)
	{
		super(context);
		init(context);
	}
	
	public TouchImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context)
	{
		super.setClickable(true);

		this.context = context;
		scaleDetector = new ScaleGestureDetector(this.context, new ScaleListener());
		matrix.setTranslate(1f, 1f);
		matrixValues = new float[9];
		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);

		setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent rawEvent)
			{
				// The detector sees every event first, so a pinch sets touchMode to 2 and the drag
				// branch below is skipped.
				scaleDetector.onTouchEvent(rawEvent);
				matrix.getValues(matrixValues);
				float x = matrixValues[Matrix.MTRANS_X];
				float y = matrixValues[Matrix.MTRANS_Y];
				PointF curr = new PointF(rawEvent.getX(), rawEvent.getY());

				switch (rawEvent.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						lastTouch.set(rawEvent.getX(), rawEvent.getY());
						startTouch.set(lastTouch);
						touchMode = 1;
						break;

					case MotionEvent.ACTION_MOVE:
						if (touchMode == 1)
						{
							float deltaX = curr.x - lastTouch.x;
							float deltaY = curr.y - lastTouch.y;
							float scaleWidth = Math.round(contentWidth * currentScale);
							float scaleHeight = Math.round(contentHeight * currentScale);
							// An axis whose scaled size is smaller than the view cannot be panned,
							// but the other axis is still clamped.
							if (scaleWidth < viewWidth)
							{
								deltaX = 0;
								
								if (y + deltaY > 0)
									deltaY = -y;
								else if (y + deltaY < -maxTranslateY)
									deltaY = -(y + maxTranslateY);
							}
							else if (scaleHeight < viewHeight)
							{
								deltaY = 0;
								
								if (x + deltaX > 0)
									deltaX = -x;
								else if (x + deltaX < -maxTranslateX)
									deltaX = -(x + maxTranslateX);
							}
							else
							{
								// Example: with x at -550 and maxTranslateX at 600, a move of -80
								// would reach -630. deltaX is therefore cut to -50, and the edge
								// stops at -600.
								if (x + deltaX > 0)
									deltaX = -x;
								else if (x + deltaX < -maxTranslateX)
									deltaX = -(x + maxTranslateX);
								
								if (y + deltaY > 0)
									deltaY = -y;
								else if (y + deltaY < -maxTranslateY)
									deltaY = -(y + maxTranslateY);
							}
								
							matrix.postTranslate(deltaX, deltaY);
							lastTouch.set(curr.x, curr.y);
						}
						break;

					case MotionEvent.ACTION_UP:
						touchMode = 0;
						int xDiff = (int) Math.abs(curr.x - startTouch.x);
						int yDiff = (int) Math.abs(curr.y - startTouch.y);
						// A release within 3 px of the press counts as a tap and is reported as a
						// click.
						if (xDiff < 3 && yDiff < 3)
							performClick();
						break;
						
					case MotionEvent.ACTION_POINTER_UP:
						// Lifting one finger of a pinch ends the mode, so the remaining finger
						// does not drag until a fresh ACTION_DOWN.
						touchMode = 0;
						break;
				}
				
				setImageMatrix(matrix);
				invalidate();
				return true;
			}
		});
	}
	
	@Override
	public void setImageBitmap(Bitmap bm)
	{
		super.setImageBitmap(bm);
		// onMeasure divides by these sizes, so the bitmap should be set through this method before
		// the view is measured.
		bitmapWidth = bm.getWidth();
		bitmapHeight = bm.getHeight();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		//Fit to screen.
		float scale;
		// Example: a 500x500 bitmap in a 1000x800 view gives scales 2 and 1.6. The smaller, 1.6,
		// fits it as 800x800 with offsetX 100 and offsetY 0, so contentWidth is 800 and
		// maxTranslateX is -200 at zoom 1.
		float scaleX = viewWidth / bitmapWidth;
		float scaleY = viewHeight / bitmapHeight;
		scale = Math.min(scaleX, scaleY);
		matrix.setScale(scale, scale);
		setImageMatrix(matrix);
		currentScale = 1f;

		// Center the image
		float redundantYSpace = viewHeight - (scale * bitmapHeight);
		float redundantXSpace = viewWidth - (scale * bitmapWidth);
		offsetY = redundantYSpace / 2;
		offsetX = redundantXSpace / 2;

		matrix.postTranslate(offsetX, offsetY);

		contentWidth = viewWidth - (2 * offsetX);
		contentHeight = viewHeight - (2 * offsetY);
		maxTranslateX = (viewWidth * currentScale) - (viewWidth) - (2 * offsetX * currentScale);
		maxTranslateY = (viewHeight * currentScale) - (viewHeight) - (2 * offsetY * currentScale);

		setImageMatrix(matrix);
	}
}
