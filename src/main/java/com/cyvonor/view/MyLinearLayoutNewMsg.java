/*
 * A LinearLayout sized entirely from the screen width, ignoring both parent specs. Width is 27/64
 * and height is 7/64 of the screen.
 */
package com.cyvonor.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

public class MyLinearLayoutNewMsg extends LinearLayout {

	public MyLinearLayoutNewMsg(Context context) {
		super(context);
	}

	public MyLinearLayoutNewMsg(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightMeasure;
		int widthMeasure;
		
		//获取屏幕宽度
		Resources resources = getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		int width = dm.widthPixels;
		float i=(float)27/(float)64;
		// For example, 1080 px gives 1080 * 27 / 64 = 455.625, which truncates to 455.
		widthMeasure = (int)(width * i);
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthMeasure, MeasureSpec.EXACTLY);
		float j=(float)7/(float)64;
		// For example, 1080 px gives 1080 * 7 / 64 = 118.125, which truncates to 118.
		heightMeasure = (int) (width *j);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightMeasure, MeasureSpec.EXACTLY);
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
