/*
 * ViewPager whose two touch entry points catch an IllegalArgumentException thrown by the
 * superclass. An event that throws is then treated as neither intercepted nor consumed.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 图片预览用的ViewPager：忽略图片缩放的多点触控引起的IllegalArgumentException
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			// If this throws, returning false leaves the event to the child views instead of
			// letting the exception escape.
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			// An event that throws is reported as not consumed, and handling carries on with the
			// next event.
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
