/*
 * Pie-style view split into four coloured quarters with cross lines. Nothing is drawn until
 * setColors has stored the colours and created the paint. onDraw then uses the size that
 * onSizeChanged recorded.
 */
package com.alnomex.evgenie.listView.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CamembertView2 extends View {

    private Paint paint;

    private int width;
    private int height;

    public CamembertView2(Context context) {
        super(context);
        // Clearing the will-not-draw flag tells the framework this view draws in onDraw.
        setWillNotDraw(false);
    }

    public CamembertView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public CamembertView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    private int topLeftColor;
    private int topRightColor;
    private int bottomLeftColor;
    private int bottomRightColor;

    private int lineColor;

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth,
                                 int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.width = width;
        this.height = height;
    }


    /**
     * Creates a fresh paint on every call and stores the colours but does not invalidate, so new
     * colours appear only on the next redraw. The argument order is top-left, top-right,
     * bottom-right, bottom-left, then line colour.
     */
    public final void setColors(int topLeftColor, int topRightColor, int bottomRightColor, int bottomLeftColor, int lineColor) {
        this.topLeftColor = topLeftColor;
        this.topRightColor = topRightColor;
        this.bottomRightColor = bottomRightColor;
        this.bottomLeftColor = bottomLeftColor;

        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setStrokeWidth(2.0F);

        this.lineColor = lineColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paint != null) {
            // The oval fills the whole view, so a non-square view gets elliptical quarters. Angles
            // start at the right-hand side and run clockwise, so 180 to 270 is the top-left
            // quarter and 0 to 90 the bottom-right.
            final RectF rect = new RectF(0F, 0F, this.width, this.height);
            this.paint.setColor(this.topLeftColor);
            canvas.drawArc(rect, 180, 90, true, this.paint);
            this.paint.setColor(this.topRightColor);
            canvas.drawArc(rect, 270, 90, true, this.paint);
            this.paint.setColor(this.bottomRightColor);
            canvas.drawArc(rect, 0, 90, true, this.paint);
            this.paint.setColor(this.bottomLeftColor);
            canvas.drawArc(rect, 90, 90, true, this.paint);

            // The lines reuse the same paint, so its 2-pixel stroke width applies to them; the
            // fill style only matters for the wedges.
            paint.setColor(this.lineColor);  // lines
            final float height = this.height / 2.0F;
            final float width = this.width / 2.0F;
            canvas.drawLine(0, height, this.width, height, paint);
            canvas.drawLine(width, 0, width, this.height, paint);
        }

    }

}
