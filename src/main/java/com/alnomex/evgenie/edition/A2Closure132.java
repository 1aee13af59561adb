/*
 * Click handler holding the fragment and a ViewPager, and each click calls b on that pager with
 * the fixed argument 2.
 */
package com.alnomex.evgenie.edition;

import android.support.v4.view.ViewPager;
import android.view.View;

final class A2Closure132 implements View.OnClickListener {
    final EventEditFragment fragment;
    final ViewPager pager;

    A2Closure132(EventEditFragment fragment, ViewPager pager) {
        this.fragment = fragment;
        this.pager = pager;
    }

    @Override
    public final void onClick(View view) {
        this.pager.b(2);
    }
}
