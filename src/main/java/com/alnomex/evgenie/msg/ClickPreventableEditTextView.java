package com.alnomex.evgenie.msg;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alnomex.evgenie.utils.LinedEditText;

/**
 * An edit text that lets a single click be swallowed. It works by standing between the view and
 * its registered click listener.
 */
public class ClickPreventableEditTextView extends LinedEditText implements View.OnClickListener {
	public ClickPreventableEditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean suppressClick, inTouchEvent;
	private OnClickListener clickListener;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The movement method sees the event first. This lets links or selection react before the
		// normal edit-text handling runs.
		if (getMovementMethod() != null) {
			getMovementMethod().onTouchEvent(this, getText(), event);
			// A tap on a link or a finished selection swallows the click that follows.
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				int offset = getOffsetForPosition(event.getX(), event.getY());
				suppressClick = hasSelection() || getText().getSpans(offset, offset, ClickableSpan.class).length > 0;
			}
		}
		// Set only while the superclass processes the touch, so code in between can tell that a
		// click came from a touch.
		inTouchEvent = true;
		boolean processed = super.onTouchEvent(event);
		inTouchEvent = false;
		return processed;
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		clickListener = listener;
		// The view always registers itself as the listener, so every click passes through onClick
		// here before reaching clickListener.
		super.setOnClickListener(this);
	}

	/*
	 * Swallows a single click while suppressClick is set; otherwise the
	 * click is forwarded to the listener registered via setOnClickListener.
	 */
	@Override
	public void onClick(View v) {
		if (suppressClick) {
			suppressClick = false;
		} else if (clickListener != null) clickListener.onClick(v);
	}
}
