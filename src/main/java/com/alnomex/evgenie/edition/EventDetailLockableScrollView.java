/*
 * A sticky scroll view whose scrolling can be locked around a PhotoView map. lockScroll makes it
 * stop intercepting child touches and ignore downs at or above touchTopLimit. The first down below
 * that limit unlocks scrolling and resets the photo view, and its container if bound, to the
 * map-height dimension with CENTER_CROP applied through the attacher. bindMapViews must be called
 * before that unlock for the reset to happen, and its attacher must not be null when the photo
 * view is set.
 */
package com.alnomex.evgenie.edition;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.alnomex.evgenie.app.R;

import uk.co.senab.photoview.PhotoView;

public class EventDetailLockableScrollView extends StickyScrollView {

    private boolean scrollEnabled = true;
    private View mapContainer;
    private PhotoView photoView;
    private uk.co.senab.photoview.PhotoViewAttacher attacher;

    /**
     * Private and never reassigned in this class, so it stays 0. Any down with a positive raw y
     * therefore counts as below the limit.
     */
    private int touchTopLimit=0;

    public EventDetailLockableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EventDetailLockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventDetailLockableScrollView(Context context) {
        super(context);
    }

    public final void lockScroll() {
        scrollEnabled = false;
    }

    public final void bindMapViews(PhotoView photoView, uk.co.senab.photoview.PhotoViewAttacher attacher, final View param_mapContainer) {
        this.photoView = photoView;
        this.attacher = attacher;
        this.mapContainer = param_mapContainer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean result = false;
        // Only ACTION_DOWN is gated by the lock. Every other action goes straight to the parent's
        // handling.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(scrollEnabled) {
                    result = super.onTouchEvent(ev);
                } else {
                    // A touch below the limit unlocks scrolling and restores the map height
                    if (ev.getRawY() > touchTopLimit) {
                        scrollEnabled = true;

                        if (photoView != null) {
                            ViewGroup.LayoutParams layoutParams = photoView.getLayoutParams();
                            layoutParams.height = (int) getResources().getDimension(R.dimen.edit_visit_detail_activity__map_height);
                            attacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            photoView.setLayoutParams(layoutParams);
                            photoView.requestLayout();

                            if (mapContainer!=null) {
                                mapContainer.getLayoutParams().height = layoutParams.height;
                                // The container keeps its own LayoutParams object,
                                // with the same height value as the photo view.
                                mapContainer.setLayoutParams(mapContainer.getLayoutParams());
                                mapContainer.requestLayout();
                            }
                        }

                        // A locked down at or above the limit skips this and returns false.
                        result = super.onTouchEvent(ev);
                    }
                }

                break;
            default:
                result = super.onTouchEvent(ev);
                break;
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Returning false while locked keeps the gesture with the child views, such as the map,
        // instead of turning it into a scroll.
        if (!scrollEnabled) {
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }
}
