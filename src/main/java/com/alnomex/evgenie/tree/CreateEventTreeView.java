/*
 * A LinearLayout subclass that adds no behaviour of its own. Its three constructors pass straight
 * to the matching platform ones, so it can be built in code or inflated from layout XML, with or
 * without a style.
 */
package com.alnomex.evgenie.tree;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateEventTreeView extends LinearLayout {
    private static final Logger logger = LoggerFactory.getLogger(CreateEventTreeView.class);

    public CreateEventTreeView(final Context context) {
        super(context);
    }

    public CreateEventTreeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CreateEventTreeView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
}
