/*
 * Draws an oval's top-left quarter, enlarged so that the quarter fills the whole bounds.
 */
package com.alnomex.evgenie.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.ArcShape;

public final class TopLeftArcShape extends ArcShape {

    private float width;
    private float height;

    public TopLeftArcShape() {
        super(180f, 90f);
    }

    @Override
    protected final void onResize(float w, float h) {
        width = w;
        height = h;
        super.onResize(w, h);
    }

    @Override
    public final void draw(Canvas canvas, Paint paint) {
        canvas.save();
        // Doubling about the origin turns the w-by-h oval into one 2w by 2h, centred at (w, h), so
        // its top-left quarter covers exactly 0..w by 0..h.
        canvas.scale(2, 2);
        super.draw(canvas, paint);
        canvas.restore();
    }
}
