/*
 * Lays children out left to right and wraps to a new row when the next child would pass this
 * view's measured width. onMeasure measures every child, works out each child's bounds and stores
 * them in children. onLayout then places child i at the i-th stored box, so it relies on a
 * preceding measure pass with the same child count.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MyFlowLayout extends ViewGroup{
	
	/**
	 * One {left, top, right, bottom} box per child, in child order, relative to this layout.
	 */
	private List<int[]> children=new ArrayList<int[]>();

	public MyFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyFlowLayout(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		//测量所有的孩子
		this.measureChildren(widthMeasureSpec, heightMeasureSpec);
		// Cleared on each pass so that index i keeps matching getChildAt(i) in onLayout.
		children.clear();
		
		int x = 0;
		int lineTop = 0;
		int lineBottom = 0;
		//声明自己的宽度和高度
		int selfWith = 0;
		int selfHeight = 0;
		//获取孩子
		int childCounts = getChildCount();
		for(int i=0;i<childCounts;i++){
			View child=this.getChildAt(i);
				// Margins are read by casting to LinearLayout.LayoutParams. A child whose params
				// are of another type throws ClassCastException here.
				LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) child.getLayoutParams();
				int mHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
				// Compared against the width that super.onMeasure set. For example, with a 300 px
				// width, x = 250 and a 60 px child with no margins, 310 > 300 wraps the child.
				boolean isNewLine = (params.leftMargin + x + child.getMeasuredWidth() + params.rightMargin) > this.getMeasuredWidth() ? true : false;
				if (isNewLine) {
					//换行，新一行从上一行的底部开始
					x = 0;
					// The new row starts below the tallest child of the previous row.
					lineTop = lineBottom;
				}

				// The row bottom follows the tallest child on the row, and the view's height follows
				// the lowest row bottom.
				lineBottom = Math.max(lineTop + mHeight, lineBottom);
				selfHeight = lineBottom;
				children.add(new int[] { x + params.leftMargin, lineTop + params.topMargin,
						x + params.leftMargin + child.getMeasuredWidth(),
						lineTop + params.topMargin + child.getMeasuredHeight() });
				x += params.leftMargin + child.getMeasuredWidth() + params.rightMargin;
				if (x > selfWith) {
					selfWith = x;
				}
		}
		
				//获取自己宽度和高度的模式
				int modeWith=MeasureSpec.getMode(widthMeasureSpec);
				// In EXACTLY mode the spec size replaces the widest row. Otherwise the widest x
				// reached after any child is kept.
				if(modeWith==MeasureSpec.EXACTLY){//指定模式,那么自己宽度就是父亲给我的大小
					selfWith=MeasureSpec.getSize(widthMeasureSpec);
				}
				int modeHeight=MeasureSpec.getMode(heightMeasureSpec);
				if(modeHeight==MeasureSpec.EXACTLY){
					selfHeight=MeasureSpec.getSize(heightMeasureSpec);
				}
		//让当前的viewgroup对象父类设置宽度和高度
		this.setMeasuredDimension(selfWith,selfHeight);
	}
	
	/**
	 * 定义layout方法摆放孩子
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		//获取孩子
		int childCounts = getChildCount();
		for(int i=0;i<childCounts;i++){
			View child=this.getChildAt(i);
			int[]ints=children.get(i);
			
			//调用孩子的layout方法摆放每一个孩子
			child.layout(ints[0], ints[1], ints[2], ints[3]);
		}
	}
}
