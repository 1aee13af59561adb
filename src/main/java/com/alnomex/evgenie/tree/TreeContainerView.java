/*
 * A LinearLayout subclass with no behaviour of its own. Its three constructors forward to the
 * platform ones, so the type can be named in layout XML or created in code.
 */
package com.alnomex.evgenie.tree;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TreeContainerView extends LinearLayout {

    public TreeContainerView(final Context context) {
        super(context);
    }

    public TreeContainerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TreeContainerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
}
