/*
 * A TextView whose height is forced to exactly 1/30 of the screen width, while the parent's width
 * spec passes through unchanged. This gives a spacer that scales with the display.
 */
package com.cyvonor.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

public class MyGapView30 extends TextView {

	public MyGapView30(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyGapView30(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGapView30(Context context) {
		super(context);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightMeasure;
		//获取屏幕宽度
		Resources resources = getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		int width = dm.widthPixels;
		// Integer division truncates, so a 1080 px screen gives 36 px and a 720 px screen gives 24
		// px.
		heightMeasure = width / 30;
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightMeasure, MeasureSpec.EXACTLY);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
