/*
 * Full-screen camera screen that captures a photo or takes one from the gallery and hands its file
 * path on. The camera opens on a worker thread through the CameraInterface singleton, which calls
 * cameraHasOpened to start the preview on a surface sized to the screen. A shutter tap sets the
 * CameraListener and takes a picture, and its onCall receives the saved path; a gallery pick
 * returns in onActivityResult. In both cases the "isFirst" extra decides whether
 * PicPrescriptionActivity starts with the path or the path becomes this activity's result. Touches
 * move an animated focus marker.
 */
package com.cyvonor.doctor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.doctor.camera.CameraInterface;
import com.cyvonor.doctor.camera.CameraSurfaceView;
import com.cyvonor.doctor.listener.CameraListener;
import com.cyvonor.util.DisplayUtil;

/**
 * 相机界面
 * 
 */
public class CameraActivity extends Activity implements
		CameraInterface.CamOpenOverCallback, View.OnClickListener, View.OnTouchListener {
	CameraSurfaceView surfaceView = null;
	/**
	 * Stays -1 until initViewParams sets the screen rate that the preview calls read.
	 */
	float previewRate = -1f;  //预览显示的view，的默认缩放比例
	RelativeLayout rlCancel;
	RelativeLayout rlAlbum;
	ImageButton shutterBtn;
	private View focusIndex;   //显示聚焦的
	private CameraListener listener;  //完成相机监听
	/**
	 * From the starting intent's "isFirst" extra; true forwards the path to
	 * PicPrescriptionActivity, false returns it to the caller.
	 */
	private boolean isFirst;
	private String path;
	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_camera);
		isFirst = getIntent().getBooleanExtra("isFirst", false);
		initUI();
		initViewParams();
		context = this;
		// This catch covers starting the thread; failures inside the thread post message 10
		// themselves.
		try {
			openCamera();
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(10);
		}
		listener = new CameraListener() {

			@Override
			public void onCall(String path) {
				// Reuses the starting intent, so its extras travel on with "path" added.
				Intent data = getIntent();
				data.putExtra("path", path);
				if (isFirst) {
					data.setClass(CameraActivity.this, PicPrescriptionActivity.class);
					startActivity(data);
					finish();
				} else {
					Toast.makeText(context, "图片处理中", Toast.LENGTH_SHORT).show();
					setResult(Activity.RESULT_OK, data);
					finish();
				}
			}
		};  //点击拍照后回调，
		rlCancel.setOnClickListener(this);
		shutterBtn.setOnClickListener(this);
		rlAlbum.setOnClickListener(this);
		surfaceView.setOnTouchListener(this);
	}

	/** Opens the camera off the main thread; a failure posts message 10, the permission toast. */
	private void openCamera() {
		new Thread() {
			public void run() {
				try {
					CameraInterface.getInstance().doOpenCamera(
							CameraActivity.this); // 开启相机，比较消耗资源，放进线程
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(10);
				}
			}
		}.start();
	}

	/**
	 * Views must be bound here before initViewParams and the listeners in onCreate use them.
	 */
	private void initUI() {
		surfaceView = findViewById(R.id.camera_surfaceview);
		shutterBtn = findViewById(R.id.btn_shutter);
		focusIndex = findViewById(R.id.focus_index);
		rlCancel = findViewById(R.id.rl_cancel);
		rlAlbum = findViewById(R.id.rl_album);
		//延迟1.5秒显示聚焦点
		surfaceView.postDelayed(new Runnable(){   //延迟1.5秒显示聚焦点

			@Override
			public void run() {
				focusIndex.setVisibility(View.VISIBLE);
				startDismissAnimation(focusIndex, handler, 1500);
			}
			
		}, 1500);
		
	}

	private void initViewParams() { //设置预览界面的大小和比例
		ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
		// The surface takes the full screen size from DisplayUtil, and previewRate the matching
		// ratio.
		Point p = DisplayUtil.getScreenMetrics(this);
		params.width = p.x;
		params.height = p.y;
		previewRate = DisplayUtil.getScreenRate(this); //默认全屏的比例预览
		surfaceView.setLayoutParams(params);
		
	}

	@Override
	public void cameraHasOpened() {
		if (surfaceView != null) {
			SurfaceHolder surfaceHolder = surfaceView.getSurfaceHolder();
			CameraInterface.getInstance().doStartPreview(surfaceHolder, previewRate, false);
		}
		
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				SurfaceHolder surfaceHolder = surfaceView.getSurfaceHolder();
				CameraInterface.getInstance().doStartPreview(surfaceHolder, previewRate, true);
				break;
			case 10:
				Toast.makeText(CameraActivity.this, "打开相机失败,请到设置中授权家有好医使用相机权限", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the gallery pick started in onClick.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (data != null) {
				Uri uri = data.getData();
				// A URI with an authority is resolved through the MediaStore DATA column;
				// otherwise its path is used as the file path.
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					//查询选择图片
					Cursor cursor = getContentResolver().query(
							uri,
							new String[] { MediaStore.Images.Media.DATA },
							null, 
							null, 
							null);
					//返回 没找到选择图片
					if (null == cursor) {
						Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
						return;
					}
					//光标移动至开头 获取图片路径
					int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					// path is null when the cursor has no row or no DATA column, and then nothing
					// further happens.
					path = (cursor.moveToFirst() && columnIndex >= 0) ? cursor.getString(columnIndex) : null;
					cursor.close();
					Log.i("iamge path", "path="+path);
				}else{
					Log.i("iamge path", "path="+uri.getPath());
					path = uri.getPath();
				}
				if (path != null && path.length() > 0) {
					// Unlike the shutter flow, this intent carries only "path", not the starting
					// intent's extras.
					Intent pathData = new Intent();
					pathData.putExtra("path", path);
					if (isFirst) {
						pathData.setClass(CameraActivity.this, PicPrescriptionActivity.class);
						startActivity(pathData);
						finish();
					} else {
						setResult(Activity.RESULT_OK, pathData);
						finish();
					}
				}
			}
		}else if(requestCode==1&&resultCode==RESULT_CANCELED){
			try {
				openCamera();
			} catch (Exception e) {
				Toast.makeText(this, "相机启动失败，请前往设置授权", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_shutter:
			// The listener is set before each capture so CameraInterface reports the saved path
			// back to this activity.
			CameraInterface.getInstance().setCameraListener(listener);
			CameraInterface.getInstance().doTakePicture();
			break;
		case R.id.rl_cancel:
			finish();
			break;
		case R.id.rl_album:
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            //opens all applications can handle that content type
            startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d("进入触摸事件", "进入触摸事件");
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(focusIndex.getLayoutParams());
		// Puts the marker's top-left corner 60 px up and to the left of the touch point.
		layout.setMargins((int)event.getX() - 60, (int)event.getY() - 60, 0, 0);
		focusIndex.setLayoutParams(layout);
		focusIndex.setVisibility(View.VISIBLE);
		startDismissAnimation(focusIndex, handler, 800);
		// Returns false, so the touch is not consumed.
		return false;
	}
	
	private void startDismissAnimation(final View view, Handler handler, int duration) {
		// Shrinks from three times to normal size around its centre; the hide below fires after
		// 800 ms whatever the duration.
		ScaleAnimation scaleAnim = new ScaleAnimation(3.0f, 1f, 3.0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, .5f, ScaleAnimation.RELATIVE_TO_SELF, .5f);
		scaleAnim.setDuration(duration);
		view.startAnimation(scaleAnim);
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				focusIndex.setVisibility(View.INVISIBLE);
				
			}
		}, 800);
	}

}
