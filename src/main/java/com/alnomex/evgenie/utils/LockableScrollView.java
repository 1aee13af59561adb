package com.alnomex.evgenie.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that ignores touch events while its scrolling is locked.
 */
public class LockableScrollView extends ScrollView {

    /**
     * Constructor
     *
     * @param context The context
     * @param attrs The attribute set
     */
    public LockableScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context The context
     * @param attrs The attribute set
     * @param defStyle The default style
     */
    public LockableScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    // true if we can scroll (not locked)
    // false if we cannot scroll (locked)
    private boolean scrollEnabled = true;

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        boolean result;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (scrollEnabled) {
                    result = super.onTouchEvent(event);
                } else {
                    result = scrollEnabled;
                }
                break;
            }
            default:
                result = super.onTouchEvent(event);
                break;
        }

        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // While locked, this view never takes touches away from its children.
        if (!scrollEnabled) {
            return false;
        } else {
            return super.onInterceptTouchEvent(event);
        }
    }

}
