/*
 * Before any new image is set through setImageResource or setImageBitmap, and once more when the
 * object is finalized, the view passes itself to UiHelper.clearImage and then lets ImageView carry
 * on. The three constructors mirror ImageView's, so it can also be inflated from XML.
 */
package com.alnomex.evgenie.contribution.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alnomex.evgenie.utils.UiHelper;

public class ContributionImageView extends ImageView {
    public ContributionImageView(Context context) {
        super(context);
    }

    public ContributionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContributionImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * finalize runs on the finalizer thread at an unspecified time after collection, so this
     * clearImage call may come long after the view left the screen; super.finalize still runs
     * after it.
     */
    @Override
    protected void finalize() throws Throwable {
        UiHelper.clearImage(this);
        super.finalize();
    }

    @Override
    public void setImageResource(int resId) {
        UiHelper.clearImage(this);
        super.setImageResource(resId);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        UiHelper.clearImage(this);
        super.setImageBitmap(bm);
    }

}
