// Stand-in for the afinal library (net.tsz.afinal): FinalBitmap loads an image (http/https URL or file path)
// on a background thread with BitmapFactory and sets it on the ImageView on the main thread; on failure the
// ImageView is left as it is.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FinalBitmap {
    private static final String TAG = "FinalBitmap";
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "FinalBitmap");
            t.setDaemon(true);
            return t;
        }
    });
    /** The last uri asked for each view, so a recycled list row does not get an older image. */
    private static final Map<ImageView, String> PENDING = new WeakHashMap<ImageView, String>();

    private FinalBitmap() {
    }

    /**
     * The context is ignored, while afinal uses it to place its disk cache.
     */
    public static FinalBitmap create(Context context) {
        return new FinalBitmap();
    }

    public void display(final ImageView imageView, final String uri) {
        if (imageView == null || uri == null) {
            return;
        }
        synchronized (PENDING) {
            PENDING.put(imageView, uri);
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Each call loads and decodes the image again. afinal's FinalBitmap keeps memory
                // and disk caches, so a repeated uri is served from them.
                final Bitmap bitmap = load(uri);
                if (bitmap == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (PENDING) {
                            if (!uri.equals(PENDING.get(imageView))) {
                                return;
                            }
                            PENDING.remove(imageView);
                        }
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private static Bitmap load(String uri) {
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                try {
                    InputStream in = conn.getInputStream();
                    try {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } finally {
                    conn.disconnect();
                }
            }
            return BitmapFactory.decodeFile(uri.startsWith("file://") ? uri.substring(7) : uri);
        } catch (Exception e) {
            Log.w(TAG, "cannot load " + uri, e);
            return null;
        }
    }
}
