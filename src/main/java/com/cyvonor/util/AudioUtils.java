/*
 * Downloads a voice file on a new thread into the app's .anan/media folder. It then posts
 * onSuccess with the absolute path, or onFailure, to the main looper. The file is kept only when
 * the server answered 200 and at least one byte was written.
 */
package com.cyvonor.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyvonor.application.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 语音文件下载
 */
public class AudioUtils {

	public interface AudioDownLoadListener {
		void onSuccess(String filePath);

		void onFailure();
	}

	/**
	 * 后台下载语音到 .anan/media/ 目录，完成后在主线程回调
	 */
	public static void downLoadAudio(Context context, final String url, final String fileName, final AudioDownLoadListener listener) {
		// Bound to the main looper, so the listener runs on the UI thread whichever thread called.
		final Handler handler = new Handler(Looper.getMainLooper());
		final String dir = MyApplication.getInstance().getFileFolder("/.anan") + "/media/";
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = new File(dir, fileName);
				boolean ok = false;
				HttpURLConnection conn = null;
				try {
					new File(dir).mkdirs();
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(30000);
					// Any status other than 200 leaves ok false without opening the file.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						FileOutputStream out = new FileOutputStream(file);
						byte[] buf = new byte[4096];
						int len;
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
						out.close();
						in.close();
						// An empty body counts as a failure.
						ok = file.length() > 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				if (!ok) {
					// Removes a partial or empty file, so a failed download leaves nothing at that
					// path.
					file.delete();
				}
				final boolean success = ok;
				final String path = file.getAbsolutePath();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (success) {
							listener.onSuccess(path);
						} else {
							listener.onFailure();
						}
					}
				});
			}
		}).start();
	}
}
