/*
 * LinearLayoutManager whose constructors only forward to the superclass. It reports no support for
 * predictive item animations, so RecyclerView skips the predictive pre-layout pass when items
 * change.
 */
package com.alnomex.evgenie.contribution.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

public class NpaLinearLayoutManager extends LinearLayoutManager {

	public NpaLinearLayoutManager(Context context) {
		super(context);
	}

	/**
	 * Disables predictive item animations.
	 */
	@Override
	public final boolean supportsPredictiveItemAnimations() {
		return false;
	}

	public NpaLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public NpaLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}
}
