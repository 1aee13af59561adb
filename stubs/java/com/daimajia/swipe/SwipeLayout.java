// Stand-in for AndroidSwipeLayout (com.daimajia.swipe:library), not served: a FrameLayout whose
// last child (the surface) is dragged sideways to show the first child (the bottom view) and
// settles open or closed when released.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {
    public enum ShowMode {
        LayDown, PullOut
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private float downX;
    private float startOffset;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void removeAllSwipeListener() {
        listeners.clear();
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    private int openOffset() {
        View bottom = getBottomView();
        return bottom == null ? 0 : bottom.getWidth();
    }

    private void moveSurface(float offset) {
        View surface = getSurfaceView();
        View bottom = getBottomView();
        if (surface == null) {
            return;
        }
        surface.setTranslationX(offset);
        if (bottom != null) {
            bottom.setTranslationX(showMode == ShowMode.PullOut ? offset - bottom.getWidth() : 0);
        }
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onUpdate(this, (int) offset, 0);
        }
    }

    public void open() {
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onStartOpen(this);
        }
        // This jumps straight to the open offset, while AndroidSwipeLayout's open() scrolls there
        // with an animation by default. As a result, onOpen follows onStartOpen here with no
        // frames drawn in between.
        moveSurface(openOffset());
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onOpen(this);
        }
    }

    public void close() {
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onStartClose(this);
        }
        moveSurface(0);
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onClose(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            startOffset = getSurfaceView() == null ? 0 : getSurfaceView().getTranslationX();
            dragging = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                startOffset = getSurfaceView() == null ? 0 : getSurfaceView().getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                moveSurface(Math.max(0, Math.min(openOffset(), startOffset + event.getX() - downX)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    for (SwipeListener listener : new ArrayList<>(listeners)) {
                        // The library passes the release velocity in pixels per second from its
                        // drag helper. This passes the horizontal distance dragged since the touch
                        // went down, and 0 for the vertical value.
                        listener.onHandRelease(this, event.getX() - downX, 0);
                    }
                    if (getSurfaceView() != null && getSurfaceView().getTranslationX() > openOffset() / 2f) {
                        open();
                    } else {
                        close();
                    }
                }
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
