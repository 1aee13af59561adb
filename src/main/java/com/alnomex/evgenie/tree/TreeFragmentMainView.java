/*
 * A RelativeLayout that turns finger drags into scrolling in both directions. After inflation it
 * finds a vertical ScrollView and a HorizontalScrollView among its descendants. onTouchEvent keeps
 * the last touch point in downX and downY and scrolls both views by the distance moved since that
 * point. Both scroll views must be present in the inflated layout before any touch arrives.
 */
package com.alnomex.evgenie.tree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alnomex.evgenie.app.R;

public class TreeFragmentMainView extends RelativeLayout {

    private float downX;

    private float downY;

    private HorizontalScrollView horizontalScroll;

    private ScrollView verticalScroll;

    public TreeFragmentMainView(final Context context) {
        super(context);
    }

    public TreeFragmentMainView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TreeFragmentMainView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The lookups happen here rather than in a constructor because the children exist only
        // once inflation is done. A missing id leaves the field null.
        verticalScroll = (ScrollView) findViewById(R.id.vScroll);
        horizontalScroll = (HorizontalScrollView) findViewById(R.id.hScroll);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Every branch ends by returning true below, so this view claims the gesture at its down
        // event and keeps receiving the move and up events.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float mx = event.getX();
                final float my = event.getY();
                // The offset is the last point minus the current point, so the content follows the
                // finger. For example, dragging from y 300 to y 260 scrolls by +40.
                verticalScroll.scrollBy((int) (downX - mx), (int) (downY - my));
                horizontalScroll.scrollBy((int) (downX - mx), (int) (downY - my));

                // Resetting the reference point makes each move step scroll only by its own
                // increment, not by the distance from the first touch.
                downX = mx;
                downY = my;
                break;
            case MotionEvent.ACTION_UP:
                final float ux = event.getX();
                final float uy = event.getY();
                verticalScroll.scrollBy((int) (downX - ux), (int) (downY - uy));
                horizontalScroll.scrollBy((int) (downX - ux), (int) (downY - uy));
                break;
            default:
                break;
        }
        // begin eat click
        return true;
    }
}
