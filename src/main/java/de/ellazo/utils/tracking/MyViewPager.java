package de.ellazo.utils.tracking;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that does not page while it is disabled, so a page's own view (e.g. a map) gets the
 * drags instead. ViewPager itself ignores setEnabled.
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// disabled: leave the touches to the children
		if (!isEnabled())
			return false;

		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// disabled: no swiping
		if (!isEnabled())
			return false;

		return super.onTouchEvent(event);
	}

}
