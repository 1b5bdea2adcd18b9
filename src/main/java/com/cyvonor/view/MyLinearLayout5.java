/*
 * A LinearLayout with an exact height of screen width / 5.8. Its width spec passes through
 * unchanged.
 */
package com.cyvonor.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

public class MyLinearLayout5 extends LinearLayout{

	public MyLinearLayout5(Context context) {
		super(context);
	}

	public MyLinearLayout5(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightMeasure;
		
		//获取屏幕宽度
		Resources resources = getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		int width = dm.widthPixels;
		
		double i=5.8;
		// Double division, then truncation: 1080 / 5.8 ≈ 186.2 gives 186 px, and 720 px gives 124.
		heightMeasure = (int) (width /i);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightMeasure, MeasureSpec.EXACTLY);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
