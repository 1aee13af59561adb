/*
 * Draws the bottom-right quadrant of an oval, sweeping from 0 to 90 degrees, so that it fills the
 * whole shape bounds as a quarter-circle corner.
 */
package com.alnomex.evgenie.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.ArcShape;

public final class BottomRightArcShape extends ArcShape {

    private float width;
    private float height;

    public BottomRightArcShape() {
        super(0f, 90f);
    }

    @Override
    protected final void onResize(float w, float h) {
        super.onResize(w, h);
        width = w;
        height = h;
    }

    @Override
    public final void draw(Canvas canvas, Paint paint) {
        canvas.save();
        // The doubled oval spans -width to width and -height to height, which puts its centre at
        // the top-left corner of the bounds.
        canvas.translate(width * -1, height * -1);
        canvas.scale(2, 2);
        super.draw(canvas, paint);
        canvas.restore();
    }
}
