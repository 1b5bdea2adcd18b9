/*
 * Subclass of MyRoundImageView2 with no added behaviour, so it clips its image to the same centred
 * circle.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 圆形图片(同MyRoundImageView2)
 */
public class MyRoundImageView extends MyRoundImageView2 {

	public MyRoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
