/*
 * Forwards a click to the static EventsMaterialFragment.runSearch. It passes the fragment, its
 * root view, the search ViewAnimator and four slide animations, all fixed when the listener is
 * built, so each click runs the search with the same views.
 */
package com.alnomex.evgenie.listView;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewAnimator;

final class RunSearchClickListener implements View.OnClickListener {
    final EventsMaterialFragment fragment;
    final View rootView;
    final ViewAnimator searchSwitcher;
    final Animation slideLeftIn;
    final Animation slideRightOut;
    final Animation slideRightIn;
    final Animation slideLeftOut;

    RunSearchClickListener(EventsMaterialFragment fragment, View rootView, ViewAnimator searchSwitcher, Animation slideLeftIn, Animation slideRightOut, Animation slideRightIn, Animation slideLeftOut) {
        this.fragment = fragment;
        this.rootView = rootView;
        this.searchSwitcher = searchSwitcher;
        this.slideLeftIn = slideLeftIn;
        this.slideRightOut = slideRightOut;
        this.slideRightIn = slideRightIn;
        this.slideLeftOut = slideLeftOut;
    }

    @Override
    public final void onClick(View v) {
        // All four Animation arguments share one type, so a swapped order would compile; it must
        // match runSearch's parameters.
        EventsMaterialFragment.runSearch(this.fragment, this.rootView, this.searchSwitcher, this.slideLeftIn, this.slideRightOut, this.slideRightIn, this.slideLeftOut);
    }
}
