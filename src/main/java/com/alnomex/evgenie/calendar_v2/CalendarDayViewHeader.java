/*
 * Draws one day's header label for the day calendar. The label is "d MMM" on the first of a month
 * and "E d" on other days, capitalized and centered in the view's width. It uses the shared text
 * color for today and dark gray for other days. When the label does not fit inside the side
 * padding, it falls back to the bare day number (when the controller allows pasting visits) or is
 * squeezed horizontally. bind supplies the date, background color and width, and touches are never
 * consumed.
 */
package com.alnomex.evgenie.calendar_v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarDayViewHeader extends View {
    /**
     * Density-scaled inset of 4, applied on both sides when testing whether the label fits.
     */
    private static final int padding = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 4);
    /**
     * Both formatters are static, shared by every header, and fixed to the default locale at class
     * load.
     */
    private static final DateFormat monthDayFormat = new SimpleDateFormat("d MMM", Locale.getDefault());
    private static final DateFormat weekdayDayFormat = new SimpleDateFormat("E d", Locale.getDefault());
    private static float textSize;
    private static int textColor;
    static {
        // Without an application context at class load, the paint falls back to a raw 12 px size
        // and a fixed ARGB color.
        if(EvgenieApplication.getAppContext() != null) {
            textSize = EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.calendar_day_view_day_label_text_size);
            textColor = EvgenieApplication.getAppContext().getResources().getColor(R.color.calendar_color_blue);

        } else {
            textSize = 12;
            textColor = 0xFF33B5E5;
        }
    }
    private NativeCalendarDayFragment controller;
    private Date date;
    private Paint paint;

    private int height;
    private int width;

    public CalendarDayViewHeader(Context context) {
        super(context);
        // Ensures onDraw runs for this view, since all of its content is drawn by hand.
        setWillNotDraw(false);
        initPaint();
    }

    public CalendarDayViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        initPaint();
    }

    public CalendarDayViewHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves every touch unconsumed, so events go back up to the parent views.
        return false;
    }

    /**
     * Headers are recycled, so each binding must reset the background and width for the new date.
     * The width comes from the controller's pager and the height fills the parent.
     */
    final void bind(NativeCalendarDayFragment controller, Date date) {
        this.controller = controller;
        this.date = date;
        setBackgroundColor(MilestoneSelectionListener.getDayBackgroundColor(date));
        int width = controller.pager.getDayWidth();
        setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached so onDraw can center the label against the current width.
        this.height = h;
        this.width = w;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(AppUtils.isToday(getDate())) {
            paint.setColor(textColor);
        } else {
            paint.setColor(Color.DKGRAY);
        }

        String label;

        // The row height is used only to find a baseline that vertically centers the text in the
        // header row.
        int rowHeight = (int) getContext().getResources().getDimension(R.dimen.calendar_day_header_col_height);

        float x;
        int y;
        float dim = width;
        float textlen;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getDate().getTime());
        if(cal.get(Calendar.DAY_OF_MONTH) == 1) {
            label = monthDayFormat.format(cal.getTime());
        } else {
            label = weekdayDayFormat.format(cal.getTime());
        }
        label = GeneralUtils.capitalize(label);
        textlen = paint.measureText(label);
        y = AppUtils.getTextBaselineOffset(rowHeight, paint);

        // Fit test against the width minus both paddings. For example, width 100 leaves 92; an 80
        // px label fits and starts at x = (100 - 80) / 2 = 10.
        if(dim - padding * 2 > textlen) {
            x = (dim - textlen) / 2;
            if(x < 0) {
                x = 0;
            }
            canvas.drawText(label, x, y, paint);
        } else {
            // The ratio shrinks the full label to the available space. For example, 92 available
            // over a 115 px label gives 0.8.
            float ratio = (dim - padding * 2) / textlen;
            // Here the label becomes the bare day number, and the font is shrunk only if even that
            // does not fit. The shrink reuses the ratio measured on the full label.
            if(controller.canPasteVisits()) {
                label = "" + cal.get(Calendar.DAY_OF_MONTH);
                textlen = paint.measureText(label);
                if (!(dim- padding * 2 > textlen)) {
                    paint.setTextSize(textSize * ratio);
                }
            } else {
                // Otherwise the full label keeps its height and is only compressed horizontally.
                paint.setTextScaleX(ratio);
            }
            // Re-measured with the adjusted paint so the centering uses the width actually drawn.
            textlen = paint.measureText(label);
            x = (dim - textlen) / 2;
            if(x < 0) {
                x = 0;
            }
            canvas.drawText(label, x, y, paint);
            // Restores the base size and scale, because the same paint is reused on the next draw.
            paint.setTextSize(textSize);
            paint.setTextScaleX(1);
        }

    }

    /**
     * An unbound header shows the current moment, so it is treated as today.
     */
    private Date getDate() {
        if(date != null) {
            return date;
        } else {
            return new Date();
        }
    }
}
