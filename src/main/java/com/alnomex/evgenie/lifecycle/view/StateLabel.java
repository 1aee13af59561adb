/*
 * Draws one state segment of the states bar as a coloured vertical block. configure stores the
 * label, colour and dashed flag and sets the height. onDraw then uses the size recorded by
 * onSizeChanged to paint either a solid bar with the label turned 90 degrees, or a dashed bar of
 * three blocks.
 */
package com.alnomex.evgenie.lifecycle.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateLabel extends View {
    private static final Logger logger = LoggerFactory.getLogger(MilestoneView.class);
    /**
     * Shared white text paint; its size comes from resources only when an application context
     * exists.
     */
    private static Paint textPaint = new Paint();

    static {
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        if (EvgenieApplication.getAppContext() != null) {
            textPaint.setTextSize(EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_state_text_size));
        }
    }

    private Paint fillPaint;
    private String label;
    private boolean segmented;
    private int width;
    private int height;

    public StateLabel(Context context) {
        super(context);
    }

    public StateLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateLabel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
    }

    public final void configure(int colorRes, String label, int height, boolean segmented) {
        try {
            this.label = label;
            this.segmented = segmented;

            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams == null) {
                // The width is set from the statebar dimension only when the view has no layout
                // params yet; otherwise only the height changes.
                int width = (int) getContext().getResources().getDimension(R.dimen.lifecycle_statebar_width);
                setLayoutParams(new ViewGroup.LayoutParams(width, height));
            } else {
                layoutParams.height = height;
            }
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            // colorRes is passed straight to setColor, so it must be an ARGB colour, as
            // MilestonesBar supplies, not a resource id.
            fillPaint.setColor(colorRes);

            // postInvalidate also works when configure is called off the UI thread.
            postInvalidate();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            if (segmented) {
                // Dashed bar made of three blocks
                int height = this.height / 11;
                // Each unit is one eleventh of the height, giving blocks of 5 units, 3 units and
                // the rest, with one-unit gaps. For a height of 115 the unit is 10, and the blocks
                // span 0 to 50, 60 to 90 and 100 to 115.
                canvas.drawRect(0, 0, width, height * 5, fillPaint);
                canvas.drawRect(0, height * 6, width, height * 9, fillPaint);
                canvas.drawRect(0, height * 10, width, this.height, fillPaint);
            } else {
                canvas.drawRect(0, 0, width, height, fillPaint);
                int minTextWidth = height;
                // Label is drawn rotated, only when it fits the bar height
                if (textPaint.measureText(label) < minTextWidth) {
                    canvas.save();
                    canvas.rotate(90);
                    // After a 90 degree rotation, x runs down the bar and y runs leftward. A y of
                    // minus half the width, corrected by the font's ascent and descent, therefore
                    // centres the text across the bar.
                    int textY = (int) (-width / 2 - (textPaint.descent() + textPaint.ascent()) / 2);
                    float textLen = textPaint.measureText(label);
                    // Centres the text along the bar; a 120 px label in a 200 px bar starts 40 px
                    // down.
                    int lableMargin = (int) ((height - textLen) / 2);
                    canvas.drawText(label, lableMargin, textY, textPaint);
                    canvas.rotate(-90);
                    canvas.restore();
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

}
