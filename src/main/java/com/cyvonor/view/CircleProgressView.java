/*
 * Draws a grey full ring with a blue arc on top, whose sweep is progress out of MAX, starting at
 * twelve o'clock and running clockwise. setProgress clamps the value and invalidates. onDraw
 * recomputes the stroke width and bounds from the current size every time.
 */
package com.cyvonor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度(录音时长)：灰色底环上按进度画蓝色圆弧，默认满值60(秒)
 */
public class CircleProgressView extends View {

	private static final int MAX = 60;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int progress;

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
		// Clamped to 0..MAX, so 75 becomes 60 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(MAX, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = 4 * getResources().getDisplayMetrics().density;
		float size = Math.min(getWidth(), getHeight());
		// Inset by half the stroke so the 4dp line stays inside a square of the smaller side,
		// anchored top-left in non-square views.
		oval.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.parseColor("#E5E5E5"));
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.parseColor("#3789E8"));
		// -90 degrees is twelve o'clock, so progress 15 sweeps 90 degrees.
		canvas.drawArc(oval, -90, 360f * progress / MAX, false, paint);
	}
}
