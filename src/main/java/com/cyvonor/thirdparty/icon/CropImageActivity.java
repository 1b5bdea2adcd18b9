/*
 * Lets the user drag and pinch-zoom a picture under a fixed square frame and saves the framed part
 * as a square PNG. onCreate decodes the image named by the "path" extra and builds the layout in
 * code. CropView keeps one Matrix from bitmap to screen that gestures change and fixBounds
 * corrects so the picture always covers the frame. Confirming renders that matrix into a 400-pixel
 * square, writes it to a cache directory and returns its absolute path under the same "path" key.
 */
package com.cyvonor.thirdparty.icon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 头像裁剪：显示传入的图片(path)和中间的正方形裁剪框，图片可拖动、双指缩放；
 * 确定后把框内部分保存为图片，返回其路径(path)
 */
public class CropImageActivity extends Activity {

	/**
	 * Side in pixels of the saved square, whatever the frame's on-screen size.
	 */
	private static final int OUTPUT_SIZE = 400;

	private CropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int max = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		Bitmap bitmap = BitmapUtil.decodeWantedBitmap(getIntent().getStringExtra("path"), max, max);
		// A null bitmap ends the activity before any layout is set and without setResult, so the
		// caller gets RESULT_CANCELED.
		if (bitmap == null) {
			Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);
		cropView = new CropView(this, bitmap);
		root.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout bar = new LinearLayout(this);
		bar.addView(newButton("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(newButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndReturn();
			}
		}), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(bar);
		setContentView(root);
	}

	private TextView newButton(String text, View.OnClickListener listener) {
		// 15 dp converted to pixels; at density 2.0 that is 30 px of padding on each side.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
		TextView tv = new TextView(this);
		tv.setText(text);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(pad, pad, pad, pad);
		tv.setOnClickListener(listener);
		return tv;
	}

	private void saveAndReturn() {
		Bitmap cropped = cropView.getCroppedBitmap(OUTPUT_SIZE);
		// getExternalCacheDir() returns null when shared storage is unavailable, so the internal
		// cache is the fallback.
		File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
		File file = new File(dir, "crop_" + System.currentTimeMillis() + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality argument 100 has no effect.
			cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
			// On failure the activity stays open with no result, so the user can retry or cancel;
			// the finally block still closes the stream.
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		Intent data = new Intent();
		data.putExtra("path", file.getAbsolutePath());
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * 图片在下、正方形裁剪框在上；图片至少铺满裁剪框
	 */
	private static class CropView extends View {

		private final Bitmap bitmap;
		/**
		 * Maps bitmap pixels to view coordinates; drawing, gestures and cropping all use this one
		 * matrix.
		 */
		private final Matrix matrix = new Matrix();
		private final RectF frame = new RectF();
		private final Paint maskPaint = new Paint();
		private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path maskPath = new Path();
		private final ScaleGestureDetector scaleDetector;
		/**
		 * Last pointer position, so each move pans by the change since the previous event.
		 */
		private float lastX, lastY;
		/**
		 * Limits the initial fit to the first size change, keeping the user's zoom and position
		 * afterwards.
		 */
		private boolean initialized;

		CropView(Context context, Bitmap bitmap) {
			super(context);
			this.bitmap = bitmap;
			maskPaint.setColor(Color.parseColor("#99000000"));
			framePaint.setColor(Color.WHITE);
			framePaint.setStyle(Paint.Style.STROKE);
			framePaint.setStrokeWidth(3);
			scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					// Scaling about the focus point keeps the spot under the fingers in place;
					// returning true makes the next factor relative to this event.
					matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
					fixBounds();
					return true;
				}
			});
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Frame is 80% of the shorter side, centred: w=1080, h=1600 gives side 864 and frame
			// (108, 368, 972, 1232).
			float side = Math.min(w, h) * 0.8f;
			frame.set((w - side) / 2f, (h - side) / 2f, (w + side) / 2f, (h + side) / 2f);
			if (!initialized) {
				// The larger ratio makes the picture cover the frame: a 2000×1000 bitmap gets
				// max(0.432, 0.864) = 0.864, becoming 1728×864, translated by (-324, 368).
				float scale = Math.max(side / bitmap.getWidth(), side / bitmap.getHeight());
				matrix.setScale(scale, scale);
				matrix.postTranslate((w - bitmap.getWidth() * scale) / 2f, (h - bitmap.getHeight() * scale) / 2f);
				initialized = true;
			}
		}

		private void fixBounds() {
			RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			matrix.mapRect(rect);
			// If the mapped picture is narrower or shorter than the frame, it is scaled up about
			// the frame's centre by the larger shortfall ratio and mapped again.
			if (rect.width() < frame.width() || rect.height() < frame.height()) {
				float scale = Math.max(frame.width() / rect.width(), frame.height() / rect.height());
				matrix.postScale(scale, scale, frame.centerX(), frame.centerY());
				rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
				matrix.mapRect(rect);
			}
			// Closes any gap inside the frame: a picture left edge at 150 with frame left 108
			// gives dx = -42. Once the picture is at least frame size, at most one side per axis
			// can show a gap.
			float dx = 0, dy = 0;
			if (rect.left > frame.left) {
				dx = frame.left - rect.left;
			} else if (rect.right < frame.right) {
				dx = frame.right - rect.right;
			}
			if (rect.top > frame.top) {
				dy = frame.top - rect.top;
			} else if (rect.bottom < frame.bottom) {
				dy = frame.bottom - rect.bottom;
			}
			matrix.postTranslate(dx, dy);
			// Both pinch and drag end here, so this is where redraw is requested.
			invalidate();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Every event reaches the scale detector first so it tracks both fingers even while a
			// drag is handled below.
			scaleDetector.onTouchEvent(event);
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					lastX = event.getX();
					lastY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
						matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
						fixBounds();
					}
					// Updated on every move, panned or not, so the next drag delta excludes
					// movement made during a pinch.
					lastX = event.getX();
					lastY = event.getY();
					break;
			}
			// Returning true, including for ACTION_DOWN, keeps the gesture's later events coming
			// to this view.
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(bitmap, matrix, null);
			maskPath.reset();
			// With even-odd filling, the frame area, inside both rectangles, stays unfilled, so
			// the mask darkens only around the frame.
			maskPath.setFillType(Path.FillType.EVEN_ODD);
			maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
			maskPath.addRect(frame, Path.Direction.CW);
			canvas.drawPath(maskPath, maskPaint);
			canvas.drawRect(frame, framePaint);
		}

		/**
		 * 裁剪框内的图片，缩放为size×size
		 */
		Bitmap getCroppedBitmap(int size) {
			Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			// Works on a copy so the on-screen matrix stays unchanged.
			Matrix m = new Matrix(matrix);
			m.postTranslate(-frame.left, -frame.top);
			// Shifting by the frame's corner and scaling by size over frame width maps the frame
			// onto the output; an 864 px frame and size 400 give about 0.463.
			float scale = size / frame.width();
			m.postScale(scale, scale);
			canvas.drawBitmap(bitmap, m, new Paint(Paint.FILTER_BITMAP_FLAG));
			return result;
		}
	}
}
