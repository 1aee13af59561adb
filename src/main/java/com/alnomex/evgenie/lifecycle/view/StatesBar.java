/*
 * Stacks one StateLabel row per state in a vertical LinearLayout, rebuilding all rows on each
 * setStates call.
 */
package com.alnomex.evgenie.lifecycle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.List;

public class StatesBar extends LinearLayout {
	/**
	 * Fields are passed unchanged to StateLabel.configure, one item per row.
	 */
	public static final class StateItem {
		public int stateId;
		public String label;
		public int iconRes;
		public int colorRes;

		public StateItem() {
		}

		public StateItem(int stateId, String label, int iconRes, int colorRes) {
			this.stateId = stateId;
			this.colorRes = colorRes;
			this.label = label;
			this.iconRes = iconRes;
		}
	}

	private List<StateItem> states;

	public StatesBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(VERTICAL);
	}

	public StatesBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public StatesBar(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	/**
	 * Clearing first makes repeated calls replace rows rather than append; an empty list leaves
	 * the bar empty.
	 */
	final void setStates(List<StateItem> states) {
		removeAllViews();
		this.states = states;
		for (int i = 0; i < states.size(); i++) {
			StateItem state = states.get(i);
			StateLabel stateLabel = new StateLabel(getContext());

			// With three states, indices 0 and 1 get false and index 2 gets true.
			boolean last = i == states.size() - 1;
			stateLabel.configure(state.iconRes, state.label, state.colorRes, last);
			addView(stateLabel);
		}
	}
}
