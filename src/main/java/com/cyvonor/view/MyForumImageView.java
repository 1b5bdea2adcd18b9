/*
 * Fixes an ImageView's size from the screen width alone and ignores the parent's specs. Height is
 * 3/16 and width is 11/48 of the screen, and the top and right padding also come from that width.
 */
package com.cyvonor.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class MyForumImageView extends ImageView {

	public MyForumImageView(Context context) {
		super(context);
	}

	public MyForumImageView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

	public MyForumImageView(Context context, AttributeSet attrs, int defStyle) {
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
				
					float i=1/(float)16;
					// For example, 1080 px gives 1080 * 3 / 16 = 202.5, which truncates to 202.
					heightmeasure=(int) (width * 3 * i);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightmeasure, MeasureSpec.EXACTLY);
					// Integer arithmetic multiplies first, so 1080 * 11 / 48 = 11880 / 48 = 247
					// after truncation.
					widthmeasure=width * 11 / 48;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthmeasure, MeasureSpec.EXACTLY);
					
					//设置图片和边缘之间的间距
					setPadding(0, width/48, width/16, 0);
					
					
				// The padding set above is width/48 on top and width/16 on the right, for example
				// 22 and 67 px on a 1080 px screen. Left and bottom stay 0.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
