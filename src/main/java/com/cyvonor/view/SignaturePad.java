/*
 * Touch points pass through a sliding window; each new point after the third turns the middle two
 * into a cubic Bezier segment. That segment is sampled into round dots on an offscreen bitmap,
 * which onDraw copies to the screen. The stroke width eases from the previous segment's end width
 * toward a width that shrinks as the smoothed pen speed rises. DOWN and UP each add their point
 * twice, so the stroke's first and last segments reach the touch positions. onSigned fires on
 * every UP and onClear on every clear().
 */
package com.cyvonor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手写签名板：笔迹用三次贝塞尔曲线平滑，笔速越快线越细；签名画在透明位图上
 */
public class SignaturePad extends View {

	public interface OnSignedListener {
		void onSigned();

		void onClear();
	}

	/**
	 * Holds at most three points between calls, because addPoint drops the oldest point once a
	 * segment has been drawn.
	 */
	private final List<TimedPoint> points = new ArrayList<TimedPoint>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Width range in pixels: 2 dp to 5 dp.
	 */
	private final float minWidth;
	private final float maxWidth;
	/**
	 * Width and smoothed speed at the end of the last segment, carried into the next segment so
	 * that widths join up.
	 */
	private float lastWidth;
	private float lastVelocity;
	/**
	 * Created on first drawing at the view's current size, and dropped by clear.
	 */
	private Bitmap signatureBitmap;
	private Canvas signatureCanvas;
	private OnSignedListener onSignedListener;

	public SignaturePad(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		minWidth = 2 * density;
		maxWidth = 5 * density;
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnSignedListener(OnSignedListener listener) {
		onSignedListener = listener;
	}

	public void clear() {
		points.clear();
		lastVelocity = 0;
		// Each stroke starts at the middle width.
		lastWidth = (minWidth + maxWidth) / 2;
		signatureBitmap = null;
		signatureCanvas = null;
		invalidate();
		if (onSignedListener != null) {
			onSignedListener.onClear();
		}
	}

	/**
	 * 白底的签名图片
	 */
	public Bitmap getSignatureBitmap() {
		// At least 1×1, because createBitmap rejects a zero size before layout. Any strokes are
		// composited over white.
		Bitmap result = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.WHITE);
		if (signatureBitmap != null) {
			canvas.drawBitmap(signatureBitmap, 0, 0, null);
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled pad ignores touches and does not consume them.
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Stops parents such as scroll views from taking over the gesture in the middle of
				// a stroke.
				getParent().requestDisallowInterceptTouchEvent(true);
				points.clear();
				lastVelocity = 0;
				lastWidth = (minWidth + maxWidth) / 2;
				TimedPoint start = new TimedPoint(x, y);
				addPoint(start);
				// Added twice so that p0 equals p1 at the start, letting the first segment begin
				// exactly at the touch point.
				addPoint(start);
				break;
			case MotionEvent.ACTION_MOVE:
				addPoint(new TimedPoint(x, y));
				break;
			case MotionEvent.ACTION_UP:
				TimedPoint end = new TimedPoint(x, y);
				addPoint(end);
				// Duplicated for the same reason, so the last segment ends exactly where the
				// finger lifted.
				addPoint(end);
				if (points.size() < 4) {
					ensureBitmap();
					paint.setStrokeWidth(lastWidth);
					signatureCanvas.drawPoint(x, y, paint);
				}
				if (onSignedListener != null) {
					onSignedListener.onSigned();
				}
				break;
			default:
				// Other actions are not consumed and trigger no redraw.
				return false;
		}
		invalidate();
		return true;
	}

	private void addPoint(TimedPoint point) {
		points.add(point);
		if (points.size() < 4) {
			return;
		}
		TimedPoint p0 = points.get(0);
		TimedPoint p1 = points.get(1);
		TimedPoint p2 = points.get(2);
		TimedPoint p3 = points.get(3);
		// 控制点取相邻点连线的三分点，使曲线经过p1、p2
		TimedPoint c1 = new TimedPoint(p1.x + (p2.x - p0.x) / 6f, p1.y + (p2.y - p0.y) / 6f);
		TimedPoint c2 = new TimedPoint(p2.x - (p3.x - p1.x) / 6f, p2.y - (p3.y - p1.y) / 6f);
		Bezier curve = new Bezier(p1, c1, c2, p2);
		// Speed in pixels per millisecond is smoothed: 70% of the p1-to-p2 speed plus 30% of the
		// previous value.
		float velocity = 0.7f * p2.velocityFrom(p1) + 0.3f * lastVelocity;
		// Width falls as speed rises and is floored at minWidth. At density 3 (range 6 to 15),
		// speed 0 gives 15, speed 0.5 gives 10, and speed 2 gives 5, which is raised to 6.
		float newWidth = Math.max(minWidth, maxWidth / (velocity + 1));
		drawCurve(curve, lastWidth, newWidth);
		lastVelocity = velocity;
		lastWidth = newWidth;
		// Dropping the oldest point slides the window, so the next segment reuses three of these
		// points.
		points.remove(0);
	}

	private void drawCurve(Bezier curve, float startWidth, float endWidth) {
		ensureBitmap();
		// The sample count is curve.length() rounded up, at least 1, and samples run from t = 0 to
		// t = 1 inclusive.
		int steps = Math.max(1, (int) Math.ceil(curve.length()));
		for (int i = 0; i <= steps; i++) {
			float t = (float) i / steps;
			float x = (float) curve.point(t, curve.startPoint.x, curve.control1.x, curve.control2.x, curve.endPoint.x);
			float y = (float) curve.point(t, curve.startPoint.y, curve.control1.y, curve.control2.y, curve.endPoint.y);
			// The width is interpolated linearly along the segment, e.g. t = 0.5 between 9 and 6
			// gives 7.5.
			paint.setStrokeWidth(startWidth + t * (endWidth - startWidth));
			signatureCanvas.drawPoint(x, y, paint);
		}
	}

	private void ensureBitmap() {
		if (signatureBitmap == null) {
			// Sized from the view's current size, at least 1×1.
			signatureBitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
			signatureCanvas = new Canvas(signatureBitmap);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (signatureBitmap != null) {
			canvas.drawBitmap(signatureBitmap, 0, 0, null);
		}
	}
}
