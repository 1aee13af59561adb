/*
 * View that draws a horizontal and a vertical line through its centre,
 * splitting it into quarters; onSizeChanged records the size that onDraw reads.
 */
package com.alnomex.evgenie.listView.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CamembertView extends View {

    private Paint paint;

    private int width;
    private int height;

    public CamembertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CamembertView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private int color_leftTop = -1;

    private int strokeWidth = 1;

    private void initPaint() {
        paint = new Paint();
        paint.setColor(color_leftTop);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth,
                                 int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.width = width;
        this.height = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paint != null) {
            // Float division puts the lines at the exact centre, for example y = 50.5 for a height
            // of 101.
            canvas.drawLine(0, this.height / 2.0F, (float)this.width, this.height / 2.0F, paint);
            canvas.drawLine(this.width / 2.0F, 0, this.width / 2.0F, this.height, paint);
        }
    }

}
