/*
 * A vertical ScrollView for the day calendar that defers to its controller. In work mode every
 * scrollTo is pinned to the top of the working hours, and the view does not consume touches
 * itself. While the controller's moveContainer is dragging, it neither intercepts nor consumes
 * touches, so the drag gets them. Without a controller it acts as a plain ScrollView.
 */
package com.alnomex.evgenie.calendar_v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.alnomex.evgenie.controller.WeekDaysManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DayCalendarVerticalScroll extends ScrollView {
	private static final Logger logger = LoggerFactory.getLogger(DayCalendarVerticalScroll.class);
	

	private NativeCalendarDayFragment controller;
	/**
	 * The working hours are cached on first use; later changes to them are not picked up.
	 */
	private int[] scrollUnits;
	
	public DayCalendarVerticalScroll(Context context) {
		super(context);
	}
	
	public DayCalendarVerticalScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DayCalendarVerticalScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public final void setController(NativeCalendarDayFragment controller) {
		this.controller = controller;
	}
	
	@Override
	public void scrollTo(int x, int y) {
		if (controller != null) {
			if (controller.isWorkMode()) {
				if (scrollUnits == null) {
					scrollUnits = WeekDaysManager.getWorkingHours();
				}
				// The requested y is replaced by the first working hour times the hour height.
				// Example: 60 px per hour and a first working hour of 8 give y = 480.
				y = controller.getHourHeight() * scrollUnits[0];
			}
		}
		super.scrollTo(x, y);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean capture;
		try { 
			// Touches scroll normally only with no controller, or outside work mode when nothing
			// is being dragged.
			if (controller == null || (!controller.isWorkMode() && !controller.moveContainer.dragging)) {
				capture = super.onTouchEvent(ev);
			}
			else {
				capture = false;
			}
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
			capture = super.onTouchEvent(ev);
		}
		return capture;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean capture;
		try {
			// With no controller this throws, and the catch below falls back to the default
			// interception.
			if (controller.moveContainer.dragging) {
				capture = false;
			}
			else {
				capture = super.onInterceptTouchEvent(ev);
			}
		}
		catch(Exception e) {
			logger.error(e.getMessage(), e);
			capture = super.onInterceptTouchEvent(ev);
		}
		return capture;
	}
}
