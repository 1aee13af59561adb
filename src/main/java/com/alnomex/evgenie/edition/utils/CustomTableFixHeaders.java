/*
 * Extends the fixed-header table so that each scroll updates the pager's swipe flag from the
 * table's horizontal position. While the pager is null, the flag is left untouched.
 */
package com.alnomex.evgenie.edition.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.alnomex.evgenie.utils.NonSwipeableViewPager;

/**
 * Table that lets the surrounding pager swipe only when getActualScrollX() returns 0, so horizontal table
 * scrolling and page swipes do not compete.
 */
public class CustomTableFixHeaders extends TableFixHeaders {
	
	NonSwipeableViewPager pager;

	public CustomTableFixHeaders(Context context) {
		super(context);
	}
	
    public CustomTableFixHeaders(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    
    /**
     * Runs after super so that the new offset is read: an offset of 0 enables swiping, and 120
     * disables it.
     */
    @Override
    public void scrollBy(int x, int y) {
    	super.scrollBy(x, y);
    	if(getActualScrollX() == 0 && pager != null){
    		pager.setSwipeEnabled(true);
    	}
    	else if(pager != null){
    		pager.setSwipeEnabled(false);
    	}
    }
    
    @Override
    public void scrollTo(int x, int y) {
    	super.scrollTo(x, y);
    	if(getActualScrollX() == 0 && pager != null){
    		pager.setSwipeEnabled(true);
    	}
    	else if(pager != null){
    		pager.setSwipeEnabled(false);
    	}
    }
    
    /**
     * Without this call, scrolling never changes the pager's swipe flag.
     */
    public final void setPager(NonSwipeableViewPager pager) {
    	this.pager = pager;;
	}
}
