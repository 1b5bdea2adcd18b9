/*
 * MyTextView whose height is always forced to an exact size derived from the screen width,
 * whatever height the layout asks for.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 高度固定为屏幕宽度1/7.5的单行标题(字号随屏幕宽度缩放)
 */
public class MyTextViewHeight75 extends MyTextView {

	public MyTextViewHeight75(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getResources().getDisplayMetrics().widthPixels;
		// The incoming height spec is discarded. Multiplying before dividing keeps integer
		// precision, e.g. 1080 * 10 / 75 = 144 pixels.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(width * 10 / 75, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
