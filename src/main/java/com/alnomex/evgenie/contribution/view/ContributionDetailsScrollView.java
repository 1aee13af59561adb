/*
 * ScrollView subclass that can be built from code or from XML through three constructors, each
 * passing straight to ScrollView. On each scroll change it reads the last child's bottom, its own
 * height and the scroll offset, then lets ScrollView handle the change.
 */
package com.alnomex.evgenie.contribution.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ContributionDetailsScrollView extends ScrollView {
    public ContributionDetailsScrollView(Context context) {
        super(context);
    }

    public ContributionDetailsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContributionDetailsScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        getChildAt(getChildCount() - 1).getBottom();
        getHeight();
        getScrollY();
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
