/*
 * A GridView whose onMeasure replaces the parent's height spec, so the grid measures to its full
 * content height instead of being limited by its container.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * @category 用于实现在srcollview中能够滚动，使图片间距自适应布局的gridView
 */
public class MyGridView extends GridView {

	public MyGridView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

	public MyGridView(Context context) {
		super(context);
	}

	public MyGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/*
	 * 高度改为AT_MOST加上一个很大的值，让GridView展开显示全部内容，
	 * 这样放在scrollview中时不会只显示一行。
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifting right by 2 keeps the size inside the bits MeasureSpec reserves for size,
		// because its top two bits hold the mode.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
