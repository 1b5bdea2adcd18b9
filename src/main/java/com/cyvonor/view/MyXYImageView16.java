/*
 * ImageView whose height is always set exactly to 9/16 of the width offered by its parent.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 16:9图片：高度为宽度的9/16
 */
public class MyXYImageView16 extends ImageView {

	public MyXYImageView16(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// This uses the size of the width spec, not the measured width. Multiplying before
		// dividing keeps precision, e.g. 1600 gives 1600 * 9 / 16 = 900.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width * 9 / 16, MeasureSpec.EXACTLY));
	}
}
