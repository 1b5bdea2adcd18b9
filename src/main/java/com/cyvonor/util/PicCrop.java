/*
 * Chains image picking or capture into the system crop screen. The static uri and type carry state
 * between calls, so a caller must call setType before starting, and must call setUri with the
 * capture target before a camera request returns. startCropActivity replaces uri with the crop
 * output file. onActivityResult then routes the crop result, or an error, to the CropHandler.
 */
package com.cyvonor.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;

/**
 * 图片裁剪：拍照(请求码3)或相册(请求码1)返回后调起系统裁剪，裁剪返回(请求码69)时回调CropHandler
 */
public class PicCrop {

	public static final int REQUEST_PICK = 1;
	public static final int REQUEST_CAMERA = 3;
	public static final int REQUEST_CROP = 69;

	/** 裁剪源图片，开始裁剪后为裁剪结果文件 */
	private static Uri uri;
	/** 裁剪类型：3 头像(1:1)，其他为 16:9 封面 */
	private static int type;

	public interface CropHandler {
		void handleCropResult(Uri uri, int flag);

		void handleCropError(Intent data);
	}

	public static void setUri(Uri u) {
		uri = u;
	}

	public static Uri getUri() {
		return uri;
	}

	public static void setType(int t) {
		type = t;
	}

	/**
	 * 调起系统裁剪，结果保存到缓存目录的文件中(getUri返回该文件)
	 */
	public static void startCropActivity(Activity activity, Uri source) {
		// The external cache is used when available and the internal cache otherwise. The
		// timestamp gives each crop a new file name.
		File out = new File(activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir(),
				"crop_" + System.currentTimeMillis() + ".jpg");
		Uri output = Uri.fromFile(out);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(source, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.putExtra("crop", "true");
		// Type 3 asks for a 1:1 crop, and any other type asks for 16:9.
		intent.putExtra("aspectX", type == 3 ? 1 : 16);
		intent.putExtra("aspectY", type == 3 ? 1 : 9);
		intent.putExtra("scale", true);
		// With return-data false the crop app writes to EXTRA_OUTPUT and doesn't return the bitmap
		// in the result Intent.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("outputFormat", "JPEG");
		// If no app handles the crop action, the toast is shown and uri keeps its old value.
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			Toast.makeText(activity, "未找到可用的图片裁剪程序", Toast.LENGTH_SHORT).show();
			return;
		}
		// uri is switched to the output file only once a crop app exists, so the crop result
		// handler receives the cropped file.
		uri = output;
		activity.startActivityForResult(intent, REQUEST_CROP);
	}

	/**
	 * 处理拍照/相册/裁剪的返回结果
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity, CropHandler handler) {
		if (requestCode == REQUEST_CROP) {
			// A cancelled crop, or a missing uri, goes to handleCropError with the possibly null
			// data Intent.
			if (resultCode == Activity.RESULT_OK && uri != null) {
				handler.handleCropResult(uri, type);
			} else {
				handler.handleCropError(data);
			}
			return;
		}
		// A cancelled pick or capture is ignored without calling the handler.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_PICK && data != null && data.getData() != null) {
			startCropActivity(activity, data.getData());
		} else if (requestCode == REQUEST_CAMERA && uri != null) {
			// For the camera, the uri set before capture is used as the crop source.
			startCropActivity(activity, uri);
		}
	}
}
