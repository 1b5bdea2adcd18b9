/*
 * Fetches images over HTTP on a two-thread pool, writes them to local files through ImageFileUtil,
 * keeps them in a byte-bounded memory LruCache and reports results through listener callbacks.
 * Each download method turns the URL into a sanitized key, tries getBitmapFromUrlV2 and then
 * getBitmapFromUrl, and then saves and caches the original and, in some variants, a thumbnail
 * stored under "imageThumb_" plus the key. Results reach the caller through a Handler created on
 * the calling thread, so the download methods return null at once. The getBitmapFromFile and
 * showCacheBitmap lookups read memory first and then disk, and refill memory on a disk hit.
 */
package com.cyvonor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.collection.LruCache;

import com.cyvonor.application.MyApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownLoader {
    private Context mContext;

    /**
     * Built on the first getInstance call; later calls ignore the context they pass and get this
     * same object.
     */
    private static ImageDownLoader instance;
    // 图片缓存的核心类
    private LruCache<String, Bitmap> mMemoryCache;

    // 线程池
    private ExecutorService mImageThreadPool = null;

    private ImageFileUtil fileUtils;

    /**
     * URLs that callers mark as in flight. The download methods here never add or remove entries,
     * so callers set and clear these marks themselves.
     */
    private List<String> mDownloadingUrls;

    public ImageDownLoader(Context context) {
        mContext = context;
        // 获取系统分配给应用程序的最大内存，取其八分之一作为缓存
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // Same sizing rule as the cache in ImageCache: one eighth of the heap limit in bytes, so a
        // 256 MB limit gives 32 MB.
        int cacheSize = maxMemory / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

            // Entry weight is row stride times height, so a 100x100 ARGB_8888 bitmap counts 40,000
            // bytes against cacheSize.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than number
                // of items.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }

        };

        mDownloadingUrls = new ArrayList<String>();

        fileUtils = new ImageFileUtil(context);
    }

    public static ImageDownLoader getInstance(Context context) {
        if (instance == null)
            instance = new ImageDownLoader(context);
        return instance;
    }

    /**
     * Linear lookup in a list that allows duplicates; remove clears only the first match, so a URL
     * added twice needs two removals.
     */
    public Boolean isDownloading(String url) {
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
     * Double-checked creation of a two-thread fixed pool. Once cancelTask nulls the field, the
     * next call builds a fresh pool.
     */
    public ExecutorService getThreadPool() {
        if (mImageThreadPool == null) {
            synchronized (ExecutorService.class) {
                if (mImageThreadPool == null) {
                    // 用2个线程来下载图片
                    mImageThreadPool = Executors.newFixedThreadPool(2);
                }
            }
        }

        return mImageThreadPool;
    }

    /**
     * 添加图片到缓存中
     *
     * @param key
     * @param bitmap
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Stores only when the key is absent and the bitmap is non-null, so an existing entry is
        // never replaced by a newer decode and null results are skipped.
        if (getBitmapFromMemCache(key) == null && bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * 从缓存中获取图片
     *
     * @param key
     * @return
     */
    public Bitmap getBitmapFromMemCache(String key) {
        // Returns null on a miss or after eviction; a hit becomes the most recently used entry.
        return mMemoryCache.get(key);
    }

    /**
     * 下载图片
     *
     */
    public Bitmap downloadImage(final String url, Bitmap defaultImage,
                                final onImageLoaderListener listener) {

        final String subUrl = url.replaceAll("[^\\w]", "");

        // 回调下载结果
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The no-argument Handler is bound to the Looper of the thread that called
                // downloadImage, so the listener runs on that thread. That thread must have a
                // Looper, or constructing the Handler throws.
                listener.onImageLoader((Bitmap) msg.obj, url);
            }
        };

        // 一个新线程来下载图像
        getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("图片","下载-=="+url);
                    // 首先尝试使用新的下载方法
                    Bitmap bitmap = getBitmapFromUrlV2(url);

                    // 如果新方法失败，尝试旧方法
                    if (bitmap == null) {
                        // Fallback path: a plain stream decode with no retries, reached only when
                        // the retrying download returned null.
                        Log.e("下载图片", "失败，使用老版本");
                        bitmap = getBitmapFromUrl(url);
                    }

                    if (bitmap != null) {
                        // 生成缩略图
                        Bitmap thumbBitmap = getThumb(bitmap);

                        // 保存原图和缩略图
                        try {
                            // The original goes under the key in the default location, while the
                            // thumbnail always goes to the "thumb" folder as "imageThumb_" plus
                            // the key. An IOException from either save is logged, and memory
                            // caching still goes ahead.
                            fileUtils.saveBitmap(subUrl, bitmap);
                            if (thumbBitmap != null) {
                                fileUtils.saveBitmap("imageThumb_" + subUrl, "thumb", thumbBitmap);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // 加入到内存中一份
                        addBitmapToMemoryCache(subUrl, bitmap);

                        // The thumbnail gets its own memory entry, so it draws on the same byte
                        // budget as full-size images.
                        if (thumbBitmap != null) {
                            addBitmapToMemoryCache("imageThumb_" + subUrl, thumbBitmap);
                        }
                    }

                    // 把下载好的图加入到消息队列中
                    if (bitmap != null) {
                        // Only a decoded image is posted, so when both fetches fail the listener
                        // is never called.
                        Message msg = handler.obtainMessage();
                        msg.obj = bitmap;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 结果通过回调返回
        return null;
    }

    /**
     * 下载图片，要存在子文件夹
     */
    public Bitmap downloadImage(final String url, final String subFolder, Bitmap defaultImage,
                                final onImageLoaderListener listener) {

        // Same flow as the method above, except the original is saved into subFolder; the
        // thumbnail still lands in "thumb".
        final String subUrl = url.replaceAll("[^\\w]", "");

        // 回调下载结果
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                listener.onImageLoader((Bitmap) msg.obj, url);
            }
        };

        // 一个新线程来下载图像
        getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("下载图片","下载-=="+url);
                    // 首先尝试使用新的下载方法
                    Bitmap bitmap = getBitmapFromUrlV2(url);

                    // 如果新方法失败，尝试旧方法
                    if (bitmap == null) {
                        Log.e("下载图片", "失败，使用老版本");
                        bitmap = getBitmapFromUrl(url);
                    }

                    if (bitmap != null) {
                        // 生成缩略图
                        Bitmap thumbBitmap = getThumb(bitmap);

                        // 保存原图和缩略图
                        try {
                            fileUtils.saveBitmap(subUrl, subFolder, bitmap);
                            if (thumbBitmap != null) {
                                fileUtils.saveBitmap("imageThumb_" + subUrl, "thumb", thumbBitmap);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // 加入到内存中一份
                        addBitmapToMemoryCache(subUrl, bitmap);

                        if (thumbBitmap != null) {
                            addBitmapToMemoryCache("imageThumb_" + subUrl, thumbBitmap);
                        }
                    }

                    // 把下载好的图加入到消息队列中
                    if (bitmap != null) {
                        Message msg = handler.obtainMessage();
                        msg.obj = bitmap;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 结果通过回调返回
        return null;
    }

    /**
     * Saves the original into subFolderName, but hands the listener the thumbnail built for
     * thumbnailType, or defaultImage when both fetches fail.
     */
    public Bitmap downloadImageReturnThumb(final String url, final String subFolderName,final ThumbnailUtils.ChatThumbnailType thumbnailType,
                                           Bitmap defaultImage,
                                           final onImageLoaderListener listener) {

        final String subUrl = url.replaceAll("[^\\w]", "");

        // 回调下载结果
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                listener.onImageLoader((Bitmap) msg.obj, url);
            }
        };

        // 一个新线程来下载图像
        getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 首先尝试使用新的下载方法
                    Bitmap bitmap = getBitmapFromUrlV2(url);

                    // 如果新方法失败，尝试旧方法
                    if (bitmap == null) {
                        Log.e("下载图片", "失败，使用老版本");
                        bitmap = getBitmapFromUrl(url);
                    }

                    Bitmap bm = null;
                    if (bitmap != null) {
                        // 生成缩略图
                        bm = getThumb(bitmap,thumbnailType);

                        // 保存原图和缩略图
                        try {
                            fileUtils.saveBitmap(subUrl, subFolderName, bitmap);
                            if (bm != null) {
                                fileUtils.saveBitmap("imageThumb_" + subUrl, "thumb", bm);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // 加入到内存中一份
                        addBitmapToMemoryCache(subUrl, bitmap);

                        if (bm != null) {
                            addBitmapToMemoryCache("imageThumb_" + subUrl, bm);
                        }
                    } else {
                        // When neither fetch succeeds the placeholder is posted instead, and
                        // nothing is saved or cached for it.
                        bm = defaultImage;
                    }

                    // 把缩略图加入到消息队列中
                    if (bm != null) {
                        // Posted only when bm is non-null, so a failed download with a null
                        // defaultImage, or a null thumbnail, produces no callback.
                        Message msg = handler.obtainMessage();
                        msg.obj = bm;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 结果通过回调返回
        return null;
    }

    public Bitmap getThumb(Bitmap bitmap) {
        // Builds the thumbnail with size argument 300 and the IMAGE_MESSAGE type.
        return ThumbnailUtils.getChatThumbnail(bitmap, 300, ThumbnailUtils.ChatThumbnailType.IMAGE_MESSAGE);
    }

    public Bitmap getThumb(Bitmap bitmap,ThumbnailUtils.ChatThumbnailType thumbnailType) {

        // A null thumbnailType falls back to IMAGE_MESSAGE, which makes this call match the
        // one-argument getThumb.
        return ThumbnailUtils.getChatThumbnail(bitmap, 300, thumbnailType==null? ThumbnailUtils.ChatThumbnailType.IMAGE_MESSAGE:thumbnailType);
    }

    /**
     * 下载图片
     *
     */
    public Bitmap downloadImageV2(final String url, Bitmap defaultImage,
                                  final onImageLoaderListener listener) {

        final String subUrl = url.replaceAll("[^\\w]", "");

        // 回调下载结果
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                listener.onImageLoader((Bitmap) msg.obj, url);
            }
        };

        // 一个新线程来下载图像
        getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 首先尝试使用新的下载方法
                    Bitmap bitmap = getBitmapFromUrlV2(url);

                    // 如果新方法失败，尝试旧方法
                    if (bitmap == null) {
                        Log.e("下载图片", "失败，使用老版本");
                        bitmap = getBitmapFromUrl(url);
                    }

                    // Unlike downloadImage, a failed fetch substitutes defaultImage, and that
                    // placeholder is then saved to disk and cached under this URL's key.
                    if (bitmap == null) {
                        bitmap = defaultImage;
                    }

                    // The message goes out before the save and even when bitmap is still null. The
                    // listener therefore fires once per call, may receive null, and can run before
                    // the file exists.
                    Message msg = handler.obtainMessage();
                    msg.obj = bitmap;
                    handler.sendMessage(msg);

                    if (bitmap != null) {
                        // 保存到本地
                        try {
                            fileUtils.saveBitmap(subUrl, bitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // 加入到内存中一份
                        addBitmapToMemoryCache(subUrl, bitmap);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Always null; the image arrives through the listener.
        return null;
    }

    /**
     * 下载图片
     *
     */
    public Bitmap downloadImageV3(final String url, Bitmap defaultImage,
                                  final onImageLoaderV2Listener listener) {

        final String subUrl = url.replaceAll("[^\\w]", "");

        // 回调下载结果和本地路径
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // localPath is null when nothing was saved: a null bitmap, or an IOException from
                // saveBitmap, leaves the Bundle key unset.
                listener.onImageLoader((Bitmap) msg.obj, url,msg.getData().getString("localPath"));
            }
        };

        // 一个新线程来下载图像
        getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 首先尝试使用新的下载方法
                    Bitmap bitmap = getBitmapFromUrlV2(url);

                    // 如果新方法失败，尝试旧方法
                    if (bitmap == null) {
                        Log.e("下载图片", "失败，使用老版本");
                        bitmap = getBitmapFromUrl(url);
                    }

                    if (bitmap == null) {
                        bitmap = defaultImage;
                    }

                    // Sending waits until after the save so the path can travel in the message's
                    // data Bundle, which getData creates on first use.
                    Message msg = handler.obtainMessage();
                    msg.obj = bitmap;

                    if (bitmap != null) {
                        // 保存到本地
                        try {
                            String path = fileUtils.saveBitmap(subUrl, bitmap);
                            msg.getData().putString("localPath",path);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return null;
    }

    /**
     * 首先从内存中获取图片，在尝试从文件中获取
     *
     * @return
     */
    public Bitmap getBitmapFromFile(String url) {
        Bitmap bitmap = getBitmapFromMemCache(url);
        if (bitmap == null) {
            // If the disk read yields null, addBitmapToMemoryCache skips it and the method returns
            // null without caching anything.
            bitmap = fileUtils.getBitmap(url);
            // 得到本地图片，读入内存，
            addBitmapToMemoryCache(url, bitmap);
        }
        return bitmap;
    }

    /**
     * 首先从内存中获取图片，在尝试从文件中获取
     *
     * @return
     */
    public Bitmap getBitmapFromFile(String url,String subFolder) {
        // Memory is keyed by url alone while the disk read uses url and subFolder, so the same url
        // in two folders shares one memory entry.
        Bitmap bitmap = getBitmapFromMemCache(url);
        if (bitmap == null) {
            bitmap = fileUtils.getBitmap(url,subFolder);
            if (bitmap != null) {
                // 得到本地图片，读入内存，
                addBitmapToMemoryCache(url, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * 从文件中删除图片缓存及其缩略图,要url和子文件夹 ， 内存同时也要删除
     *
     * @return
     */
    public void removeBitmapCacheFromFile(String url,String subFolder) {

        // Drops the memory entry under the exact string passed. The download methods key their
        // entries by the sanitized URL, so only that form matches them.
        mMemoryCache.remove(url);

        String cachePath = MyApplication.getInstance().genImageFilePath(url,subFolder);

        File file = new File(cachePath);
        if (file.exists()){
            Log.e("refresh","delete file");
            file.delete();
        }else{
            Log.e("refresh","delete file not exist");
        }

        // Uses the same name and folder that the download methods pass to saveBitmap for
        // thumbnails: "imageThumb_" plus the key, in "thumb".
        String cachePathThumb = MyApplication.getInstance().genImageFilePath("imageThumb_"+url,"thumb");

        File fileThumb = new File(cachePathThumb);
        if (fileThumb.exists()){
            Log.e("refresh","delete thumbFile");
            fileThumb.delete();
        }else{
            Log.e("refresh","delete thumbFile not exist");
        }
    }

    /**
     * 从内存或缓存里面获取图片
     *
     *
     *
     * @return
     */
    public Bitmap showCacheBitmap(String url) {

        // A memory hit is returned directly. Otherwise a disk copy is used only if the file exists
        // and is non-empty, and it is read into memory on the way out.
        if (getBitmapFromMemCache(url) != null) {

            return getBitmapFromMemCache(url);

        } else if (fileUtils.isFileExists(url) && fileUtils.getFileSize(url) != 0) {

            Bitmap bitmap = fileUtils.getBitmap(url);

            if (bitmap == null) {
                Log.e("头像", "文件缓存为空" + url);
            }

            // A null decode is logged above and not cached, so the next call reads the disk again.
            addBitmapToMemoryCache(url, bitmap);

            return bitmap;

        }

        return null;
    }

    /**
     * 获取网络图片根据路径
     *
     * @param imageUrl
     * @return
     */
    private Bitmap getBitmapFromUrl(String imageUrl) {
        // Returns null when the URL is malformed, when opening or reading the stream throws, or
        // when BitmapFactory cannot decode the data.
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            URL url = new URL(imageUrl);
            is = url.openStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream on the exception path, where the close inside the try block was
            // skipped.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * V2版本的图片下载方法，包含重试机制和完整性检查
     *
     * @param imageUrl 图片URL
     * @return 下载的Bitmap，失败时返回null
     */
    private Bitmap getBitmapFromUrlV2(String imageUrl) {
        // Creates a new ImageDownloadUtil per call and passes 3 as the retry count. The listener
        // only logs, so the returned Bitmap is the sole result, and any thrown exception becomes
        // null, which sends callers to the fallback.
        try {
            ImageDownloadUtil downloader = new ImageDownloadUtil();
            
            // 带重试的下载
            return downloader.getOriginalBitmapFromUrlWithRetry(
                imageUrl, 
                3,
                new ImageDownloadUtil.EnhancedDownloadListener() {
                    
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // 下载成功，验证通过
                        Log.d("Download", "Download completed and verified successfully");
                    }
                    
                    @Override
                    public void onError(ImageDownloadUtil.DownloadError error, String message) {
                        // 只记录完整性检查失败
                        if (error == ImageDownloadUtil.DownloadError.INTEGRITY_CHECK_FAILED) {
                            Log.w("Download", "File integrity check failed: " + message);
                        }
                    }
                    
                    @Override
                    public void onProgress(int progress, long downloadedBytes, long totalBytes) {
                    }
                    
                    @Override
                    public void onRetry(int attempt, int remainingRetries) {
                    }
                });
                
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Callback for the downloadImage variants. It is invoked through the Handler on the thread
     * that started the download, and gets the original URL rather than the sanitized key.
     */
    public interface onImageLoaderListener {
        void onImageLoader(Bitmap bitmap, String url);
    }

    /**
     * Used by downloadImageV3; it also carries the saved file path, or null when no file was
     * written.
     */
    public interface onImageLoaderV2Listener {
        void onImageLoader(Bitmap bitmap, String url,String localPath);
    }

    public synchronized void cancelTask() {
        if (mImageThreadPool != null) {
            // shutdownNow interrupts running downloads and discards queued ones, and clearing the
            // field lets getThreadPool build a new pool on the next download.
            mImageThreadPool.shutdownNow();
            mImageThreadPool = null;
        }
    }

}
