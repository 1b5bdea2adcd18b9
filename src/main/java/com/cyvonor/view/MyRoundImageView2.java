/*
 * ImageView that draws its image clipped to the largest circle centred in the view. The clip is
 * pushed around the superclass draw and popped again afterwards.
 */
package com.cyvonor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片(头像)：按控件内切圆裁剪显示
 */
public class MyRoundImageView2 extends ImageView {

	/**
	 * Reused on every draw so no Path is allocated per frame; it is reset before each use.
	 */
	private final Path clipPath = new Path();

	public MyRoundImageView2(Context context) {
		super(context);
	}

	public MyRoundImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// A view with zero width or height draws nothing at all, not even the unclipped image.
		if (w == 0 || h == 0) {
			return;
		}
		clipPath.reset();
		// The radius comes from the shorter side, e.g. a 200×120 view gives a circle centred at
		// (100, 60) with radius 60.
		clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		// The save/restore pair keeps the circular clip from affecting anything drawn after this
		// view's content.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
