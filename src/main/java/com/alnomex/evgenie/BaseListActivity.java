/*
 * Base for list screens that take their layout from the subclass and slide in from the right when
 * created. Every close through finish() slides out to the left, and a failure in that animation is
 * only logged.
 */
package com.alnomex.evgenie;

import android.app.ListActivity;
import android.os.Bundle;

import com.alnomex.evgenie.animation.ActivityTransitions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseListActivity extends ListActivity {
	
	private static final Logger logger = LoggerFactory.getLogger(BaseListActivity.class);
	
	private ActivityTransitions transitionHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutResId());

		transitionHelper = new ActivityTransitions();
		ActivityTransitions.slideInFromRight(this);
	}
	
	/**
	 * Passed to setContentView in onCreate; as a ListActivity layout it must contain the list view
	 * ListActivity looks for.
	 */
	protected abstract int getLayoutResId();

	private  void animateTransition()
	{
		try {
			ActivityTransitions  .slideInFromLeft(this);
		}
		catch (Exception ex)
		{
			logger.error("BaseListActivity.animateTransition(): " + ex.getMessage(), ex);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
	public void onBackPressed() {
				
		// This finish() is the override below, which already starts the slide-out.
		finish();
		animateTransition();
	}

	@Override
	public void finish() {
		super.finish();
		animateTransition();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
}
