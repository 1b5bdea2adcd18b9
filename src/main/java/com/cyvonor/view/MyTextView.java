/*
 * TextView whose text size can be set as a fraction of the screen width through setTextScale. The
 * size is given in raw pixels, so it does not depend on density.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 字号随屏幕宽度缩放的TextView
 */
public class MyTextView extends TextView {

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 字号按屏幕宽度的比例设置：字号(像素) = 屏幕宽度 / scale，例如1080宽、scale为20时为54像素
	 */
	public void setTextScale(int scale) {
		// A zero or negative scale is ignored, which also keeps the division below from dividing
		// by zero.
		if (scale <= 0) {
			return;
		}
		int width = getResources().getDisplayMetrics().widthPixels;
		setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) width / scale);
	}
}
