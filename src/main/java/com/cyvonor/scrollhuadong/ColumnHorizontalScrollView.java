/*
 * Horizontal scroll container that widens its row of columns to at least its own measured width,
 * once setParam has supplied that row and a positive screen width.
 */
package com.cyvonor.scrollhuadong;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * 顶部栏目的横向滚动条：栏目总宽度超过屏幕时才可滚动
 */
public class ColumnHorizontalScrollView extends HorizontalScrollView {

	private int screenWidth;
	private LinearLayout content;

	public ColumnHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 传入页面、屏幕宽度和放栏目的布局
	 */
	public void setParam(Activity activity, int screenWidth, LinearLayout content) {
		this.screenWidth = screenWidth;
		this.content = content;
		setHorizontalScrollBarEnabled(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (content != null && screenWidth > 0) {
			// Runs after super.onMeasure so getMeasuredWidth() is known; a row narrower than the
			// view is widened to fill it, and the new minimum applies on the next layout pass.
			content.setMinimumWidth(getMeasuredWidth());
		}
	}
}
