/*
 * Two-state toggle drawn as a rounded pill with a white knob. A click flips opened before
 * super.performClick notifies the click listener, so the listener already sees the new state.
 * setOpened changes the state without calling the listener.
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
 * 开关控件：点击切换开/关状态(先切换再回调点击监听)，开为绿色底、滑块在右
 */
public class SwitchView extends View {

	private static final int COLOR_ON = Color.parseColor("#4CD964");
	private static final int COLOR_OFF = Color.parseColor("#E5E5E5");

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private boolean opened;

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public boolean isOpened() {
		return opened;
	}

	public void setOpened(boolean opened) {
		this.opened = opened;
		invalidate();
	}

	@Override
	public boolean performClick() {
		opened = !opened;
		invalidate();
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Default size is 51×31 dp, which the parent's specs may keep or override through
		// resolveSize.
		int w = resolveSize((int) (51 * density), widthMeasureSpec);
		int h = resolveSize((int) (31 * density), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		// A corner radius of half the height gives fully round ends.
		float radius = h / 2f;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(opened ? COLOR_ON : COLOR_OFF);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, radius, radius, paint);
		// The knob is inset by h/16, e.g. h = 93 gives radius 46.5 and knob radius about 40.7,
		// centred at x = 46.5 when off or w - 46.5 when on.
		float margin = h / 16f;
		float knobRadius = radius - margin;
		float cx = opened ? w - radius : radius;
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, radius, knobRadius, paint);
	}
}
