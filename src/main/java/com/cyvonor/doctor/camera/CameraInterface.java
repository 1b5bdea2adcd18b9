/*
 * Keeps one process-wide camera session. doOpenCamera runs first; doStartPreview then configures
 * the camera and shows the preview on a SurfaceHolder; doTakePicture saves a JPEG, releases the
 * camera and reports the path to the listener set earlier. The camera field is the shared state,
 * and each method returns quietly while it is null, so after a picture the next use needs
 * doOpenCamera again.
 */
package com.cyvonor.doctor.camera;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.CameraListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * 相机操作(单例)：打开后置相机、按屏幕比例预览、拍照保存为jpg并把路径交给CameraListener
 */
@SuppressWarnings("deprecation")
public class CameraInterface {

	private static final String TAG = "CameraInterface";
	private static CameraInterface instance;

	private Camera camera;
	private CameraListener cameraListener;

	public interface CamOpenOverCallback {
		void cameraHasOpened();
	}

	public static synchronized CameraInterface getInstance() {
		if (instance == null) {
			instance = new CameraInterface();
		}
		return instance;
	}

	/**
	 * 打开相机(已打开时直接回调)
	 */
	public void doOpenCamera(CamOpenOverCallback callback) {
		if (camera == null) {
			// Camera.open() with no argument opens the first back-facing camera; when the camera
			// is already open it is reused.
			camera = Camera.open();
		}
		if (callback != null) {
			callback.cameraHasOpened();
		}
	}

	/**
	 * 开始预览：预览和照片尺寸取宽高比最接近previewRate(高/宽)的尺寸，autoFocus为true时对焦一次
	 */
	public void doStartPreview(SurfaceHolder holder, float previewRate, boolean autoFocus) {
		if (camera == null) {
			return;
		}
		try {
			// The preview is stopped first so that the new preview size can be applied through
			// setParameters.
			camera.stopPreview();
			Camera.Parameters params = camera.getParameters();
			Camera.Size previewSize = closestSize(params.getSupportedPreviewSizes(), previewRate);
			if (previewSize != null) {
				params.setPreviewSize(previewSize.width, previewSize.height);
			}
			Camera.Size pictureSize = closestSize(params.getSupportedPictureSizes(), previewRate);
			if (pictureSize != null) {
				params.setPictureSize(pictureSize.width, pictureSize.height);
			}
			params.setPictureFormat(android.graphics.ImageFormat.JPEG);
			camera.setParameters(params);
			// This rotates the on-screen preview by 90 degrees for a portrait screen; the JPEG
			// bytes delivered later are not rotated by it.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			if (autoFocus) {
				camera.autoFocus(null);
			}
		} catch (Exception e) {
			// Failures are only logged, so the caller gets no signal that the preview did not
			// start.
			Log.e(TAG, "start preview failed", e);
		}
	}

	private Camera.Size closestSize(List<Camera.Size> sizes, float rate) {
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		Camera.Size best = sizes.get(0);
		float bestDiff = Float.MAX_VALUE;
		for (Camera.Size size : sizes) {
			// 相机尺寸为横向，宽/高对应屏幕的高/宽
			float diff = Math.abs((float) size.width / size.height - rate);
			// The first size is always taken because bestDiff starts at Float.MAX_VALUE. Among
			// equal ratios the wider size wins: with rate 1.78, 1920x1080 beats 1280x720, and both
			// beat 1280x960 at 1.33.
			if (diff < bestDiff || diff == bestDiff && size.width > best.width) {
				best = size;
				bestDiff = diff;
			}
		}
		return best;
	}

	public void setCameraListener(CameraListener listener) {
		cameraListener = listener;
	}

	/**
	 * 拍照，照片保存到 .anan/camera/ 目录，完成后释放相机并回调照片路径
	 */
	public void doTakePicture() {
		if (camera == null) {
			return;
		}
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
				String path = null;
				try {
					File dir = new File(MyApplication.getInstance().getFileFolder("/.anan") + "/camera/");
					dir.mkdirs();
					File file = new File(dir, System.currentTimeMillis() + ".jpg");
					FileOutputStream out = new FileOutputStream(file);
					out.write(data);
					out.close();
					path = file.getAbsolutePath();
				} catch (Exception e) {
					Log.e(TAG, "save picture failed", e);
				}
				// The camera is released even when saving failed; in that case path stays null and
				// the listener is not called.
				doStopCamera();
				if (path != null && cameraListener != null) {
					cameraListener.onCall(path);
				}
			}
		});
	}

	private void doStopCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
