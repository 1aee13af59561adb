/*
 * The quarter of the event's camembert (pie) that one view shows: confidentiality, state, nature
 * and life each take one quarter, drawn by the arc shapes.
 */
package com.alnomex.evgenie.utils;

import android.graphics.drawable.shapes.Shape;

public final class CamembertShape {

    public enum Position {
        FIRST, SECOND, THIRD, FOURTH
    }

    private CamembertShape() {
    }

    static Shape of(Position position) {
        switch (position) {
            case FIRST:
                return new TopLeftArcShape();
            case SECOND:
                return new TopRightArcShape();
            case THIRD:
                return new BottomLeftArcShape();
            default:
                return new BottomRightArcShape();
        }
    }
}
