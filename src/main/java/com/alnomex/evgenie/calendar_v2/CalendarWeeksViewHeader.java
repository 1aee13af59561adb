/*
 * Draws the header row of the weekly calendar: a white band with seven weekday labels across its
 * width. The labels start at the locale's first day of the week, and today's weekday is shown in
 * blue. Sizes and paints are static and set once, in a static block, for all instances.
 */
package com.alnomex.evgenie.calendar_v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.alnomex.evgenie.DateConstants;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;

import java.util.Calendar;

public class CalendarWeeksViewHeader extends View {
    private final static Paint backgroundPaint;
    private final static Paint textPaint;
    private static int headerHeight;
	private static float dayLabelSize;
    
    static 
    {
    	// Without an application instance the dimension resources cannot be read, so fixed sizes
    	// of 70 px height and 24 px text are used.
    	if (EvgenieApplication.getInstance() != null) {
    		headerHeight = (int) EvgenieApplication.getInstance().getResources().getDimension(R.dimen.calendar_weeks_header_col_height);
    		dayLabelSize = (float) EvgenieApplication.getInstance().getResources().getDimension(R.dimen.calendar_weeks_view_day_label_size);
    	}
    	else {
    		headerHeight = 70;
    		dayLabelSize = 24f;
    	}
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(android.graphics.Paint.Style.FILL);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(dayLabelSize);
        textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
    }

    private int width;
    
    public CalendarWeeksViewHeader(Context context)
    {
        super(context);
    }

    public CalendarWeeksViewHeader(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CalendarWeeksViewHeader(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        width = w;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawRect(0f, 0f, width, headerHeight, backgroundPaint);
        float height = getContext().getResources().getDimension(R.dimen.calendar_weeks_header_col_height);
        Calendar c = Calendar.getInstance();
        // Field 7 is Calendar.DAY_OF_WEEK, so this moves c to the locale's first weekday within
        // the current week.
        c.set(7, c.getFirstDayOfWeek());
        // Each label is centred in a slot a seventh of the width wide. Example: width 700 gives
        // 100, so label i is centred at 100·i + 50.
        int w = (int)((float)width / 7F);
        
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        
        for (int i = 0; i < 7; i++)
        {
            String text = DateConstants.weekdayFormat.format(c.getTime());
            // Only the first character of the formatted weekday is upper-cased; the rest stays as
            // formatted.
            text = text.substring(0, 1).toUpperCase() + text.substring(1);
            // The baseline sits half of (descent + ascent) below the middle of the band; ascent is
            // negative, so this centres the glyphs vertically.
            int textY = (int)((height / 2.0F) - (textPaint.descent() + textPaint.ascent()) / 2.0F);
            if (c.get(Calendar.DAY_OF_WEEK) == today) {
            	textPaint.setColor(getResources().getColor(R.color.calendar_color_blue));
            }
            else {
            	textPaint.setColor(Color.BLACK);
            }
            canvas.drawText(text, i * w + w / 2, textY, textPaint);
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

}
