/*
 * A custom view that paints one event as a rounded rectangle. The fill is the event's colour, or a
 * colour resource when canEditEvent refuses the event. For allowed events the white title is drawn
 * clipped to the tile. Nothing is painted until the event field is set.
 */
package com.alnomex.evgenie.calendar_v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.EvEvent;

/**
 * Draws one event as a coloured block with its title; the day view moves it around while an event
 * is being dragged or pasted. An event the life filter hides is drawn grey and without title.
 */
public class StaticEventTile extends View {

    /**
     * This field is set from outside the class; while it is null, onDraw paints nothing.
     */
    EvEvent event;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public StaticEventTile(Context context) {
        super(context);
        initPaints();
    }

    public StaticEventTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        textPaint.setColor(Color.WHITE);
        // The text size comes from a dimension resource and also sets the corner radius and title
        // placement in onDraw.
        textPaint.setTextSize(getResources().getDimension(R.dimen.calendar_weeks_view_visit_text_size));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (event == null) {
            return;
        }
        boolean allowed = AbstractCalendarFragment.canEditEvent(event);
        fillPaint.setColor(allowed ? MilestoneSelectionListener.getEventColor(event) : getResources().getColor(R.color.calendar_visit_tile_not_filtered));
        // With a 16 px text size the corner radius is 4 px, the title starts 8 px from the left,
        // and its baseline sits 20 px from the top.
        float radius = textPaint.getTextSize() / 4;
        // The rectangle is inset one pixel on each side so the antialiased rounded edge is not cut
        // off by the view's own edge.
        bounds.set(1, 1, getWidth() - 1, getHeight() - 1);
        canvas.drawRoundRect(bounds, radius, radius, fillPaint);
        if (allowed && event.getTitle() != null) {
            canvas.save();
            // Clipping keeps a long title inside the tile, and save/restore undoes the clip for
            // anything drawn afterwards.
            canvas.clipRect(bounds);
            canvas.drawText(event.getTitle(), radius * 2, textPaint.getTextSize() + radius, textPaint);
            canvas.restore();
        }
    }
}
