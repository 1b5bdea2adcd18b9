/*
 * Sizes an ImageView from the screen width instead of the parent's specs. onMeasure replaces both
 * specs with exact values that give a square, sets an even inner padding, then hands off to
 * ImageView's own measurement.
 */
package com.cyvonor.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class MyDiscoverImageView extends ImageView {

	public MyDiscoverImageView(Context context) {
		super(context);
	}

	public MyDiscoverImageView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

	public MyDiscoverImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//获取屏幕宽度
		Resources resources = getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		int width = dm.widthPixels;
		
		//声明imageView的高度和宽度
		int heightmeasure;
		int widthmeasure;
	
		double i=4.8;
		// Both sides use the same width / 4.8, so the view is square. For example, a 1080 px
		// screen gives (int) 225.0 = 225 px.
		heightmeasure=(int) (width / i);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightmeasure, MeasureSpec.EXACTLY);
		widthmeasure=(int) (width / i);
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthmeasure, MeasureSpec.EXACTLY);
		
		//设置图片和边缘之间的间距
		width = width / 32;
		// Integer division, so a 1080 px screen gives 1080 / 32 = 33 px of padding on each side.
		setPadding(width, width, width, width);
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
