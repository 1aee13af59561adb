package com.alnomex.evgenie.animation;

/**
 * Where ViewAnimations.showPopupNear placed a popup relative to its anchor, and the matching corner
 * of the bubble its pointer sits in: a popup below and right of the anchor points from its left top
 * corner, and so on.
 */
public final class BubbleCorner {

    public static final int BELOW_RIGHT = 0;
    public static final int ABOVE_RIGHT = 1;
    public static final int BELOW_LEFT = 2;
    public static final int ABOVE_LEFT = 3;

    public static final int LEFT_TOP = BELOW_RIGHT;
    public static final int LEFT_BOTTOM = ABOVE_RIGHT;
    public static final int RIGHT_TOP = BELOW_LEFT;
    public static final int RIGHT_BOTTOM = ABOVE_LEFT;

    private BubbleCorner() {
    }
}
