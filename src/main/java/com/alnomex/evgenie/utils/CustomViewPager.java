/*
 * A ViewPager that reports some child views as scrollable, so a drag over them is left to the
 * child instead of turning the page.
 */
package com.alnomex.evgenie.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CustomViewPager extends ViewPager {

    /**
     * Constructor
     *
     * @param context The context
     * @param attrs The attrs
     */
    public CustomViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    protected final boolean canScroll(
            final View view, final boolean checkV, final int dx, final int x, final int y) {
        // Matching is by substring of the package or class name. A view whose package name
        // contains "maps.", or whose class name contains LockableScrollView or HScroll, counts as
        // scrollable whatever the direction or position. Every other view falls back to the
        // ViewPager check.
        String packageName = view.getClass().getPackage().getName();
        if (packageName.contains("maps.")) {

            // View is map
            return true;
        } else if (view.getClass().getName().contains("LockableScrollView")) {
            return true;
        } else if (view.getClass().getName().contains("HScroll")) {
            return true;
        }
        return super.canScroll(view, checkV, dx, x, y);
    }
}
