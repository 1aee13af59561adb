/*
 * Video player view that, after the standard measurement, replaces its layout params with
 * LinearLayout params of the offered width and a 16:9 height, unless the parent fixes the height
 * exactly.
 */
package com.alnomex.evgenie.contribution.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

public class MyVideoPlayerView extends JCVideoPlayerStandard {
	public MyVideoPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MyVideoPlayerView(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width;
		int height;

		width = widthSize;

		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			// otherwise keep a 16:9 ratio
			height = 9 * width / 16;
		}

		// New layout params are set on every measure pass; for width 720 with a non-exact height
		// they are 720 by 405.
		setLayoutParams(new LinearLayout.LayoutParams(width, height));
	}
}
