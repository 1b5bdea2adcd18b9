/*
 * Loads list images for the visible rows [start, end]. A row whose URL is already in the shared
 * ImageCache is shown at once. Otherwise the image is downloaded on a three-thread pool, then
 * cached and shown on the main thread in the ImageView tagged with that URL. Each submitted
 * download is kept as a Future so cancelAllTask can interrupt pending work when the list scrolls.
 */
package com.cyvonor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 列表头像加载：只加载可见项(start到end)的图片，放入ImageCache，并显示到tag为该url的ImageView上
 */
public class LruCacheImageLoader {

	private static LruCacheImageLoader instance;

	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * Holds every submitted download until cancelAllTask. Access is synchronized because the
	 * method that adds tasks and cancelAllTask may run on different threads.
	 */
	private final List<Future<?>> tasks = new ArrayList<Future<?>>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Protected so the pull-to-refresh subclass can create its own instance with its own pool and
	 * task list. The context is not stored.
	 */
	protected LruCacheImageLoader(Context context) {
	}

	public static synchronized LruCacheImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new LruCacheImageLoader(context);
		}
		return instance;
	}

	public void loadTagImageViewInListView(int start, int end, List<String> urls, final ListView listView) {
		if (urls == null) {
			return;
		}
		// The start is clamped to 0, end is inclusive, and indexes beyond the list are ignored.
		for (int i = Math.max(start, 0); i <= end && i < urls.size(); i++) {
			final String url = urls.get(i);
			if (UtilString.isBlank(url)) {
				continue;
			}
			Bitmap cached = ImageCache.getInstance().getBitmap(url);
			if (cached != null) {
				showImage(listView, url, cached);
				continue;
			}
			synchronized (tasks) {
				tasks.add(executor.submit(new Runnable() {
					@Override
					public void run() {
						final Bitmap bitmap = download(url);
						// A failed download leaves nothing cached, so the URL is fetched again on
						// the next pass. The interrupted check drops results of cancelled tasks.
						if (bitmap == null || Thread.currentThread().isInterrupted()) {
							return;
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The cache write and view update run on the main thread, because
								// ImageView must only be changed there.
								ImageCache.getInstance().save(url, bitmap);
								showImage(listView, url, bitmap);
							}
						});
					}
				}));
			}
		}
	}

	private void showImage(ListView listView, String url, Bitmap bitmap) {
		// Only a view whose tag equals the URL is updated. If a recycled row now carries another
		// URL, it is not overwritten with this image.
		View view = listView.findViewWithTag(url);
		if (view instanceof ImageView) {
			((ImageView) view).setImageBitmap(bitmap);
		}
	}

	private Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			InputStream in = conn.getInputStream();
			// No status check is made. An error body that isn't an image makes decodeStream return
			// null, while an HTTP error status throws and is caught below.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 取消所有未完成的加载(列表滑动时调用)
	 */
	public void cancelAllTask() {
		synchronized (tasks) {
			for (Future<?> task : tasks) {
				task.cancel(true);
			}
			tasks.clear();
		}
	}
}
