/*
 * A SlidingDrawer that measures itself to what its handle and content need, rather than taking the
 * full size of the spec. The orientation and topOffset attributes are read in the constructors,
 * and they decide which axis the content is sized along. An UNSPECIFIED spec on either axis is
 * rejected.
 */
package com.alnomex.evgenie.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

public class WrappingSlidingDrawer extends SlidingDrawer
{
	private boolean isVertical;
	private int topOffset;
	
	public WrappingSlidingDrawer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// orientation 1 = vertical
		int orientation = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", 1);
		// A missing topOffset defaults to 0 and then adds nothing to the measured size.
		topOffset = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "topOffset", 0);
		isVertical = (orientation == 1);
	}
	
	public WrappingSlidingDrawer(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// orientation 1 = vertical
		int orientation = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", 1);
		topOffset = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "topOffset", 0);
		isVertical = (orientation == 1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		if (widthSpecMode == MeasureSpec.UNSPECIFIED || heightSpecMode == MeasureSpec.UNSPECIFIED)
		{
			throw new RuntimeException("SlidingDrawer cannot have UNSPECIFIED dimensions");
		}

		final View handle = getHandle();
		final View content = getContent();
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);

		int height = 0;
		int width = 0;
		if (isVertical)
		{
			// The content is offered whatever remains after the handle and topOffset, in the
			// parent's mode. Example: 800 px AT_MOST, a 60 px handle and an offset of 0 leave 740
			// px for the content. If the content measures 300 px, the drawer is 360 px tall and as
			// wide as the wider of the handle and the content.
			int contentHeightSpec = MeasureSpec.makeMeasureSpec(heightSpecSize - handle.getMeasuredHeight() - topOffset, heightSpecMode);
			content.measure(widthMeasureSpec, contentHeightSpec);

			height = topOffset + handle.getMeasuredHeight() + content.getMeasuredHeight();
			width = content.getMeasuredWidth();
			if (handle.getMeasuredWidth() > width)
			{
				width = handle.getMeasuredWidth();
			}
		}
		else
		{
			// A horizontal drawer applies the same rule along the width, with topOffset counted
			// horizontally.
			int contentWidthSpec = MeasureSpec.makeMeasureSpec(widthSpecSize - handle.getMeasuredWidth() - topOffset, widthSpecMode);
			getContent().measure(contentWidthSpec, heightMeasureSpec);

			width = topOffset + handle.getMeasuredWidth() + content.getMeasuredWidth();
			height = content.getMeasuredHeight();
			if (handle.getMeasuredHeight() > height)
			{
				height = handle.getMeasuredHeight();
			}
		}

		setMeasuredDimension(width, height);
	}
}
