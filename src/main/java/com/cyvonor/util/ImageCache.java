/*
 * Keeps decoded bitmaps in a memory cache bounded by bytes, and tracks which URLs are being
 * fetched and how many times each has failed. The one instance from getInstance holds all three,
 * so every caller sees the same entries and marks.
 */
package com.cyvonor.util;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.collection.LruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageCache {
    private static ImageCache imageCache;

    private LruCache<String, Bitmap> mMemoryCache;
    private List<String> mDownloadingUrls;

    private HashMap<String, Integer> downloadFailureMap;

    private int chance = 3;

    public ImageCache() {
        // 获取系统分配给应用程序的最大内存，取其八分之一作为缓存
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // One eighth of the heap limit in bytes; for example, a 256 MB limit gives a 32 MB budget.
        int cacheSize = maxMemory / 8;

        Log.e("头像图片缓存大小", cacheSize + "");
        mDownloadingUrls = new ArrayList<String>();

        downloadFailureMap = new HashMap<>();

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than number
                // of items.

                Log.e(key + "图片大小", bitmap.getRowBytes() * bitmap.getHeight() + "");

                // Weight is row stride times height. A 100x100 ARGB_8888 bitmap has 400-byte rows
                // and counts 40,000 bytes, and least recently used entries are evicted once the
                // total passes cacheSize.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public static ImageCache getInstance() {
        if (imageCache == null) {
            imageCache = new ImageCache();
        }
        return imageCache;
    }

    /**
     * 保存图片
     *
     * @param key
     * @param bitmap
     */
    public void save(String key, Bitmap bitmap) {

        if (key == null || bitmap == null) {
            return;
        }
        mMemoryCache.put(key, bitmap);
    }

    /**
     * 删除图片
     *
     * @param key
     */
    public void remove(String key) {

        if (key == null) {
            return;
        }
        mMemoryCache.remove(key);
    }

    /**
     * 获取图片
     *
     * @param key
     * @return
     */
    public Bitmap getBitmap(String key) {

        return mMemoryCache.get(key);
    }

    public Boolean isDownloading(String url) {
        // Linear lookup in a list that allows duplicates, so a URL added twice stays marked until
        // it is removed twice.
        if (mDownloadingUrls.contains(url))
            return true;
        return false;
    }

    public void addDownloadingUrl(String url) {
        mDownloadingUrls.add(url);
    }

    public void removeDownloadingUrl(String url) {
        mDownloadingUrls.remove(url);
    }

    /**
     * The first failure stores 1 and clears the URL's mark, and each later failure adds 1 and
     * clears it until the count equals chance (1, 2, 3). After that, a call leaves both the map
     * and the list unchanged.
     */
    public void recordDownloadFailure(String url) {
        if (downloadFailureMap.containsKey(url)) {
            int count = (int) downloadFailureMap.get(url);
            if (count < chance) {
                downloadFailureMap.put(url, count + 1);
                mDownloadingUrls.remove(url);
            }
        } else {
            downloadFailureMap.put(url, 1);
            mDownloadingUrls.remove(url);
        }
    }

}
