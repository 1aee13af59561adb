/*
 * An ImageView with two drawing paths, chosen by how the image was last set. A resource image is
 * drawn by ImageView as usual. A bitmap or other drawable is copied into a mutable ARGB_8888
 * bitmap and drawn unscaled at the top-left corner. The static createCircleBitmap helper is
 * separate from drawing: it scales a bitmap to a square and masks it to a circle, using a shared
 * static Paint whose colour is set once when the class loads.
 */
package com.alnomex.evgenie.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;

public class RoundedImageView extends ImageView {

    /**
     * The colour is chosen once at class load: opaque white when the application context is not
     * yet available, otherwise the avatar_circle_color resource.
     */
    private static int circleColor;
    static {
        if (EvgenieApplication.getAppContext() == null) {
            circleColor = 0xFFFFFFFF;
        } else {
            circleColor = EvgenieApplication.getAppContext().getResources().getColor(R.color.avatar_circle_color);
        }
    }
    private final static Paint circlePaint = new Paint();

    private boolean isResourceImage;

    private int viewWidth = 100;

    private int viewHeight = 100;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    static {
        // Static initialisers run in source order, so this block runs after circleColor is chosen
        // and after circlePaint is created.
        circlePaint.setAntiAlias(true);
        circlePaint.setFilterBitmap(true);
        circlePaint.setDither(true);
        circlePaint.setColor(circleColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        int pl = getPaddingLeft();
        int pr = getPaddingRight();
        int pt = getPaddingTop();
        int pb = getPaddingBottom();

        // Padding is subtracted from the size ImageView measured. A 120 by 120 measure with 10
        // padding on each side reports 100 by 100.
        measuredWidth = measuredWidth - pl - pr;
        measuredHeight = measuredHeight - pt - pb;

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.viewWidth = width;
        this.viewHeight = height;
    }

    @Override
    public void setImageResource(int resId) {
        // The flag records which setter was used last, and onDraw reads it to pick its path. Other
        // setters, such as setImageDrawable, leave the flag unchanged.
        isResourceImage = true;
        super.setImageResource(resId);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        isResourceImage = false;
        super.setImageBitmap(bm);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (isResourceImage) {
            super.onDraw(canvas);
        } else {

            Drawable drawable = getDrawable();

            // Nothing is drawn when there is no drawable or the view has zero width or height.
            if (drawable == null) {
                return;
            }

            if (getWidth() == 0 || getHeight() == 0) {
                return;
            }

            Bitmap b;

            if (!(drawable instanceof BitmapDrawable)) {

                // The drawable is first painted directly on the view's canvas. The bitmap filled
                // next is later drawn over that same area.
                drawable.draw(canvas);
                // A vector drawable, or any drawable that is not a BitmapDrawable, is drawn into
                // a bitmap the size of the canvas.
                b = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas();
                c.setBitmap(b);
                drawable.draw(c);

            } else {

                final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                b = bitmap;
            }
            // Every draw makes a fresh copy and draws it unscaled at 0,0, ignoring the image
            // matrix and scale type. An image larger than the view is therefore cut off at the
            // right and bottom.
            final Bitmap bitmapCopy = b.copy(Bitmap.Config.ARGB_8888, true);
            canvas.drawBitmap(bitmapCopy, 0, 0, null);
        }
    }

    /**
     * Returns a new outputSize by outputSize bitmap holding the source inside a circle that fills
     * it. The source is first stretched to that square without filtering and is not itself
     * changed. For example, a 200 by 100 source with outputSize 64 becomes 64 by 64 before
     * masking.
     */
    public static Bitmap createCircleBitmap(
            final Bitmap sourceBitmap, final int outputSize) {

        Bitmap scaledBitmap = sourceBitmap;

        if ((scaledBitmap.getWidth() != outputSize) ||
                (scaledBitmap.getHeight() != outputSize)) {
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, outputSize,outputSize,false);
        }

        final Bitmap output = Bitmap.createBitmap(scaledBitmap.getWidth(),
                scaledBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Rect rect = new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());

        // Fills the bitmap with transparent black, so everything outside the circle drawn next has
        // zero alpha.
        canvas.drawARGB(0, 0, 0, 0);

        // With no transfer mode the paint lays down a disc in circleColor. The SRC_IN mode set
        // next keeps bitmap pixels only where that disc has alpha, which gives the circular crop.
        circlePaint.setXfermode(null);
        canvas.drawCircle(outputSize/2f, outputSize/2f,
                outputSize/2f, circlePaint);

        // The mode stays set on the shared paint after return. The next call resets it to null
        // before drawing its disc.
        circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaledBitmap, rect, rect, circlePaint);

        return output;
    }
}
