/*
 * Draws the fixed text "all-day", centred horizontally and placed vertically by
 * AppUtils.getTextBaselineOffset, using one Paint shared by every instance; onSizeChanged records
 * the allocated size that onDraw centres within.
 */
package com.alnomex.evgenie.calendar_v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.AppUtils;

public class AllDayLabel extends View {
    private static Paint labelPaint;
    /**
     * The 24 default is kept only when EvgenieApplication has no context at class-load time;
     * otherwise the dimension resource replaces it, read once for the whole class.
     */
    private static float labelTextSize = 24;
    static {
        if (EvgenieApplication.getAppContext() != null) {
            labelTextSize = EvgenieApplication.getAppContext().getResources().getDimension(
                    R.dimen.calendar_day_view_time_label_text_size);
        }
        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setColor(Color.DKGRAY);
    }

    public AllDayLabel(Context context) {
        super(context);
    }

    public AllDayLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AllDayLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Both stay 0 until the first onSizeChanged, so a draw before layout places the text at x 0.
     */
    private int viewWidth;
    private int viewHeight;
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // size changed event raised when view dimensions are finally allocated
        viewWidth = w;
        viewHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = "all-day";
        int baseline = AppUtils.getTextBaselineOffset(viewHeight, labelPaint);
        float textWidth = labelPaint.measureText(text);
        // Centres the text, e.g. a 100 px view and 40 px text give a start of 30; when the text is
        // wider than the view the start is clamped to 0, so it begins at the left edge.
        float start = (viewWidth - textWidth) / 2.0f;
        start = start < 0 ? 0 : start;
        canvas.drawText(text, start, baseline, labelPaint);
    }
}
