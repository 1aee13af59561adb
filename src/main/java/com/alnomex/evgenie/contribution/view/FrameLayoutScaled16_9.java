/*
 * Measures a frame layout at the full width offered and, unless the parent fixes the height
 * exactly, at 9/16 of that width, truncated by integer division: width 1600 gives 900, width 1000
 * gives 562.
 */
package com.alnomex.evgenie.contribution.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Displays a frame layout whose height is 9/16 of its width
 */
public class FrameLayoutScaled16_9 extends FrameLayout {

	public FrameLayoutScaled16_9(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
	}
	
	public FrameLayoutScaled16_9(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int width;
		int height;
				
		// width stays same
		width = widthSize;
		
		// An exact height from the parent always wins over the ratio.
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			// otherwise keep a 16:9 ratio
			height = 9 * width / 16;	
		}
		
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
