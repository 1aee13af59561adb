/*
 * Moves the search ViewAnimator back one page, sliding the new page in from the left and the old
 * one out to the right.
 */
package com.alnomex.evgenie.listView;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewAnimator;

final class ShowPreviousSearchPageClickListener implements View.OnClickListener {
    final EventsMaterialFragment fragment;
    final ViewAnimator searchSwitcher;
    final Animation slideLeftIn;
    final Animation slideRightOut;

    ShowPreviousSearchPageClickListener(EventsMaterialFragment fragment, ViewAnimator searchSwitcher, Animation slideLeftIn, Animation slideRightOut) {
        this.fragment = fragment;
        this.searchSwitcher = searchSwitcher;
        this.slideLeftIn = slideLeftIn;
        this.slideRightOut = slideRightOut;
    }

    @Override
    public final void onClick(View v) {
        // The animations are set on each click, before showPrevious, because the switcher keeps
        // whatever in/out animations were set last.
        this.searchSwitcher.setInAnimation(this.slideLeftIn);
        this.searchSwitcher.setOutAnimation(this.slideRightOut);
        this.searchSwitcher.showPrevious();
    }
}
