/*
 * Displays one image full screen in a DragImageView and closes when it is tapped. The path comes
 * from the imageFilePath extra, and if no file exists there it is first downloaded to that path
 * from a URL built from the fromAccountNo and fileName extras. The download callback posts message
 * 1 on success or 2 on failure, and the handler turns these into initView or a failure toast.
 * initView decodes the file against the display size and reports the usable screen area to the
 * view once the status bar height is known. onDestroy recycles the decoded bitmap.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import com.cyvonor.util.BitmapUtil;
import com.cyvonor.view.DragImageView;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * 显示图片.
 *
 */
public class ShowImageActivity extends BaseActivity  {

	private DragImageView dragImageView;

	/** 屏幕的宽度 */		
	private int window_width, window_height;
	/** 状态栏的高度 */		
	private int state_height;
	private ViewTreeObserver viewTreeObserver;
	private Bitmap bmp;
	private String filePath;
	private String fileName;
	private String fromAccountNo;

	/**
	 * Message 1 shows the downloaded image, and any other value, including the 2 sent on failure,
	 * shows the failure toast.
	 */
	private Handler handler =new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what ==1) {
				initView();
			}else{
				Toast.makeText(ShowImageActivity.this,"图片下载失败",Toast.LENGTH_SHORT).show();
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_image);
		dragImageView = findViewById(R.id.chat_div_pic);
		filePath = getIntent().getStringExtra("imageFilePath");
		// A missing extra makes new File throw, which the catch below swallows, so nothing loads
		// and the screen stays empty.
		String file = getIntent().getStringExtra("imageFilePath");
		fromAccountNo = getIntent().getStringExtra("fromAccountNo");
		fileName = getIntent().getStringExtra("fileName");
		try {
			File f = new File(file);
			if (!f.exists()) {//文件不存在,下载文件
				downloadFile();
			} else {
				initView();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("ShowImageActivity", "onCreate");
	}


	private void downloadFile() {
		try {
			FinalHttp fh = new FinalHttp();
			// The URL is plain concatenation, so a missing fromAccountNo or fileName ends up as
			// the text "null" in the path.
			String downLoadURL ="https://images.example/media/img/"+fromAccountNo+"/"+fileName;
			fh.download(downLoadURL, filePath,
							new AjaxCallBack<File>() {

								@Override
								public void onStart() {
									super.onStart();
								}

								@Override
								public void onLoading(long count, long current) {
									super.onLoading(count, current);
								}

								@Override
								public void onSuccess(File t) {
									super.onSuccess(t);
									Toast.makeText(getApplicationContext(),"下载完成",Toast.LENGTH_SHORT).show();
									// The image is shown through the handler rather than by
									// calling initView directly.
									handler.sendEmptyMessage(1);
								}

								@Override
								public void onFailure(Throwable t, int errorNo,
													  String strMsg) {
									super.onFailure(t, errorNo, strMsg);
									Toast.makeText(getApplicationContext(),"下载失败",Toast.LENGTH_SHORT).show();
									handler.sendEmptyMessage(2);
								}
							});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Recycling is skipped when decoding never ran or the bitmap was already recycled.
		if(null !=bmp &&!bmp.isRecycled()) {
			bmp.recycle();
		}
		super.onDestroy();
	}

	private void initView() {
		WindowManager wm = getWindowManager();
		window_width = wm.getDefaultDisplay().getWidth();
		window_height = wm.getDefaultDisplay().getHeight();
		// The file at filePath is decoded and sized by BitmapUtil against the display width and
		// height, and is kept in bmp so onDestroy can recycle it.
		bmp = BitmapUtil.getBitmap(BitmapUtil.getScaledBitmap(filePath),window_width,window_height);
		dragImageView.setImageBitmap(bmp);
		dragImageView.setActivity(this);
		viewTreeObserver = dragImageView.getViewTreeObserver();
		viewTreeObserver
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// onGlobalLayout runs on every layout pass, and the zero check lets the
						// sizes be set once; on a 1920-pixel display with frame.top 72 the view
						// gets a height of 1848. If frame.top stays 0, the sizes are set again on
						// each pass.
						if(state_height == 0){
							// 获取状况栏高度
							Rect frame = new Rect();
							getWindow().getDecorView()
									.getWindowVisibleDisplayFrame(frame);
							state_height = frame.top;
							dragImageView.setScreen_H(window_height-state_height);
							dragImageView.setScreen_W(window_width);
						}
					}
				});
		dragImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Decodes a raw resource as RGB_565, 2 bytes per pixel instead of 4, so a 100 by 100 image
	 * needs 20,000 bytes; the purgeable and input-shareable flags are ignored from Android 5.0 on.
	 */
	public static Bitmap ReadBitmapById(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;

		return BitmapFactory.decodeStream(
				context.getResources().openRawResource(resId), null, options);
	}
}
