/*
 * Measures its width from the parent and derives the height from it at 9/16, keeping a 16:9 box
 * unless the parent fixes the height exactly.
 */
package com.alnomex.evgenie.contribution.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ContributionImageView whose height follows a 16:9 ratio of its width,
 * unless the height is set exactly.
 */
public class ContributionAutoResizeImageView extends ContributionImageView {

    public ContributionAutoResizeImageView(final Context pCtx) {
        super(pCtx);
    }

    public ContributionAutoResizeImageView(final Context pCtx, final AttributeSet pAttrs) {
        super(pCtx, pAttrs);
    }

    public ContributionAutoResizeImageView(final Context pCtx, final AttributeSet pAttrs,
                                           final int pDefStyle) {
        super(pCtx, pAttrs, pDefStyle);
    }

    @Override
    protected void onMeasure(final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
        // Measure the width first
        int width = MeasureSpec.getSize(pWidthMeasureSpec);
        int widthMode = MeasureSpec.getMode(pWidthMeasureSpec);
        int height = MeasureSpec.getSize(pHeightMeasureSpec);
        // With an AT_MOST or UNSPECIFIED height the spec size is ignored; a width of 1080 gives
        // 1080*9/16 = 607 after integer division.
        final int heightMode = MeasureSpec.getMode(pHeightMeasureSpec);
        // Compute height
        height = heightMode != MeasureSpec.EXACTLY ? (width * 9 / 16) : height;
        // The width is always the spec size, whatever its mode.
        setMeasuredDimension(width, height);
    }
}
