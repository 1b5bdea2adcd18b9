/*
 * ImageView subclass with no added behaviour; it only forwards the layout-inflation constructor.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 标题栏上的图标按钮(返回、更多等)
 */
public class TitleImageView extends ImageView {

	public TitleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
