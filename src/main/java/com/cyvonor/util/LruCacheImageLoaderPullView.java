/*
 * A second singleton of the list image loader, with its own thread pool and task list. Cancelling
 * one list's loads doesn't cancel the other's. Both still share ImageCache.
 */
package com.cyvonor.util;

import android.content.Context;

/**
 * 下拉刷新列表用的头像加载器(与LruCacheImageLoader相同，单独一个实例)
 */
public class LruCacheImageLoaderPullView extends LruCacheImageLoader {

	/**
	 * This field is separate from the parent's instance field, so the two getInstance methods
	 * return different objects.
	 */
	private static LruCacheImageLoaderPullView instance;

	private LruCacheImageLoaderPullView(Context context) {
		super(context);
	}

	public static synchronized LruCacheImageLoaderPullView getInstance(Context context) {
		if (instance == null) {
			instance = new LruCacheImageLoaderPullView(context);
		}
		return instance;
	}
}
