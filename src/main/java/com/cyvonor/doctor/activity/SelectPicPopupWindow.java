/*
 * Offers a photo chooser with take-photo, pick-from-gallery and cancel actions, and closes itself
 * on any touch that reaches the activity outside its buttons and layout. The launching intent is
 * kept and becomes the result. Extras and data returned by the camera or gallery are merged into
 * it, the camera's temporary file path is added, and it is sent back with result code 1. Two
 * standalone helpers compute a scaled bitmap and an integer downsampling factor.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cyvonor.application.MyApplication;

import java.io.File;
import java.util.Date;
import java.util.List;

public class SelectPicPopupWindow extends Activity implements View.OnClickListener {
 
	private Button btn_take_photo, btn_pick_photo, btn_cancel;
	private LinearLayout layout;
	private Intent intent;
	/**
	 * Set just before the camera starts; request 1 reads it in onActivityResult and then resets
	 * it.
	 */
	private String tempFilePath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.take_photo_dialog);
		// Reused as the result intent, so the caller's original extras come back along with the
		// photo details.
		intent = getIntent();
		
		btn_take_photo = (Button) this.
				findViewById(R.id.btn_take_photo);
		btn_pick_photo = (Button) this
				.findViewById(R.id.btn_pick_photo);
		btn_cancel = (Button) this.findViewById(R.id.btn_cancel);
		layout=findViewById(R.id.pop_layout);
		//添加选择窗口范围监听可以优先获取触点，即不再执行onTouchEvent()函数，点击其他地方时执行onTouchEvent()函数销毁Activity
		layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "提示：点击窗口外部关闭窗口！", Toast.LENGTH_SHORT).show();
			}
        });
		
		btn_cancel.setOnClickListener(this);
		btn_pick_photo.setOnClickListener(this);
		btn_take_photo.setOnClickListener(this);
	}

	/**
	 * Only touches that no child view handled reach here, and each one closes the activity.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		finish();//销毁此Activity

		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any result other than RESULT_OK closes nothing and returns nothing, so the popup stays
		// open.
		if (resultCode != RESULT_OK)
			return;
		if (data != null && data.getExtras() != null)
			intent.putExtras(data.getExtras());

		if (data != null && data.getData() != null)
			intent.setData(data.getData());
		
		// For the camera, this path is how the caller learns where the full photo was written; it
		// is cleared so a later result cannot send it again.
		if (requestCode == 1 && tempFilePath != null && !tempFilePath.equals("")) {
			intent.putExtra("renxinTackPictureFilePath", tempFilePath);
			tempFilePath = "";
		}

		// Result code 1 equals RESULT_FIRST_USER rather than RESULT_OK, so the caller must check
		// for 1.
		this.setResult(1, intent);
		finish();
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_pick_photo:
			try {
				Intent pickImageFromAlbumsIntent = new Intent();
				pickImageFromAlbumsIntent.setType("image/*");
				pickImageFromAlbumsIntent
						.setAction(Intent.ACTION_GET_CONTENT);
				// Request code 2 is the gallery; if no app can handle it, the exception is caught
				// and nothing happens.
				startActivityForResult(pickImageFromAlbumsIntent, 2);
			} catch (ActivityNotFoundException ex) {
			}
			break;
		case R.id.btn_take_photo:
			try {
				Intent newIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);//调出系统相机
				// The timestamped file path is also passed as EXTRA_OUTPUT, so the camera writes
				// the full image there.
				tempFilePath = getFileName();
				File file = new File(tempFilePath);

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					//7.0以下直接获取File
					Uri imageUri = Uri.fromFile(file);
					newIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				}else{
					//API >= 24 采用内容提供器
					Uri imageUri = FileProvider.getUriForFile(
							getApplicationContext(),
							"com.cyvonor.doctor.activity.fileprovider",
							file);

					//给能处理拍照的应用授予读写权限
					List<ResolveInfo> resInfoList =
							getApplicationContext().getPackageManager()
									.queryIntentActivities(newIntent, PackageManager.MATCH_DEFAULT_ONLY);
					// The content URI leaves this app, so every app that can handle the capture
					// intent gets read and write access to it.
					for (ResolveInfo resolveInfo : resInfoList) {
						String packageName = resolveInfo.activityInfo.packageName;
						getApplicationContext().grantUriPermission(
								packageName,
								imageUri,
								Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					newIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				}


				startActivityForResult(newIntent, 1);
			} catch(Exception e){
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Keeps the aspect ratio: 1000×800 resized to 500 gives newHeight 400 and a scale of 0.5 on
	 * both axes. The input bitmap is recycled, so the caller must not use it afterwards.
	 */
	public Bitmap ResizeBitmap(Bitmap bitmap, int newWidth) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int newHeight = (int)(height/(float)width*newWidth);
		float nWidth = (float) newWidth;
		float nHeight = (float) newHeight;
		float aWidth = (float) width;
		float aHeight = (float) height;

		float scaleWidth = (nWidth / aWidth);
		float scaleHeight = (nHeight /aHeight);
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight); /* 产生reSize后的Bitmap对象 */
		Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		bitmap.recycle();
		return resizeBitmap;
	}

	private String getFileName() {
		// mkdir creates only the last folder, so the parent returned by getFileFolder must already
		// exist; file names are millisecond timestamps.
		String path = MyApplication.getInstance().getFileFolder("/.anan") + "/temp/";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdir();
		}
		return path + new Date().getTime() + ".jpg";
	}

	/**
	 * Returns an integer shrink factor of at least 1. Excess width wins: 1000×500 into 300×300
	 * gives 1000/300 truncated to 3. If only the height is too large, the height ratio is used:
	 * 200×900 gives 3. If neither is too large, it returns 1.
	 */
	public static int reckonThumbnail(int oldWidth, int oldHeight,
			int newWidth, int newHeight) {

		if ((oldHeight > newHeight && oldWidth > newWidth)
				|| (oldHeight <= newHeight && oldWidth > newWidth)) {
			int be = (int) (oldWidth / (float) newWidth);
			if (be <= 1)
				be = 1;
			return be;
		} else if (oldHeight > newHeight && oldWidth <= newWidth) {
			int be = (int) (oldHeight / (float) newHeight);
			if (be <= 1)
				be = 1;
			return be;
		}
		return 1;
	}
}
