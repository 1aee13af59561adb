/*
 * Draws a column of coloured dots down the left edge, one each for the event's confidentiality,
 * state, life, nature and type, coloured from the matching EventConfigHolder entry. setEvent
 * stores the event and invalidates. onDraw spaces the dots using the height that onSizeChanged
 * recorded. With no event it draws a single dot at the top-left corner.
 */
package com.alnomex.evgenie.listView.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.AppUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HorizontalStatesView extends View {

    private static final Logger logger = LoggerFactory.getLogger(HorizontalStatesView.class);

    /**
     * Computed once, when the class loads, by AppUtils.scaleByDensity with 4 and the application
     * context. Every dot uses it both as radius and as x centre, so the dots touch the left edge.
     */
    private static final int dotRadius = AppUtils.scaleByDensity(EvgenieApplication.getAppContext(), 4);

    private int width;
    private int height;

    public HorizontalStatesView(Context context) {
        super(context);
    }

    public HorizontalStatesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalStatesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    private EvEvent event;

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth,
                                 int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.width = width;
        this.height = height;
    }

    public final void setEvent(EvEvent event) {
        this.event = event;
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (event != null) {
            int y;

            final int x = dotRadius;

            // Dots start at a tenth of the height and step down by a fifth using integer
            // division; for a height of 80 the centres are 8, 24, 40, 56 and 72.
            y = (int) (0.5F * this.height / 5);
            int color;
            try {
                // Any exception in the lookup chain is logged and the dot falls back to white, so
                // one bad attribute never stops the other dots from drawing.
                color = EventConfigHolder.getInstance().getConfidentialities().getByValue(this.event.getConfidentiality()).getOpaqueColor();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                color = Color.WHITE;
            }
            drawDot(x, y, color, canvas);


            y += this.height / 5;
            try {
                // The state is turned into a string for the value lookup.
                color = EventConfigHolder.getInstance().getStates().getByValue("" + this.event.getState()).getOpaqueColor();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                color = Color.WHITE;
            }
            drawDot(x, y, color, canvas);


            y += this.height / 5;
            try {
                color = EventConfigHolder.getInstance().getLives().getByValue(this.event.getLife()).getOpaqueColor();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                color = Color.WHITE;
            }
            drawDot(x, y, color, canvas);


            y += this.height / 5;
            try {
                color = EventConfigHolder.getInstance().getNatures().getByValue(this.event.getNature()).getOpaqueColor();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                color = Color.WHITE;
            }
            drawDot(x, y, color, canvas);


            y += this.height / 5;
            try {
                color = EventConfigHolder.getInstance().getTypes().getByValue(this.event.getType()).getOpaqueColor();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                color = Color.WHITE;
            }
            drawDot(x, y, color, canvas);
        } else {
            final int x = HorizontalStatesView.dotRadius;

            final int y = HorizontalStatesView.dotRadius;

            drawDot(x, y, 0xFFFF0000, canvas);
        }
    }

    private static void drawDot(int x, int y, int color, Canvas canvas) {
        // A new fill-style, anti-aliased Paint is made for each dot.
        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(color);
        canvas.drawCircle(x, y, dotRadius, paint);
    }

}
