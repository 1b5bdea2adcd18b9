/*
 * ScrollView that stops intercepting a gesture once the horizontal distance it has moved so far
 * exceeds its vertical distance, which leaves the gesture to children that scroll sideways.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 只在纵向滑动时拦截触摸事件的ScrollView(内部可放横向滑动的控件)
 */
public class ScrollViewExtend extends ScrollView {

	public ScrollViewExtend(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Per-gesture totals of absolute movement and the last seen position, reset on every
	 * ACTION_DOWN.
	 */
	private float xDistance, yDistance, xLast, yLast;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				xDistance = yDistance = 0f;
				xLast = ev.getX();
				yLast = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				final float curX = ev.getX();
				final float curY = ev.getY();
				xDistance += Math.abs(curX - xLast);
				yDistance += Math.abs(curY - yLast);
				xLast = curX;
				yLast = curY;
				// Totals decide, not the latest step, e.g. moves of (5,1) then (1,3) sum to x 6
				// against y 4, so the child keeps the gesture.
				if (xDistance > yDistance) {
					return false;
				}
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
