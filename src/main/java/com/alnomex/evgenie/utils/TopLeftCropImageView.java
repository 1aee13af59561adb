/*
 * Scales its drawable to cover the whole view while keeping its aspect ratio, with the top edge
 * pinned and the image centred horizontally. The matrix is rebuilt whenever the frame size changes
 * or a new image is set.
 */
package com.alnomex.evgenie.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TopLeftCropImageView extends ImageView
{
	private boolean laidOut = false;
	private Matrix matrix = new Matrix();

	public TopLeftCropImageView(Context context)
	{
		super(context);
	}

	public TopLeftCropImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TopLeftCropImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b)
	{
		boolean changed = super.setFrame(l, t, r, b);
		if (changed)
		{
			laidOut = true;
			updateMatrix(r - l, b - t);
		}
		return changed;
	}

	/**
	 * Example: a 300x400 view and a 200x200 drawable give scales 1.5 and 2, so the larger, 2, is
	 * used. The image becomes 400x400 with its centre moved to x 150, which crops 50 px from each
	 * side and nothing from the top.
	 */
	private void updateMatrix(int width, int height)
	{
		// Setters called before the first layout return here, and setFrame applies the matrix once
		// a size is known. This also returns before the matrix field is touched.
		if (!laidOut)
		{
			return;
		}

		Drawable d = getDrawable();
		if (d == null)
		{
			return;
		}

		int intrinsicWidth = d.getIntrinsicWidth();
		int intrinsicHeight = d.getIntrinsicHeight();

		float widthScale = ((float) width) / ((float) intrinsicWidth);
		float heightScale = ((float) height) / ((float) intrinsicHeight);
		float scale = Math.max(heightScale, widthScale);

		matrix.setTranslate(-((float) intrinsicWidth) / 2f, 0f);
		matrix.postScale(scale, scale, 0f, 0f);
		matrix.postTranslate(((float) width) / 2f, 0f);

		setImageMatrix(matrix);
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		updateMatrix(getWidth(), getHeight());
	}

	@Override
	public void setImageResource(int resId)
	{
		super.setImageResource(resId);
		updateMatrix(getWidth(), getHeight());
	}

	@Override
	public void setImageURI(Uri uri)
	{
		super.setImageURI(uri);
		updateMatrix(getWidth(), getHeight());
	}
}
