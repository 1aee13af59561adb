/*
 * Holds a fill paint, a stroke paint and two paths for drawing a shape. The constructor builds
 * both paints from its colors, and addPolygon or buildStar each reset and refill path, so
 * whichever runs last decides the shape; only buildStar fills outlinePath. Callers fetch the paths
 * and paints through the getters and draw them themselves.
 */
package com.alnomex.evgenie.device.utils;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;

public final class ShapeRenderer {
    private int fillColor = Color.BLACK;
    private int strokeColor = Color.BLACK;
    private Path path;
    private Paint fillPaint;
    private Paint strokePaint;
    private Path outlinePath;

    /**
     * Colors are assigned before the init calls because each init copies the current color field
     * into its Paint.
     */
    public ShapeRenderer(int mainColor, int secondaryColor) {
        this.fillColor = mainColor;
        this.strokeColor = secondaryColor;
        this.initFillPaint();
        this.initStrokePaint();
        this.path = new Path();
        this.outlinePath = new Path();
    }

    /**
     * Both colors stay at their black defaults.
     */
    public ShapeRenderer() {
        this.initFillPaint();
        this.initStrokePaint();
        this.path = new Path();
        this.outlinePath = new Path();
    }

    private void initFillPaint() {
        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setColor(this.fillColor);
        this.fillPaint.setStrokeWidth(3.0F);
        this.fillPaint.setStyle(Style.FILL);
    }

    private void initStrokePaint() {
        this.strokePaint = new Paint();
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setColor(this.strokeColor);
        this.strokePaint.setStrokeWidth(4.0F);
        this.strokePaint.setStyle(Style.STROKE);
    }

    /**
     * Vertices sit evenly on a circle around (x, y), the first at angle 0, directly right of the
     * center. Example: center (0,0), radius 10, sides 4 gives angle π/2 and vertices (10,0),
     * (0,10), (-10,0), (0,-10). With sides of 1 or less the loop never runs and the path holds
     * only the start point.
     */
    public final void addPolygon(float x, float y, float radius, int sides) {
        double angle = 6.283185307179586D / (double)sides;
        this.path.reset();
        this.path.moveTo((float)((double)x + (double)radius * Math.cos(0.0D)), (float)((double)y + (double)radius * Math.sin(0.0D)));

        for(int i = 1; i < sides; ++i) {
            this.path.lineTo((float)((double)x + (double)radius * Math.cos((double)i * angle)), (float)((double)y + (double)radius * Math.sin((double)i * angle)));
        }

        this.path.close();
    }

    /**
     * The star is scaled from the smaller limit and spans 2*size. Example: maxWidth 20, maxHeight
     * 10 gives size 10 and points (0,6.8), (20,6.8), (3.6,19), (10,0), (16.4,19); the outline uses
     * 15 and offsets, giving a smaller star with roughly the same center.
     */
    public final void buildStar(float maxWidth, float maxHeight) {
        float size = Math.min(maxHeight, maxWidth);
        this.path.reset();
        float width = 2.0F * size;
        this.path.moveTo(width * 0.0F, width * 0.34F);
        this.path.lineTo(width * 1.0F, width * 0.34F);
        this.path.lineTo(width * 0.18F, width * 0.95F);
        this.path.lineTo(width * 0.5F, width * 0.0F);
        this.path.lineTo(width * 0.82F, width * 0.95F);
        this.path.lineTo(width * 0.0F, width * 0.34F);
        this.path.close();
        float wOutline = size * 1.5F;
        this.outlinePath.reset();
        this.outlinePath.moveTo(wOutline * 0.17F, wOutline * 0.51F);
        this.outlinePath.lineTo(wOutline * 1.17F, wOutline * 0.51F);
        this.outlinePath.lineTo(wOutline * 0.35F, wOutline * 1.12F);
        this.outlinePath.lineTo(wOutline * 0.67F, wOutline * 0.17F);
        this.outlinePath.lineTo(wOutline * 0.99F, wOutline * 1.12F);
        this.outlinePath.lineTo(wOutline * 0.17F, wOutline * 0.51F);
        this.outlinePath.close();
    }

    public final Path getPath() {
        return this.path;
    }

    public final Paint getFillPaint() {
        return this.fillPaint;
    }

    public final Paint getStrokePaint() {
        return this.strokePaint;
    }

    /**
     * Builds a new fill-style Paint on each call, colored with strokeColor rather than fillColor;
     * fillPaint itself is left untouched.
     */
    public final Paint createFillPaint() {
        Paint newFillPaint = new Paint();
        newFillPaint.setAntiAlias(true);
        newFillPaint.setColor(this.strokeColor);
        newFillPaint.setStrokeWidth(3.0F);
        newFillPaint.setStyle(Style.FILL);
        return newFillPaint;
    }

    public final Path getOutlinePath() {
        return this.outlinePath;
    }
}
