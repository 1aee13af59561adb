package com.alnomex.evgenie.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import com.alnomex.evgenie.app.R;

/**
 * Draws a rule under each text line before the text, so the text is painted over the lines.
 */
public class LinedEditText extends EditText {

    /**
     * The rect we're using for lines
     */
    private Rect r;

    /**
     * The paint we're using for lines
     */
    private Paint paint;

    /**
     * Sets up the rect and paint
     *
     * @param context Context
     * @param attrs AttributeSet
     */
    public LinedEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        r = new Rect();
        paint = new Paint();

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(context.getResources().getColor(R.color.child_divider_color));
    }

    /**
     * Draws the lines
     *
     * @param canvas The canvas
     */
    @Override
    protected void onDraw(final Canvas canvas) {

        final int count = getLineCount();
        final Rect r = this.r;
        final Paint paint = this.paint;

        for (int i = 0; i < count; i++) {
            final int baseline = getLineBounds(i, r);
            // The rule is drawn 1 px under each baseline, across that line's bounds.
            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
        }

        super.onDraw(canvas);
    }
}
