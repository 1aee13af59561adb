/*
 * Draws one shape, a rectangle by default or the one set through setShape, centered in the view,
 * using a ShapeRenderer for its paths and paints. onDraw sizes each shape from the view's current
 * width and height. Polygons that need it get a canvas rotation between save and restore, so the
 * rotation does not carry into later drawing. setPainterSize swaps in a renderer built for the
 * given dimensions. A new shape or renderer is used on the next draw.
 */
package com.alnomex.evgenie.device.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.alnomex.evgenie.model.EnumEvgenieShape;

public class ShapeView extends View {

    private ShapeRenderer painter;

    private EnumEvgenieShape shape;

    /**
     * Fraction of the shorter side used as the polygon radius; 0.5 makes the polygon span that
     * side.
     */
    private float scale = .5f;

    public ShapeView(Context context) {
        super(context);
        this.initialize();
    }

    public ShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialize();
    }

    public ShapeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initialize();
    }

    /**
     * All three constructors share this, so views inflated from XML and views built in code start
     * the same.
     */
    private void initialize() {
        this.shape = EnumEvgenieShape.RECTANGLE;
        this.painter = new ShapeRenderer();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        // A view has zero size before layout; returning here skips drawing degenerate shapes.
        if(w == 0 || h == 0) {
            return;
        }

        float centerX = w / 2.f;
        float centerY = h / 2.f;

        float radius = 0;
        // Example: a 200x100 view gives radius 100 * 0.5 = 50, so the shape fits the shorter side.
        if(w > h) {
            radius = h * this.scale;
        } else {
            radius = w * this.scale;
        }

        switch (this.shape) {
            case RECTANGLE:
                // The insets come from width alone, the vertical ones included. For w = 200,
                // padTop = 20 and padBottom = 30, giving Rect(6, 36, 194, 174), with a 6-pixel
                // margin on every edge.
                int padTop = w / 10;
                int padBottom = w / 4 - padTop;
                Rect r = new Rect(6, padBottom + 6, w - 6, w - padTop - 6);
                // Fill is drawn before stroke so the outline stays visible on top; the other cases
                // keep this order.
                canvas.drawRect(r, painter.getFillPaint());
                canvas.drawRect(r, painter.getStrokePaint());
                break;
            case TRIANGLE:
                painter.addPolygon(centerX, centerY, radius, 3);
                canvas.save();
                // Each polygon is rotated about its center by its own angle before drawing;
                // hexagon and octagon are drawn unrotated.
                canvas.rotate(-90.f, centerX, centerY); //rotate CCW (negative)
                canvas.drawPath(painter.getPath(), painter.getFillPaint());
                canvas.drawPath(painter.getPath(), painter.getStrokePaint());
                canvas.restore();
                
                break;
            case SQUARE:
                painter.addPolygon(centerX, centerY, radius, 4);
                canvas.save();
                canvas.rotate(-45.f, centerX, centerY);
                canvas.drawPath(painter.getPath(), painter.getFillPaint());
                canvas.drawPath(painter.getPath(), painter.getStrokePaint());
                canvas.restore();
                
                break;
            case PENTAGON:
                painter.addPolygon(centerX, centerY, radius, 5);
                canvas.save();
                canvas.rotate(-18.f, centerX, centerY);
                canvas.drawPath(painter.getPath(), painter.getFillPaint());
                canvas.drawPath(painter.getPath(), painter.getStrokePaint());
                canvas.restore();
                
                break;
            case HEXAGON:
                painter.addPolygon(centerX, centerY, radius, 6);
                canvas.drawPath(painter.getPath(), painter.getFillPaint());
                canvas.drawPath(painter.getPath(), painter.getStrokePaint());
                break;
            case HEPTAGON:
                painter.addPolygon(centerX, centerY, radius, 7);
                canvas.save();
                canvas.rotate(13.f, centerX, centerY);
                canvas.drawPath(painter.getPath(), painter.getFillPaint());
                canvas.drawPath(painter.getPath(), painter.getStrokePaint());
                canvas.restore();
                
                break;
            case OCTAGON:
                painter.addPolygon(centerX, centerY, radius, 8);
                canvas.drawPath(painter.getPath(), painter.getFillPaint());
                canvas.drawPath(painter.getPath(), painter.getStrokePaint());
                break;
            case STAR:
                // The star ignores radius and scale. Its path is drawn with a newly created fill
                // paint and its outline path with the shared fill paint.
                painter.buildStar(centerX, centerY);
                canvas.drawPath(painter.getPath(), painter.createFillPaint());
                canvas.drawPath(painter.getOutlinePath(), painter.getFillPaint());
                break;
            case DOT:
                // The dot radius follows width only: for w = 200 it is 90, whatever the height and
                // scale.
                float r2 = centerX * 0.9f;
                canvas.drawCircle(centerX, centerY, r2, painter.getFillPaint());
                canvas.drawCircle(centerX, centerY, r2, painter.getStrokePaint());
                break;
            default:
                break;
        }
    }

    //Replaces the renderer with one built for the given size.
    public final void setPainterSize(int w, int h) {
        this.painter = new ShapeRenderer(w, h);
    }

    public final void setShape(EnumEvgenieShape shape) {
        this.shape = shape;
    }

}
