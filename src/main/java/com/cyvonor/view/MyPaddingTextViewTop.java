/*
 * TextView whose top padding is forced, on every measure pass, to a fixed fraction of the screen
 * width, while the other paddings keep their values.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 上内边距随屏幕宽度变化的TextView
 */
public class MyPaddingTextViewTop extends TextView {

	public MyPaddingTextViewTop(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 上内边距为屏幕宽度的1/30，其他内边距保持不变
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The padding is set before super.onMeasure so that the measured height includes it, e.g.
		// a 720-pixel-wide screen gives 720 / 30 = 24 pixels.
		int gap = getResources().getDisplayMetrics().widthPixels / 30;
		if (getPaddingTop() != gap) {
			setPadding(getPaddingLeft(), gap, getPaddingRight(), getPaddingBottom());
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
