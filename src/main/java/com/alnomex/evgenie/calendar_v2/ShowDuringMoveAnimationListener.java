/*
 * Listener for a move animation that makes the watched view fully opaque when the animation starts
 * and fully transparent when it ends, so the view shows only while animating; repeats change
 * nothing.
 */
package com.alnomex.evgenie.calendar_v2;

import android.view.View;
import android.view.animation.Animation;

final class ShowDuringMoveAnimationListener implements Animation.AnimationListener {
    final CalendarDayMoveContainer.MoveAnimation moveAnimation;
    final View view;
    ShowDuringMoveAnimationListener(CalendarDayMoveContainer.MoveAnimation moveAnimation, View view) {
        this.moveAnimation = moveAnimation;
        this.view = view;
    }
    @Override
    public final void onAnimationStart(Animation animation) {
        view.setAlpha(1f);
    }
    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
    @Override
    public final void onAnimationEnd(Animation animation) {
        view.setAlpha(0f);
    }
}
