/*
 * TextView whose bottom padding is forced, on every measure pass, to a fixed fraction of the
 * screen width, while the other three paddings keep their values.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 下内边距随屏幕宽度变化的TextView
 */
public class MyPaddingTextViewBottom extends TextView {

	public MyPaddingTextViewBottom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 下内边距为屏幕宽度的1/30，其他内边距保持不变
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The padding is set before super.onMeasure so that the new value counts in the measured
		// height, e.g. a 1080-pixel-wide screen gives 1080 / 30 = 36 pixels.
		int gap = getResources().getDisplayMetrics().widthPixels / 30;
		if (getPaddingBottom() != gap) {
			setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), gap);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
