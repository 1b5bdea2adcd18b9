/*
 * Shows one image in a DragImageView that is given the screen size. When the intent marks the
 * image as local, the file is decoded at once and setup ends there. Otherwise an optional local
 * thumbnail is shown first, and the full image is downloaded on a LoadImageThread. That thread
 * sends message 1 with the bitmap, or 2 on failure, to MyHandler. MyHandler holds the activity
 * weakly and passes the result to afterLoadImage on the main thread, which replaces the thumbnail
 * or shows a failure toast.
 */
package com.cyvonor.thirdparty.zoomimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.view.DragImageView;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片预览：可缩放拖动，单击关闭。
 * 参数：localImg为Y时显示本地文件fileName；否则显示网络图片url(相对路径按图片服务器补全)，
 * smallPath为本地缩略图时先显示缩略图；isDemo为Y时标明是示例图片
 */
public class PicturePreviewActivity extends Activity {

	private DragImageView imageView;
	private int screenWidth;
	private int screenHeight;
	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The screen's pixel size bounds how local images are decoded. Doubled, it bounds how
		// downloaded images are scaled. It is also passed to the view.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		setContentView(R.layout.activity_picture_preview);
		handler = new MyHandler(this);
		imageView = findViewById(R.id.iv_pic);
		imageView.setActivity(this);
		imageView.setScreen_W(screenWidth);
		imageView.setScreen_H(screenHeight);
		// Only the exact string "Y" counts, so a missing extra leaves the demo label hidden.
		if ("Y".equals(getIntent().getStringExtra("isDemo"))) {
			findViewById(R.id.tv_demo).setVisibility(View.VISIBLE);
		}

		if ("Y".equals(getIntent().getStringExtra("localImg"))) {
			Bitmap bitmap = BitmapUtil.decodeWantedBitmap(getIntent().getStringExtra("fileName"), screenWidth, screenHeight);
			if (bitmap == null) {
				Toast.makeText(this, "图片不存在", Toast.LENGTH_SHORT).show();
			} else {
				imageView.setImageBitmap(bitmap);
			}
			// Local mode returns here, so the smallPath and url extras are ignored even when they
			// are present.
			return;
		}
		String smallPath = getIntent().getStringExtra("smallPath");
		// The thumbnail only stands in until the download finishes. With no url extra it stays as
		// the final image. A missing or undecodable thumbnail leaves the view empty until then.
		if (UtilString.isNotBlank(smallPath) && new File(smallPath).exists()) {
			Bitmap thumb = BitmapUtil.decodeWantedBitmap(smallPath, screenWidth, screenHeight);
			if (thumb != null) {
				imageView.setImageBitmap(thumb);
			}
		}
		String url = getIntent().getStringExtra("url");
		if (UtilString.isNotBlank(url)) {
			// The download runs off the main thread, because a blocking HttpURLConnection is not
			// allowed on it.
			new LoadImageThread(MyApplication.getInstance().parseAnanUrl(url)).start();
		}
	}

	private void afterLoadImage(Bitmap bitmap) {
		// The download may finish after the user has left the screen, so a finishing activity is
		// not touched.
		if (isFinishing()) {
			return;
		}
		if (bitmap == null) {
			Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	private class LoadImageThread extends Thread {
		private String url;

		public LoadImageThread(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				// Every failure ends in message 2: connect or read timeouts (10 s and 20 s), a
				// body that is not an image, or OutOfMemoryError.
				InputStream in = conn.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				// Twice the screen size is passed as the bound, for example 2160×3840 on a
				// 1080×1920 screen.
				bitmap = BitmapUtil.getBitmap(bitmap, screenWidth * 2, screenHeight * 2);
				if (bitmap != null) {
					handler.sendMessage(handler.obtainMessage(1, bitmap));
					// Returning here skips the failure message below, while finally still
					// disconnects.
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			// Reached after any exception or a null bitmap, so each download sends exactly one
			// message.
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * The handler is static and holds a WeakReference, so a queued message cannot keep a destroyed
	 * activity alive.
	 */
	static class MyHandler extends Handler {
		WeakReference<PicturePreviewActivity> mActivity;

		MyHandler(PicturePreviewActivity activity) {
			mActivity = new WeakReference<PicturePreviewActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PicturePreviewActivity theActivity = mActivity.get();
			// If the activity has already been collected, the result is dropped.
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				theActivity.afterLoadImage((Bitmap) msg.obj);
				break;
			case 2:
				theActivity.afterLoadImage(null);
				break;
			}
		}
	}
}
