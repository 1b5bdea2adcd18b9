/*
 * Shows a round, draggable bubble in an overlay window above other apps. The constructor builds
 * the circular background and the window layout parameters, and places the bubble at the right
 * edge a quarter of the way down the screen. show and dismiss add it to the window manager or
 * remove it, and record which one happened in showing. Touch handling moves the window by the
 * finger's offset from where the press began. A gesture counts as a click only when the finger
 * never moved more than 10 pixels.
 */
package com.cyvonor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 通话中的悬浮小窗(显示在其他应用之上，可拖动，点击返回通话页面)
 */
public class VoiceFloatingView extends TextView {

	private final WindowManager windowManager;
	private final WindowManager.LayoutParams params;
	private boolean showing;
	private float downRawX, downRawY;
	private int downX, downY;
	private boolean moved;

	public VoiceFloatingView(Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// 64 dp in pixels, used for both the window width and height, so the oval background draws
		// as a circle.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
		setText("通话中");
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		GradientDrawable bg = new GradientDrawable();
		bg.setShape(GradientDrawable.OVAL);
		bg.setColor(Color.parseColor("#4CD964"));
		setBackground(bg);
		// FLAG_NOT_FOCUSABLE keeps key input going to whatever is underneath, while touches on the
		// bubble still reach this view.
		params = new WindowManager.LayoutParams(size, size,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.START;
		// With TOP|START gravity, x and y are offsets from the top-left corner, so screen width
		// minus size puts the bubble flush against the right edge.
		params.x = getResources().getDisplayMetrics().widthPixels - size;
		params.y = getResources().getDisplayMetrics().heightPixels / 4;
	}

	public void show() {
		// Guard against adding the same view to the window manager twice.
		if (showing || windowManager == null) {
			return;
		}
		try {
			// If addView throws, showing stays false, so a later show call can try again.
			windowManager.addView(this, params);
			showing = true;
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public void dismiss() {
		if (!showing) {
			return;
		}
		windowManager.removeView(this);
		showing = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downRawX = event.getRawX();
				downRawY = event.getRawY();
				// The window's starting position is saved so that each MOVE sets an absolute
				// position from the total drag distance rather than adding up per-event deltas.
				downX = params.x;
				downY = params.y;
				moved = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getRawX() - downRawX;
				float dy = event.getRawY() - downRawY;
				// Example: a drag of dx 6 and dy 4 still counts as a tap, while 11 on either axis
				// marks it moved; once set, moved stays true until the next DOWN.
				if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
					moved = true;
				}
				params.x = downX + (int) dx;
				params.y = downY + (int) dy;
				// The layout params update even when the bubble is not showing, so the next show
				// uses the dragged position.
				if (showing) {
					windowManager.updateViewLayout(this, params);
				}
				return true;
			case MotionEvent.ACTION_UP:
				// DOWN consumed the event, so a release without a drag must fire the click
				// listener explicitly.
				if (!moved) {
					performClick();
				}
				return true;
		}
		return super.onTouchEvent(event);
	}
}
