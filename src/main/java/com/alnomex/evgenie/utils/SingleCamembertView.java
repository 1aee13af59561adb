package com.alnomex.evgenie.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pie-chart view drawn entirely by a CamembertDrawable background. The fields only store values,
 * and this class never reads them.
 */
public class SingleCamembertView extends View {

    /**
     * Private attributes
     */
    private int width;
    private int height;

    private int percentage;

    /**
     * Constructor
     *
     * @param context The context
     */
    public SingleCamembertView(final Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context The context
     * @param attrs The attributes
     */
    public SingleCamembertView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context The context
     * @param attrs The attributes
     * @param defStyle The default style
     */
    public SingleCamembertView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Stores the new size
     *
     * @param w The width
     * @param h The height
     * @param oldw The old width
     * @param oldh The old height
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    /**
     * Set the percentage for the view and draw it
     *
     * @param setPercentage The percentage
     * @param colorAsInt The color as int
     */
    public final void setPercentage(final int setPercentage, final int colorAsInt) {
        this.percentage = setPercentage;

        final CamembertDrawable camembertDrawable = new CamembertDrawable(colorAsInt, setPercentage);
        final Drawable[] layers = new Drawable[1];
        layers[0] = camembertDrawable;

        final LayerDrawable layerDrawable = new LayerDrawable(layers);
        // setBackground exists from API 16 onward; older versions use the deprecated
        // setBackgroundDrawable instead.
        if (Build.VERSION.SDK_INT >= 16) {
            setBackground(layerDrawable);
        } else {
            //noinspection deprecation
            setBackgroundDrawable(layerDrawable);
        }

        invalidate();
    }

    /**
     * Shows the whole disc (FULL) or the style's quarter in the colour.
     */
    public final void setPercentage(final int colorAsInt, final CamembertDrawable.Style style) {
        setColor(colorAsInt, style);
    }

    public final void setColor(final int colorAsInt, final CamembertDrawable.Style style) {
        setBackground(new CamembertDrawable(colorAsInt, style));
        invalidate();
    }

    public final void setColor(final int colorAsInt, final CamembertShape.Position position) {
        final ShapeDrawable quarter = new ShapeDrawable(CamembertShape.of(position));
        quarter.getPaint().setColor(colorAsInt);
        setBackground(quarter);
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
    }
}
