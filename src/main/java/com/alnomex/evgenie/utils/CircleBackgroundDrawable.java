/*
 * Drawable that fills its canvas with gray, anti-aliased diagonal hatch lines. The gap between
 * lines comes from a dimension resource that is read once, when the class loads.
 */
package com.alnomex.evgenie.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;

public final class CircleBackgroundDrawable extends Drawable {

    private final Paint paint;
    /**
     * Shared by every instance. It falls back to 40 pixels when getAppContext returns null at
     * class-load time.
     */
    private static int spacing;

    static {
        if (EvgenieApplication.getAppContext() != null) {
            spacing = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.hashed_background_dx);
        } else {
            spacing = 40;
        }

    }

    {
        paint = new Paint();
        paint.setColor(Color.GRAY);
        paint.setAntiAlias(true);
    }

    @Override
    public final void draw(Canvas canvas) {
        int height = canvas.getHeight();
        int width = canvas.getWidth();
        // Each line runs from (i,0) to (0,i), so i must reach twice the larger side to sweep the
        // bottom-right corner. For example, a 100x60 canvas with spacing 40 gets lines at i = 40,
        // 80, 120 and 160.
        int fullSize = Math.max(width, height) * 2;

        for (int i = spacing; i < fullSize; i += spacing) {
            canvas.drawLine(i, 0, 0, i, paint);
        }
    }

    @Override
    public final void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
