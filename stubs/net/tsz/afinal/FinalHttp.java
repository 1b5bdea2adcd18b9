// Stand-in for the afinal library (net.tsz.afinal): FinalHttp, HTTP GET/POST (form) and file download over
// java.net.HttpURLConnection. Asynchronous calls run on a background thread and report to the AjaxCallBack
// on the main thread: onSuccess gets the response text (String) or, for download, the written File.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FinalHttp {
    private static final String TAG = "FinalHttp";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "FinalHttp");
            t.setDaemon(true);
            return t;
        }
    });

    private int timeout = 10000;
    private int retryCount = 0;

    /** Connect and read timeout in milliseconds. */
    public void configTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** How many more times a request is tried after an I/O error (not after an HTTP error status). */
    public void configRequestExecutionRetryCount(int count) {
        this.retryCount = count;
    }

    public <T> void get(String url, AjaxCallBack<T> callBack) {
        async(url, null, null, callBack);
    }

    public <T> void post(String url, AjaxParams params, AjaxCallBack<T> callBack) {
        async(url, params == null ? "" : params.getParamString(), null, callBack);
    }

    /** Saves the response to target (replacing it); a partly written file is removed on failure. */
    public void download(String url, String target, AjaxCallBack<File> callBack) {
        async(url, null, new File(target), callBack);
    }

    /** The response text, or null when the request failed. */
    public Object getSync(String url) {
        return sync(url, null);
    }

    /** The response text, or null when the request failed. */
    public Object postSync(String url, AjaxParams params) {
        return sync(url, params == null ? "" : params.getParamString());
    }

    private Object sync(String url, String form) {
        try {
            return request(url, form, null, null);
        } catch (Exception e) {
            Log.e(TAG, "request failed: " + url, e);
            return null;
        }
    }

    private <T> void async(final String url, final String form, final File target, final AjaxCallBack<T> callBack) {
        onMain(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Object result = request(url, form, target, callBack);
                    onMain(new Runnable() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void run() {
                            callBack.onSuccess((T) result);
                        }
                    });
                } catch (final Exception e) {
                    if (target != null) {
                        target.delete();
                    }
                    final int code = e instanceof HttpStatusException ? ((HttpStatusException) e).code : 0;
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(e, code, e.getMessage());
                        }
                    });
                }
            }
        });
    }

    private Object request(String url, String form, File target, AjaxCallBack<?> progress) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt <= retryCount; attempt++) {
            try {
                return requestOnce(url, form, target, progress);
            } catch (HttpStatusException e) {
                throw e;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    private Object requestOnce(String url, String form, File target, final AjaxCallBack<?> progress)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            if (form != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(form.getBytes("UTF-8"));
                } finally {
                    os.close();
                }
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new HttpStatusException(code, code + " " + conn.getResponseMessage() + ": " + url);
            }
            final long total = conn.getContentLength();
            if (target != null && target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            OutputStream out = target != null ? new FileOutputStream(target) : new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            try {
                byte[] buf = new byte[8192];
                long done = 0;
                long lastReport = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Progress is reported about once a second to every callback. afinal calls
                    // onLoading only when the callback has turned progress on, and at the rate it
                    // set.
                    if (progress != null && now - lastReport >= 1000) {
                        lastReport = now;
                        reportLoading(progress, total, done);
                    }
                }
                if (progress != null) {
                    reportLoading(progress, total, done);
                }
            } finally {
                in.close();
                out.close();
            }
            if (target != null) {
                return target;
            }
            return new String(((ByteArrayOutputStream) out).toByteArray(), charset(conn.getContentType()));
        } finally {
            conn.disconnect();
        }
    }

    private static void reportLoading(final AjaxCallBack<?> callBack, final long count, final long current) {
        onMain(new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(count, current);
            }
        });
    }

    private static String charset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring(8).replace("\"", "");
                }
            }
        }
        return "UTF-8";
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static class HttpStatusException extends IOException {
        final int code;

        HttpStatusException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
