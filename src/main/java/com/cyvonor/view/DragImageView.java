/*
 * Shows one bitmap through an image matrix. fitCenter sets a base scale that fits the bitmap
 * inside the screen size, or the view size when none is given, and centres it. Pinch and drag
 * gestures then add further scale and translation onto the same matrix, and fixBounds recentres or
 * clamps the image after each one. Setting a bitmap or either screen dimension resets to the
 * fitted state. A single tap calls performClick and finishes the registered activity when no click
 * listener handled it.
 */
package com.cyvonor.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 查看大图：图片先按屏幕大小居中适配，可双指缩放(1到4倍)、单指拖动，单击回调点击监听(没有监听时关闭页面)
 */
public class DragImageView extends ImageView {

	/**
	 * Upper zoom limit as a multiple of baseScale, not of the bitmap's own size.
	 */
	private static final float MAX_SCALE = 4f;

	private Activity mActivity;
	private int screen_W;
	private int screen_H;
	private Bitmap bitmap;
	/**
	 * The scale at which the whole bitmap fits; it is also the lower zoom limit.
	 */
	private float baseScale = 1f;
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float current = currentScale();
				float factor = detector.getScaleFactor();
				// Clamps the resulting scale to the range baseScale..4 times baseScale and
				// recomputes the factor actually applied. For example, at 3.5 times base with a
				// pinch factor of 1.5, the target becomes 4 times base and the applied factor
				// about 1.14.
				float target = Math.max(baseScale, Math.min(baseScale * MAX_SCALE, current * factor));
				factor = target / current;
				// Scaling about the pinch focus keeps the point under the fingers fixed before
				// fixBounds adjusts the position.
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixBounds();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX and distanceY are the old position minus the new one, hence the
				// negation so the image follows the finger.
				matrix.postTranslate(-distanceX, -distanceY);
				fixBounds();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// 没有设置点击监听时，单击关闭查看页面
				if (!performClick() && mActivity != null) {
					mActivity.finish();
				}
				return true;
			}
		});
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
		fitCenter();
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
		fitCenter();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		bitmap = bm;
		fitCenter();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Refits on a size change only when no explicit screen size was set, because an explicit
		// size already governs the fit.
		if (screen_W <= 0 || screen_H <= 0) {
			fitCenter();
		}
	}

	private int viewWidth() {
		return screen_W > 0 ? screen_W : getWidth();
	}

	private int viewHeight() {
		return screen_H > 0 ? screen_H : getHeight();
	}

	private void fitCenter() {
		if (bitmap == null || viewWidth() == 0 || viewHeight() == 0) {
			return;
		}
		// The smaller ratio fits both sides. For example, a 1000x500 bitmap in a 1080x1920 view
		// gives min(1.08, 3.84) = 1.08 and a vertical margin of (1920 - 540) / 2 = 690.
		baseScale = Math.min((float) viewWidth() / bitmap.getWidth(), (float) viewHeight() / bitmap.getHeight());
		matrix.reset();
		matrix.postScale(baseScale, baseScale);
		matrix.postTranslate((viewWidth() - bitmap.getWidth() * baseScale) / 2f, (viewHeight() - bitmap.getHeight() * baseScale) / 2f);
		setImageMatrix(matrix);
	}

	private float currentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		// Reads only the X scale. In this class the matrix is only ever scaled uniformly and
		// translated, so X scale equals Y scale.
		return values[Matrix.MSCALE_X];
	}

	/**
	 * 图片比屏幕小时居中，比屏幕大时不留空白
	 */
	private void fixBounds() {
		if (bitmap == null) {
			return;
		}
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(rect);
		float dx = 0, dy = 0;
		// A side no larger than the view is centred. A larger side is shifted only when a gap
		// appears, so its edge meets the view edge; for example, left at 30 moves by -30.
		if (rect.width() <= viewWidth()) {
			dx = (viewWidth() - rect.width()) / 2f - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < viewWidth()) {
			dx = viewWidth() - rect.right;
		}
		if (rect.height() <= viewHeight()) {
			dy = (viewHeight() - rect.height()) / 2f - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < viewHeight()) {
			dy = viewHeight() - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// Scrolls and taps are skipped during a pinch, so two-finger moves do not also pan. Always
		// returning true keeps the rest of the gesture coming.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}
}
