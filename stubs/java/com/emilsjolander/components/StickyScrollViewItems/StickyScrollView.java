// Stand-in for StickyScrollViewItems (com.emilsjolander), not served: a ScrollView that keeps the
// last child view tagged "sticky" that has scrolled past the top drawn at the top edge.
package com.emilsjolander.components.StickyScrollViewItems;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class StickyScrollView extends ScrollView {
    public static final String STICKY_TAG = "sticky";

    public StickyScrollView(Context context) {
        super(context);
    }

    public StickyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private static void collectSticky(View view, List<View> out) {
        if (view.getTag() instanceof String && ((String) view.getTag()).contains(STICKY_TAG)) {
            out.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSticky(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Top of a descendant relative to this scroll view's content. */
    private int topInContent(View view) {
        int top = 0;
        while (view != null && view != this) {
            top += view.getTop();
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return top;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (getChildCount() == 0) {
            return;
        }
        List<View> sticky = new ArrayList<>();
        collectSticky(getChildAt(0), sticky);
        View stuck = null;
        int stuckTop = 0;
        for (View view : sticky) {
            int top = topInContent(view);
            if (top <= getScrollY() && (stuck == null || top > stuckTop)) {
                stuck = view;
                stuckTop = top;
            }
        }
        if (stuck != null) {
            canvas.save();
            canvas.translate(getPaddingLeft() + stuck.getLeft(), getScrollY());
            canvas.clipRect(0, 0, stuck.getWidth(), stuck.getHeight());
            // The stuck view is only drawn here. The library also routes touches on the stuck view
            // to it and pushes it up as the next sticky view arrives. Here taps reach the scrolled
            // content beneath, and one stuck view replaces another abruptly.
            stuck.draw(canvas);
            canvas.restore();
        }
    }
}
