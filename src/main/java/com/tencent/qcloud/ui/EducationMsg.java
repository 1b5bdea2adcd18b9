/*
 * Shows an article card with message text, title, a summary cut to 25 characters and an optional
 * picture. downloadPic finds the picture in three steps. It first checks the shared ImageCache
 * under the MD5 of the URL, then a file in the app's article folder. If both miss, it starts a
 * DownloadPicThread. That thread posts message 30 to MyHandler, which calls refreshPic on the
 * handler's thread. The picture view stays invisible until one of these steps sets a bitmap.
 */
package com.tencent.qcloud.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.UtilString;
import com.tencent.mid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

@SuppressLint("InflateParams")
public class EducationMsg extends RelativeLayout {
    private static final String TAG = "EducationMsg";
    /**
     * Created in the constructor before any download is started, because DownloadPicThread posts
     * to this handler.
     */
    private Handler handler;
    /**
     * Kept so refreshPic can run the lookup again for the same path.
     */
    private String pic;
    private TextView msgTV;
    private TextView titleTV;
    private TextView summaryTV;
    private ImageView picIV;
    private RelativeLayout contentRL;

    public EducationMsg(Context context, String value, String title, String summary, String pic) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.view_education_msg, this);
        handler = new MyHandler(this);
        this.pic = pic;
        msgTV = findViewById(R.id.tv_msg);
        summaryTV = findViewById(R.id.tv_summary);
        picIV = findViewById(R.id.iv_pic);
        contentRL = findViewById(R.id.rl_content);

        // Any exception while filling the views is printed and swallowed, so the card still
        // appears with whatever was set before the failure.
        try {
            titleTV = findViewById(R.id.tv_title);
            if (!TextUtils.isEmpty(value)) {

                msgTV.setText(value);
            }

            if (!TextUtils.isEmpty(title)) {
                titleTV.setText(title);
            }
            if (!TextUtils.isEmpty(summary)) {
                // A summary longer than 25 characters keeps its first 25 and gains "...". For
                // example, 30 characters are shown as 28.
                if (summary.length() > 25) {
                    summary = summary.substring(0, 25) + "...";
                }
                summaryTV.setText(summary);
                summaryTV.setVisibility(View.VISIBLE);
            } else {
                summaryTV.setVisibility(View.INVISIBLE);
            }
            if (!TextUtils.isEmpty(pic)) {
                // INVISIBLE rather than GONE keeps the picture's space in the layout while it
                // loads.
                picIV.setVisibility(View.INVISIBLE);
                downloadPic(picIV, pic);
            } else {
                //没有图片
                picIV.setVisibility(View.GONE);
            }
            // The content area is hidden only when both the summary and the picture are empty. A
            // shortened summary still counts as present.
            if (TextUtils.isEmpty(summary) && TextUtils.isEmpty(pic)) {
                contentRL.setVisibility(View.GONE);
            } else {
                contentRL.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the handler after a download succeeds, so the image is looked up again, now from
     * the cache.
     */
    private void refreshPic() {
        if (!TextUtils.isEmpty(pic)) {
            picIV.setVisibility(View.VISIBLE);
            downloadPic(picIV, pic);
        }
    }

    /**
     * Makes sure the article folder exists, then forms the local path from the URL's substring
     * from its last slash onward. A URL with no slash makes that substring call throw, which the
     * catch below prints. Only the download address gets the fixed image host prepended when
     * "http" is absent.
     */
    private void downloadPic(ImageView imageView, String url) {
        try {
            if (!Util.isEmpty(url)) {
                String sdcard = MyApplication.getInstance().getFileFolder("/.anan");
                String dir = sdcard + "/article/";
                File dirFile = new File(dir);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                String uriPath = dir + url.substring(url.lastIndexOf("/"));
                String fullUrl = url;
                if (url.indexOf("http") < 0) {
                    fullUrl = "https://images.clinic-app.example" + url;
                }
                File file = new File(uriPath);
                // The key is the MD5 of the URL exactly as passed in, before any host prefix is
                // added.
                String cacheDir = UtilString.md5(url);
                if (ImageCache.getInstance().getBitmap(cacheDir) != null) {
                    imageView.setImageBitmap(ImageCache.getInstance().getBitmap(cacheDir));
                    imageView.setVisibility(View.VISIBLE);
                } else if (file.exists()) {
                    // A file found on disk is decoded and cached under its file path, then read
                    // back from the cache with that same key.
                    ImageCache.getInstance().save(uriPath, BitmapUtil.getBitmap(uriPath));
                    imageView.setImageBitmap(ImageCache.getInstance().getBitmap(uriPath));
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    // The download is cached under md5(url), where the refresh looks first, and
                    // saved at the file path.
                    new DownloadPicThread(cacheDir, fullUrl, uriPath).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the card only through a WeakReference, so a pending message does not keep the view
     * alive.
     */
    static class MyHandler extends Handler {
        WeakReference<EducationMsg> mActivity;

        MyHandler(EducationMsg act) {
            mActivity = new WeakReference<EducationMsg>(act);
        }

        @Override public void handleMessage(android.os.Message msg) {
            // get() returns null once the card has been garbage-collected.
            EducationMsg educationMsg = mActivity.get();
            switch (msg.what) {
                // Message 30 is sent by DownloadPicThread when its download worked.
                case 30:
                    educationMsg.refreshPic();

                default:
                    break;
            }
        }
    }

    /**
     * A non-static inner class, so it can post to the outer card's handler. Each downloadPic call
     * that misses both the cache and the file starts a new thread.
     */
    private class DownloadPicThread extends Thread {
        private String cacheKey;
        private String url;
        private String filePath;

        public DownloadPicThread(String cacheKey, String url, String filePath) {
            this.cacheKey = cacheKey;
            this.url = url;
            this.filePath = filePath;
        }

        /**
         * Decodes the stream, then shrinks the image to 144x144 when either side exceeds 250
         * pixels. For example, 300x200 becomes 144x144, while 250x250 is kept as it is. The result
         * is saved in ImageCache under cacheKey.
         */
        @Override public void run() {
            InputStream in = null;
            Bitmap bitmap = null;
            try {
                URL url1 = new URL(url);
                in = url1.openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                if (bitmap.getWidth() > 250 || bitmap.getHeight() > 250) {
                    Bitmap bitmapBuf = Bitmap.createScaledBitmap(bitmap, 144, 144, true);
                    bitmap.recycle();
                    bitmap = bitmapBuf;
                }
                ImageCache.getInstance().save(cacheKey, bitmap);
            } catch (Exception e) {
                // A stream that does not decode gives a null bitmap, so getWidth throws and lands
                // here. The URL is then recorded as a failed download in ImageCache.
                ImageCache.getInstance().recordDownloadFailure(url);
                e.printStackTrace();
            }
            // Sent only when a picture was read, so a failed download is not started again by the
            // refresh; the PNG is written to disk only after this message.
            if (bitmap != null) {
                handler.sendEmptyMessage(30);
            }
            // The priority is lowered only before the disk write that follows.
            setPriority(MIN_PRIORITY);
            Thread.yield();

            if (bitmap != null) {
                File file = new File(filePath);
                try {
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            super.run();
        }
    }
}
