/*
 * A LinearLayout whose height is fixed from the screen width, independent of its parent. Its width
 * spec is left as given.
 */
package com.cyvonor.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

public class MyLinearLayout4 extends LinearLayout {

	public MyLinearLayout4(Context context) {
		super(context);
	}

	public MyLinearLayout4(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightMeasure;
		
		//获取屏幕宽度
		Resources resources = getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		int width = dm.widthPixels;
		
		// Evaluated left to right in integers: 1080 / 3 = 360, then * 4 = 1440, then / 3 = 480.
		// That is about 4/9 of the width.
		heightMeasure = width / 3*4/3;
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightMeasure, MeasureSpec.EXACTLY);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
