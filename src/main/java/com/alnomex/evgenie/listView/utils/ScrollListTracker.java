/*
 * Measures how far a list has scrolled, in pixels, since a touch scroll began, by following the
 * first visible child's top or bottom edge between onScroll calls. onScrollStateChanged takes a
 * snapshot when touch scrolling starts and stops tracking on idle. In between, including any
 * fling, onScroll adds each step to totalOffset and notifies the optional callback.
 */
package com.alnomex.evgenie.listView.utils;

import android.view.View;
import android.widget.AbsListView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scroll listener that accumulates the scroll offset since the last touch scroll start in totalOffset.
 */
public class ScrollListTracker implements AbsListView.OnScrollListener {

    private static final Logger logger = LoggerFactory.getLogger(ScrollListTracker.class);

    private int lastFirstVisible;
    private int lastChildHeight;
    private int lastTop;
    private int lastBottom;
    private boolean isScrolling;
    private int totalOffset;
    private ScrollCallback callback;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        try {
            // An empty list returns before the callback, so no state changes are reported then.
            if (view.getCount() == 0) return;
            if (this.callback != null) {
                this.callback.onStateChanged(view, scrollState);
            }
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    this.isScrolling = false;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    // Initialize for scrolling
                    View topChild = view.getChildAt(0);
                    this.lastFirstVisible = view.getFirstVisiblePosition();
                    // The child at index 0 is the first visible row; its edges and height are the
                    // reference for the next onScroll.
                    this.lastTop = topChild.getTop();
                    this.lastBottom = topChild.getBottom();
                    this.lastChildHeight = topChild.getHeight();
                    this.isScrolling = true;
                    totalOffset = 0;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        try {
            if (totalItemCount == 0 || !this.isScrolling) return;
            int offset;
            View topChild = view.getChildAt(0);
            int top = topChild.getTop();
            int bottom = topChild.getBottom();
            int height = topChild.getHeight();

            // when the first visible item changed, shift the reference edge by the previous child height
            if (firstVisibleItem > this.lastFirstVisible) {
                this.lastTop += this.lastChildHeight;
                offset = top - this.lastTop;
            } else if (firstVisibleItem < this.lastFirstVisible) {
                // When the first visible row goes back, the saved bottom moves up by the old
                // height instead.
                this.lastBottom -= this.lastChildHeight;
                offset = bottom - this.lastBottom;
            } else {
                // With the same first row, the change in its bottom edge is the offset; a bottom
                // moving from 100 to 80 gives -20.
                offset = bottom - this.lastBottom;
            }
            totalOffset += offset;
            if (this.callback != null) {
                this.callback.onScrolled();
            }
            // Saving the current edges makes the next call measure only the new step.
            this.lastTop = top;
            this.lastBottom = bottom;
            this.lastChildHeight = height;
            this.lastFirstVisible = firstVisibleItem;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public final void setCallback(ScrollCallback callback) {

        this.callback = callback;
    }

    // Callback notified of scroll state changes and scrolls

    public interface ScrollCallback {
        void onStateChanged(AbsListView view, int scrollState);
        void onScrolled();
    }


}
