/*
 * A camembert (pie) in one colour: a slice of the given percentage of the full disc, or the quarter
 * that a style stands for (confidentiality, state, life).
 */
package com.alnomex.evgenie.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.Shape;

public class CamembertDrawable extends Drawable {

    public enum Style {
        FULL, CONFIDENTIALITY, STATE, LIFE
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int percentage;
    /**
     * Set only by the Style constructor. When it is null, draw falls back to the percentage arc.
     */
    private final Shape quarter;

    public CamembertDrawable(int color, int percentage) {
        paint.setColor(color);
        this.percentage = percentage;
        this.quarter = null;
    }

    /**
     * FULL, or any style not matched, gives no quarter and a percentage of 100, so the whole disc
     * is drawn.
     */
    public CamembertDrawable(int color, Style style) {
        paint.setColor(color);
        this.percentage = 100;
        this.quarter = style == Style.CONFIDENTIALITY ? CamembertShape.of(CamembertShape.Position.FIRST)
                : style == Style.STATE ? CamembertShape.of(CamembertShape.Position.SECOND)
                : style == Style.LIFE ? CamembertShape.of(CamembertShape.Position.FOURTH) : null;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (quarter != null) {
            // The shape is resized to the current bounds on every draw, so a change of bounds
            // needs no extra call.
            quarter.resize(bounds.width(), bounds.height());
            quarter.draw(canvas, paint);
        } else {
            // The sweep starts at -90 degrees, which is 12 o'clock, and runs clockwise. useCenter
            // makes it a slice. Example: 25 percent gives 360 * 25 / 100 = 90 degrees, a quarter
            // of the disc.
            canvas.drawArc(new RectF(bounds), -90f, 360f * percentage / 100f, true, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the colour, since the area outside the slice stays
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
