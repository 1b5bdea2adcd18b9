/*
 * Saves and loads images at paths built by MyApplication.genImageFilePath from a file name and an
 * optional subfolder, and turns a remote image into a Base64 data URI. All path-based methods go
 * through getPath, so the same name always maps to the same file. The constructor keeps no state.
 */
package com.cyvonor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.cyvonor.application.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片文件缓存：按名字(及子目录)保存、读取本地图片
 */
public class ImageFileUtil {

	public ImageFileUtil(Context context) {
	}

	private String getPath(String fileName, String subFolder) {
		// A null subfolder is passed on as "", which is the same path the single-argument
		// overloads use.
		return MyApplication.getInstance().genImageFilePath(fileName, subFolder == null ? "" : subFolder);
	}

	/**
	 * 保存图片，返回文件路径
	 */
	public String saveBitmap(String fileName, Bitmap bitmap) throws IOException {
		return saveBitmap(fileName, "", bitmap);
	}

	/**
	 * 保存图片到子目录，返回文件路径
	 */
	public String saveBitmap(String fileName, String subFolder, Bitmap bitmap) throws IOException {
		if (bitmap == null) {
			return null;
		}
		String path = getPath(fileName, subFolder);
		File file = new File(path);
		if (file.getParentFile() != null) {
			// Missing parent directories are created first. Otherwise the FileOutputStream below
			// would throw FileNotFoundException.
			file.getParentFile().mkdirs();
		}
		FileOutputStream fos = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality value 100 has no effect and alpha is kept. An
			// existing file of the same name is overwritten.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
		} finally {
			// The stream is closed even when compress throws. An IOException still reaches the
			// caller.
			fos.close();
		}
		return path;
	}

	public Bitmap getBitmap(String fileName) {
		return getBitmap(fileName, "");
	}

	public Bitmap getBitmap(String fileName, String subFolder) {
		String path = getPath(fileName, subFolder);
		// The existence check returns null for an unsaved name. decodeFile also returns null for a
		// file that exists but isn't an image.
		if (!new File(path).exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	public boolean isFileExists(String fileName) {
		return new File(getPath(fileName, "")).exists();
	}

	public long getFileSize(String fileName) {
		// File.length returns 0 for a missing file, so 0 can't tell an empty file from no file.
		return new File(getPath(fileName, "")).length();
	}

	/**
	 * 下载网络图片并转成base64字符串(data:image/jpeg;base64,...)，失败返回null
	 */
	public static String NetImageToBase64(String imageUrl) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(imageUrl).openConnection();
			// The connection times out after 10 seconds and reads after 20 seconds, so a slow
			// server makes this return null instead of blocking without limit.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod("GET");
			// Any status other than 200, including redirects not followed, gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// The whole body is buffered in memory before encoding.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			String type = conn.getContentType();
			// A missing or non-image Content-Type is replaced by image/jpeg so the data URI always
			// names an image type.
			if (type == null || !type.startsWith("image/")) {
				type = "image/jpeg";
			}
			return "data:" + type + ";base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
