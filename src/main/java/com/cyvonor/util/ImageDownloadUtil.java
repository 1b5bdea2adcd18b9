/*
 * Downloads an image over HTTP into a resume_ file in the app cache directory, checks the file,
 * and decodes it into a full-size ARGB_8888 Bitmap, reporting progress, retries and typed errors
 * to an optional listener. getOriginalBitmapFromUrlWithRetry checks the URL and connectivity, then
 * calls downloadOriginalBitmap up to maxRetries + 1 times, with jittered exponential waits between
 * tries. Each try looks for an earlier partial file keyed by an MD5 prefix of the URL; if one
 * exists, it asks the server for only the remaining bytes with a Range header. The finished file
 * must pass size, magic-number and readability checks before decoding. It is deleted after a
 * failed check or any decode attempt, while network failures leave it in place for the next try to
 * resume.
 */
package com.cyvonor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.cyvonor.application.MyApplication;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Keeps no instance state besides constants. The only shared state is the set of resume_ and .tmp
 * files in the cache directory reached through MyApplication.getContext(), which is also where
 * cleanupTempFiles looks.
 */
public class ImageDownloadUtil {
    private static final String TAG = "ImageDownloadUtil";

    /**
     * These are the kinds passed to EnhancedDownloadListener.onError. handleHttpError maps status
     * codes to the HTTP group, the download catch blocks pick TIMEOUT, NETWORK_ERROR, IO_ERROR or
     * OUT_OF_MEMORY, and the retry loop ends with MAX_RETRIES_EXCEEDED when every try returned
     * null.
     */
    public enum DownloadError {
        // 网络相关错误
        NETWORK_UNAVAILABLE,    // 网络不可用
        NETWORK_ERROR,          // 网络错误
        TIMEOUT,                // 超时

        // IO相关错误
        IO_ERROR,               // IO错误
        HTTP_ERROR,             // HTTP错误
        FILE_NOT_FOUND,         // 文件未找到
        ACCESS_DENIED,          // 访问拒绝
        AUTHENTICATION_REQUIRED, // 需要认证

        SERVER_ERROR,           // 服务器错误
        SERVER_UNAVAILABLE,     // 服务器不可用

        // 内存相关错误
        OUT_OF_MEMORY,          // 内存不足

        // 下载完整性错误
        INCOMPLETE_DOWNLOAD,    // 下载不完整
        MAX_RETRIES_EXCEEDED,   // 超过最大重试次数
        INTEGRITY_CHECK_FAILED, // 完整性检查失败

        // 解码相关错误
        DECODING_FAILED,        // 解码失败
        CORRUPTED_FILE,         // 文件损坏
        INVALID_IMAGE_FORMAT    // 无效的图像格式
    }

    /**
     * 增强的进度监听器接口
     */
    public interface EnhancedDownloadListener {
        /**
         * 下载进度更新
         *
         * @param percent   当前百分比
         * @param current   当前下载字节数
         * @param total     总字节数
         */
        void onProgress(int percent, long current, long total);

        /**
         * 下载完成
         *
         * @param bitmap 下载的位图
         */
        void onSuccess(Bitmap bitmap);

        /**
         * 下载失败
         *
         * @param error 错误类型
         * @param message 错误消息
         */
        void onError(DownloadError error, String message);

        /**
         * 下载重试
         *
         * @param attempt 当前尝试次数
         * @param maxAttempts 最大尝试次数
         */
        void onRetry(int attempt, int maxAttempts);
    }

    /**
     * 支持断点续传和智能重试的图片下载方法
     */
    public Bitmap getOriginalBitmapFromUrlWithRetry(String urlString,
                                                    int maxRetries,
                                                    EnhancedDownloadListener listener) {
        // An empty or null URL returns null at once with no listener callback, unlike the offline
        // case below, which reports NETWORK_UNAVAILABLE.
        if (TextUtils.isEmpty(urlString)) {
            Log.w(TAG, "URL is empty or null");
            return null;
        }

        // 检查网络状态
        if (!isNetworkAvailable()) {
            // Connectivity is checked only once, before the first try; later tries rely on the
            // network exceptions caught inside downloadOriginalBitmap.
            Log.w(TAG, "Network is not available");
            if (listener != null) {
                listener.onError(DownloadError.NETWORK_UNAVAILABLE, "Network not available");
            }
            return null;
        }

        Bitmap result = null;
        // attempt counts tries from 0; try 0 runs immediately and every later one waits first.
        // With maxRetries = 2 the loop makes tries 0, 1 and 2 (three downloads) and stops early on
        // the first non-null bitmap. A negative maxRetries makes no download and goes straight to
        // the MAX_RETRIES_EXCEEDED report.
        int attempt = 0;

        while (attempt <= maxRetries && result == null) {
            if (attempt > 0) {
                Log.d(TAG, "Retry attempt " + attempt + " for URL: " + urlString);
                if (listener != null) {
                    // onRetry receives the retry number (1 for the second try) together with
                    // maxRetries, not the total number of tries.
                    listener.onRetry(attempt, maxRetries);
                }

                // 指数退避策略（带随机抖动）
                long waitTime = calculateBackoffDelay(attempt);
                try {
                    Thread.sleep(waitTime);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that Thread.sleep cleared so callers can still
                    // see it. Leaving the loop here leaves result null, so the
                    // MAX_RETRIES_EXCEEDED report below still fires.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // Every null result is retried whatever its cause, including HTTP errors such as 404
            // and failed integrity or decoding checks. attempt is passed only for log messages.
            result = downloadOriginalBitmap(urlString, listener, attempt);
            attempt++;
        }

        if (result == null && listener != null) {
            // The listener has already had one onError per failed try, so a request that fails on
            // all three of its tries delivers four onError calls, the last being
            // MAX_RETRIES_EXCEEDED.
            listener.onError(DownloadError.MAX_RETRIES_EXCEEDED, "Failed after " + maxRetries + " retries");
        }

        return result;
    }

    /**
     * 执行实际的下载操作，支持断点续传
     */
    private Bitmap downloadOriginalBitmap(String urlString,
                                          EnhancedDownloadListener listener,
                                          int attempt) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        // These are declared outside the try so the finally block can close them on every return
        // path, including the early returns.
        HttpURLConnection conn = null;
        File tempFile = null;

        try {
            // 查找是否有可恢复的临时文件
            tempFile = findExistingTempFile(urlString);
            // A file listed by findExistingTempFile normally exists, so isResume means a partial
            // body for the same URL hash, from an earlier try or call, is on disk.
            boolean isResume = tempFile != null && tempFile.exists();
            long downloadedBytes = 0;

            if (isResume) {
                // downloadedBytes is the length of the partial file and becomes the Range start
                // offset; for a fresh download it stays 0.
                downloadedBytes = tempFile.length();
                Log.d(TAG, "Resuming download from byte: " + downloadedBytes);
            } else {
                // 创建新的临时文件
                tempFile = createTempFile(urlString);
            }

            // 创建连接
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            // A connect or read that exceeds these limits throws SocketTimeoutException, which is
            // handled below by keeping the partial file for resumption. The read limit applies to
            // each read, not to the whole transfer.
            conn.setConnectTimeout(30000); // 30秒连接超时
            conn.setReadTimeout(60000);    // 60秒读取超时
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36");

            // 设置断点续传请求头
            if (isResume && downloadedBytes > 0) {
                // For example, with 500 bytes already on disk the header is bytes=500-, asking for
                // byte 500 to the end. A zero-length leftover file sends no Range header, and the
                // 200 answer then takes the restart branch below.
                conn.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
            }

            conn.connect();
            // getResponseCode sends the request if it has not been sent yet and reads the status.
            // IOExceptions from DNS lookup, connecting or the status line land in the catch blocks
            // below.
            int responseCode = conn.getResponseCode();

            // 检查响应码
            if (isResume && responseCode == HttpURLConnection.HTTP_PARTIAL) {
                // 断点续传成功，继续下载
                Log.d(TAG, "Server supports range requests, resuming download");
            } else if (isResume && responseCode == HttpURLConnection.HTTP_OK) {
                // 服务器不支持断点续传，重新下载
                Log.d(TAG, "Server doesn't support range requests, restarting download");
                // A 200 answer to a Range request carries the whole body, so the partial file is
                // deleted, a new resume_ name is used and downloadedBytes is reset to 0. Appending
                // the full body after the old bytes would corrupt the image.
                boolean deleteSuccess = tempFile.delete();
                if (!deleteSuccess) {
                    Log.w(TAG, "Failed to delete temp file for restart");
                }
                tempFile = createTempFile(urlString);
                downloadedBytes = 0;
            } else if (responseCode != HttpURLConnection.HTTP_OK &&
                    responseCode != HttpURLConnection.HTTP_PARTIAL) {
                // Any status other than 200 or 206 is reported through handleHttpError and returns
                // null, leaving any partial file untouched. A 206 without a Range request falls
                // through and is downloaded like a 200.
                Log.w(TAG, "HTTP error response code: " + responseCode);
                handleHttpError(responseCode, listener);
                return null;
            }

            // 获取输入流
            inputStream = conn.getInputStream();
            // getContentLength gives -1 when the length is unknown or too big for an int; on a 206
            // it is the length of the remaining range only.
            int fileLength = conn.getContentLength();

            // 如果是断点续传，修正文件总长度
            if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                String contentRange = conn.getHeaderField("Content-Range");
                if (contentRange != null) {
                    String[] parts = contentRange.split("/");
                    if (parts.length > 1) {
                        try {
                            // Content-Range has the form bytes start-end/total, so the part after
                            // the slash is the full size. Example: bytes 500-1999/2000 with 500
                            // bytes on disk gives fileLength 2000 - 500 = 1500. A total of * fails
                            // parsing and keeps the Content-Length value.
                            fileLength = Integer.parseInt(parts[1]);
                            fileLength -= (int) downloadedBytes; // 减去已下载的部分
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "Failed to parse Content-Range: " + contentRange);
                        }
                    }
                }
            }

            Log.d(TAG, "Downloading image, content length: " + fileLength +
                    ", already downloaded: " + downloadedBytes);

            // 创建文件输出流
            fileOutputStream = new FileOutputStream(tempFile, isResume);

            // 下载数据
            byte[] buffer = new byte[8192];
            int bytesRead;
            long totalBytes = downloadedBytes;
            // Starting at 0 makes the first chunk always report progress. After that, a report
            // goes out only when more than 200 ms have passed since the last one.
            long lastProgressTime = 0;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // 检查线程中断
                if (Thread.currentThread().isInterrupted()) {
                    // An interrupt stops reading but not the method: the partial file still goes
                    // through the integrity checks below, which reject it when a Content-Length
                    // header shows it is short.
                    Log.d(TAG, "Download interrupted by thread");
                    break;
                }

                fileOutputStream.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;

                // 进度更新（避免过于频繁）
                if (listener != null && fileLength > 0) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastProgressTime > 200) { // 每200ms更新一次
                        // Progress is measured against the full size. Example: 500 bytes resumed,
                        // fileLength 1500 and totalBytes 1100 give 1100 * 100 / 2000 = 55. Nothing
                        // is reported when the length is unknown (fileLength -1 or 0), and the 200
                        // ms throttle means a closing 100 report is not guaranteed.
                        int progress = (int) ((totalBytes * 100L) / (fileLength + downloadedBytes));
                        listener.onProgress(progress, totalBytes, fileLength + downloadedBytes);
                        lastProgressTime = currentTime;
                    }
                }
            }

            // The output stream stays open until the finally block, so the written bytes are
            // flushed here before the checks below reopen the file for reading.
            fileOutputStream.flush();
            Log.d(TAG, "Download completed, total bytes: " + totalBytes);

            // 验证下载完整性
            if (!verifyDownloadIntegrity(tempFile, conn, downloadedBytes)) {
                Log.w(TAG, "Download integrity check failed");
                // A rejected file is deleted so the next try starts from byte 0 instead of
                // resuming a body that failed the checks.
                if (!tempFile.delete()) {
                    Log.w(TAG, "Failed to delete temp file after integrity check failure");
                }
                if (listener != null) {
                    listener.onError(DownloadError.INTEGRITY_CHECK_FAILED, "File integrity check failed");
                }
                return null;
            }

            // 从文件解码Bitmap
            Bitmap bitmap = decodeBitmapFromFileWithVerification(tempFile);
            if (bitmap != null) {
                // 成功下载并解码，删除临时文件
                boolean deleteSuccess = tempFile.delete();
                if (!deleteSuccess) {
                    Log.w(TAG, "Failed to delete temp file after successful download");
                }

                if (listener != null) {
                    listener.onSuccess(bitmap);
                }
                return bitmap;
            } else {
                // 解码失败，删除文件以便下次重新下载
                Log.w(TAG, "Bitmap decoding failed, file may be corrupted");
                if (!tempFile.delete()) {
                    Log.w(TAG, "Failed to delete temp file after decoding failure");
                }
                if (listener != null) {
                    listener.onError(DownloadError.DECODING_FAILED, "Failed to decode bitmap");
                }
                return null;
            }

        } catch (SocketTimeoutException e) {
            // Both socket catches must come before the IOException catch, because both exception
            // types are IOException subclasses and Java rejects a catch made unreachable by an
            // earlier broader one. None of the three deletes tempFile, so the next try finds it
            // and sends a Range header.
            Log.w(TAG, "Socket timeout during download (attempt " + attempt + ")", e);
            if (listener != null) {
                listener.onError(DownloadError.TIMEOUT, "Socket timeout");
            }
            // 保留部分下载的文件用于断点续传
            return null;

        } catch (SocketException e) {
            Log.w(TAG, "Socket error during download (attempt " + attempt + ")", e);
            if (listener != null) {
                listener.onError(DownloadError.NETWORK_ERROR, "Socket error: " + e.getMessage());
            }
            // 保留部分下载的文件用于断点续传
            return null;

        } catch (IOException e) {
            // Other IO failures, such as an unknown host or a stream broken mid-transfer, also
            // leave any partial file on disk for the next try.
            Log.w(TAG, "IO error during download (attempt " + attempt + ")", e);
            if (listener != null) {
                listener.onError(DownloadError.IO_ERROR, "IO error: " + e.getMessage());
            }
            return null;

        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory while decoding bitmap", e);
            if (listener != null) {
                listener.onError(DownloadError.OUT_OF_MEMORY, "Out of memory");
            }
            // 建议垃圾回收
            System.gc();
            return null;

        } finally {
            // 清理资源
            closeQuietly(inputStream);
            closeQuietly(fileOutputStream);
            // disconnect releases the connection on every exit, including the early HTTP-error
            // return and the exception paths.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 计算指数退避延迟时间（带抖动）
     */
    private long calculateBackoffDelay(int attempt) {
        // 基础延迟：1秒 * 2^(attempt-1)
        long baseDelay = 1000L * (1L << (attempt - 1));
        // 设置最大延迟为30秒
        long maxDelay = 30000L;

        // 添加随机抖动（0.1~0.3倍）
        double jitterFactor = 0.1 + (new Random().nextDouble() * 0.2);
        // The base delay doubles per retry and is capped at 30000 ms before the factor is applied,
        // so the wait is only a fraction of the base. Retry 1 gives 1000 ms scaled to 100–300 ms,
        // and retry 3 gives 4000 ms scaled to 400–1200 ms. From retry 6 on, the base is capped
        // (32000 becomes 30000), so waits are 3000–9000 ms.
        long jitteredDelay = (long) (Math.min(baseDelay, maxDelay) * jitterFactor);

        return jitteredDelay;
    }

    /**
     * 查找是否存在可用于断点续传的临时文件
     */
    private File findExistingTempFile(String urlString) {
        // Files are matched by the prefix resume_ plus the eight-character hash, so any file
        // createTempFile made for this URL is a candidate whatever its timestamp suffix. Different
        // URLs whose hashes share those eight characters would also match.
        String fileHash = generateFileHash(urlString);

        // listFiles returns null when the directory cannot be listed; the check below treats that
        // the same as finding no file.
        File cacheDir = MyApplication.getContext().getCacheDir();
        File[] files = cacheDir.listFiles((dir, name) ->
                name.startsWith("resume_" + fileHash));

        if (files != null && files.length > 0) {
            // 返回最新的临时文件
            Arrays.sort(files, (a, b) ->
                    Long.compare(b.lastModified(), a.lastModified()));
            // Files are sorted newest first by lastModified, so the most recently written partial
            // is resumed. Older matches stay on disk until cleanupTempFiles removes them.
            return files[0];
        }

        return null;
    }

    /**
     * 创建临时文件
     */
    private File createTempFile(String urlString) throws IOException {
        String fileHash = generateFileHash(urlString);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        // Only a File path is built here; nothing exists on disk until a FileOutputStream opens
        // it. The timestamp has one-second resolution, so two names made for the same URL within
        // one second are identical.
        String fileName = "resume_" + fileHash + "_" + timeStamp + ".tmp";

        File cacheDir = MyApplication.getContext().getCacheDir();
        return new File(cacheDir, fileName);
    }

    /**
     * 生成文件哈希用于标识
     */
    private String generateFileHash(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hashBytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            // MD5 yields 16 bytes, or 32 hex characters; only the first 8 characters (the first 4
            // bytes) are kept as the name key.
            return bytesToHex(hashBytes).substring(0, 8); // 使用前8位
        } catch (NoSuchAlgorithmException e) {
            // The fallback key is the decimal String.hashCode, which may start with a minus sign.
            return String.valueOf(input.hashCode());
        }
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // On a byte, %02x formats negative values in their unsigned two-digit form, so each
            // byte always becomes two lowercase hex characters; for example, -1 becomes ff.
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    /**
     * 检查网络状态
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                MyApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // A network that is still connecting counts as available; having no active network
            // yields false.
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        }
        // A null ConnectivityManager is treated as offline.
        return false;
    }

    /**
     * 处理HTTP错误
     */
    private void handleHttpError(int responseCode, EnhancedDownloadListener listener) {
        // Without a listener there is nobody to notify, so the mapping is skipped; the caller logs
        // and returns null either way.
        if (listener == null) return;

        DownloadError error;
        String message;

        switch (responseCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                error = DownloadError.AUTHENTICATION_REQUIRED;
                message = "Authentication required (401)";
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                error = DownloadError.ACCESS_DENIED;
                message = "Access denied (403)";
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                error = DownloadError.FILE_NOT_FOUND;
                message = "File not found (404)";
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                error = DownloadError.SERVER_ERROR;
                message = "Server error (500)";
                break;
            // Statuses 502, 503 and 504 share SERVER_UNAVAILABLE, and the actual code goes into
            // the message.
            case HttpURLConnection.HTTP_BAD_GATEWAY:
            case HttpURLConnection.HTTP_UNAVAILABLE:
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                error = DownloadError.SERVER_UNAVAILABLE;
                message = "Server unavailable (" + responseCode + ")";
                break;
            // Every other status outside 200 and 206, such as 400 or 416, ends up as HTTP_ERROR.
            default:
                error = DownloadError.HTTP_ERROR;
                message = "HTTP error: " + responseCode;
                break;
        }

        listener.onError(error, message);
    }

    /**
     * 清理过期的临时文件
     */
    public void cleanupTempFiles() {
        File cacheDir = MyApplication.getContext().getCacheDir();
        // This matches every .tmp file in the cache directory, not just the resume_ files this
        // class writes, so other .tmp files there are aged out by the same rule.
        File[] files = cacheDir.listFiles((dir, name) -> name.endsWith(".tmp"));

        if (files != null) {
            long now = System.currentTimeMillis();
            for (File file : files) {
                // 删除超过24小时的临时文件
                if (now - file.lastModified() > 24 * 60 * 60 * 1000) {
                    boolean deleteSuccess = file.delete();
                    if (!deleteSuccess) {
                        Log.w(TAG, "Failed to delete expired temp file: " + file.getName());
                    }
                }
            }
        }
    }

    private Bitmap decodeBitmapFromFile(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fis, null, options);

            closeQuietly(fis);

            // 重新打开文件流
            fis = new FileInputStream(file);

            // 检查图片尺寸
            final int MAX_DIMENSION = 10000; // 根据实际需求调整
            if (options.outWidth > MAX_DIMENSION || options.outHeight > MAX_DIMENSION) {
                Log.w(TAG, "Image dimensions too large: " + options.outWidth + "x" + options.outHeight);
                return null;
            }

            // 检查是否有足够的内存加载原图
            long estimatedMemory = estimateBitmapMemory(options);
            long availableMemory = Runtime.getRuntime().maxMemory() -
                    (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());

            if (estimatedMemory > availableMemory * 0.8) { // 预留20%的内存
                Log.w(TAG, "Insufficient memory for original image. " +
                        "Estimated: " + estimatedMemory + ", Available: " + availableMemory);
                return null;
            }

            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = 1; // 不进行采样缩放
            return BitmapFactory.decodeStream(fis, null, options);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Temp file not found", e);
            return null;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory while decoding bitmap from file", e);
            System.gc();
            return null;
        } finally {
            closeQuietly(fis);
        }
    }

    private void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                // Close failures are logged and swallowed, so cleanup in finally blocks cannot
                // replace the method's result or exception.
                stream.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close stream", e);
            }
        }
    }

    private long estimateBitmapMemory(BitmapFactory.Options options) {
        int bytesPerPixel = getBytesPerPixel(options.inPreferredConfig);
        // Width is widened to long before the multiplication so the product cannot overflow int.
        // Example: 4000 x 3000 at 4 bytes per pixel estimates 48,000,000 bytes.
        return (long) options.outWidth * options.outHeight * bytesPerPixel;
    }

    private int getBytesPerPixel(Bitmap.Config config) {
        // Any config not listed here counts as 4 bytes per pixel, the same as ARGB_8888.
        switch (config) {
            case ALPHA_8:
                return 1;
            case RGB_565:
            case ARGB_4444:
                return 2;
            case ARGB_8888:
            default:
                return 4;
        }
    }

    /**
     * 验证下载文件的完整性
     */
    private boolean verifyDownloadIntegrity(File file, HttpURLConnection conn,
                                            long actualBytes) {
        // file is the resume_ file just written, and a missing file fails before any check. The
        // checks below run in the order size, header, readability, and the first false ends the
        // method without running the rest.
        if (file == null || !file.exists()) {
            Log.w(TAG, "Temp file does not exist for integrity check");
            return false;
        }

        // fileSize is used only in the success log; each check reads the file length or content
        // itself.
        long fileSize = file.length();

        // 检查文件大小
        if (!verifyFileSize(file, conn, actualBytes)) return false;

        // 检查文件头（魔数）
        if (!verifyImageFileHeader(file)) return false;

        // 检查文件是否可以读取
        if (!verifyFileReadability(file)) return false;

        Log.d(TAG, "Download integrity check passed, file size: " + fileSize);
        return true;
    }

    /**
     * 验证文件大小
     */
    private boolean verifyFileSize(File file, HttpURLConnection conn,
                                   long expectedBytes) {
        // expectedBytes here is the number of bytes on disk before the request, not an expected
        // total.
        long actualSize = file.length();

        // 从HTTP头获取预期大小
        String contentLengthHeader = conn.getHeaderField("Content-Length");
        if (contentLengthHeader != null) {
            try {
                // On a 200, Content-Length is the full size; on a 206 it covers only the remaining
                // range, so the earlier bytes are added back. Example: 500 bytes on disk plus a
                // Content-Length of 1500 expects 2000 bytes in the file.
                long expectedSize = Long.parseLong(contentLengthHeader);

                // 如果是断点续传，需要加上已下载的字节数
                if (expectedBytes > 0) {
                    expectedSize += expectedBytes;
                }

                if (actualSize != expectedSize) {
                    Log.w(TAG, "File size mismatch. Expected: " + expectedSize +
                            ", Actual: " + actualSize);
                    return false;
                } else {
                    Log.d(TAG, "File size matches expected: " + actualSize);
                }
            } catch (NumberFormatException e) {
                // An unparsable Content-Length is only logged. A missing or unparsable header
                // skips the exact-size comparison and leaves only the bounds below.
                Log.w(TAG, "Failed to parse Content-Length: " + contentLengthHeader);
            }
        }

        // 基本大小检查
        if (actualSize == 0) {
            Log.w(TAG, "Downloaded file is empty");
            return false;
        }

        // The accepted size range is 1024 to 52,428,800 bytes (50 * 1024 * 1024), inclusive;
        // anything outside it fails the integrity check.
        if (actualSize < 1024) { // 小于1KB显然不是图片
            Log.w(TAG, "File size too small for an image: " + actualSize + " bytes");
            return false;
        }

        // 检查是否超过最大限制（50MB）
        final long MAX_FILE_SIZE = 50 * 1024 * 1024; // 50MB
        if (actualSize > MAX_FILE_SIZE) {
            Log.w(TAG, "File size too large: " + actualSize + " bytes");
            return false;
        }

        return true;
    }

    /**
     * 验证图片文件头
     */
    private boolean verifyImageFileHeader(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] header = new byte[12]; // 读取前12字节用于检测
            int bytesRead = fis.read(header);

            // Getting fewer than 12 bytes fails the check for every format, although only the WebP
            // test reads beyond byte 7.
            if (bytesRead < 12) {
                Log.w(TAG, "File too small to read image header");
                return false;
            }

            // 检查常见的图片格式魔数
            if (isJPEG(header) || isPNG(header) || isGIF(header) ||
                    isWebP(header) || isBMP(header)) {
                Log.d(TAG, "Valid image header detected");
                return true;
            }

            // Unrecognized content falls back to the file name. Names from createTempFile end in
            // .tmp, so for those files this fallback returns false and the check fails.
            Log.w(TAG, "Unrecognized image format or corrupted file");

            // 即使无法识别格式，也检查文件扩展名作为备用方案
            return hasImageExtension(file.getName());
        } catch (IOException e) {
            Log.w(TAG, "Error reading file header", e);
            return false;
        } finally {
            closeQuietly(fis);
        }
    }

    /**
     * JPEG格式检测
     * 文件头前3字节为 FF D8 FF
     */
    private boolean isJPEG(byte[] header) {
        // Java bytes are signed, so each one is masked with 0xFF to compare it as a value from 0
        // to 255.
        return (header[0] & 0xFF) == 0xFF &&
                (header[1] & 0xFF) == 0xD8 &&
                (header[2] & 0xFF) == 0xFF;
    }

    /**
     * PNG格式检测
     * 文件头前8字节
     * 89 50 4E 47 0D 0A 1A 0A
     * (89, "PNG", 0D 0A, 1A, 0A)
     */
    private boolean isPNG(byte[] header) {
        // 0x89 does not fit in a signed byte, so the constant is cast to byte (-119) for the
        // comparison; the other constants are below 0x80 and compare directly.
        return header[0] == (byte) 0x89 &&
                header[1] == 0x50 &&
                header[2] == 0x4E &&
                header[3] == 0x47 &&
                header[4] == 0x0D &&
                header[5] == 0x0A &&
                header[6] == 0x1A &&
                header[7] == 0x0A;
    }

    /**
     * GIF格式检测
     * GIF87a或GIF89a
     * "GIF" 的ASCII码(0x47 0x49 0x46)
     * 47 49 46 38
     */
    private boolean isGIF(byte[] header) {
        return header[0] == 0x47 &&
                header[1] == 0x49 &&
                header[2] == 0x46 &&
                header[3] == 0x38;
    }

    /**
     * WebP格式检测
     * "RIFF" (52 49 46 46) 和 "WEBP" (57 45 42 50)
     */
    private boolean isWebP(byte[] header) {
        // Bytes 4–7 hold the RIFF chunk size and are skipped; the WEBP tag sits at offsets 8–11,
        // which is why the header buffer is 12 bytes long.
        return header[0] == 0x52 && header[1] == 0x49 &&
                header[2] == 0x46 && header[3] == 0x46 &&
                header[8] == 0x57 && header[9] == 0x45 &&
                header[10] == 0x42 && header[11] == 0x50;
    }

    /**
     * BMP格式检测
     * 前2字节“BM”
     */
    private boolean isBMP(byte[] header) {
        // Only two bytes are tested, so any file starting with those two characters passes as BMP.
        return header[0] == 0x42 && header[1] == 0x4D;
    }

    /**
     * 检查文件扩展名作为备用验证
     */
    private boolean hasImageExtension(String fileName) {
        if (fileName == null) return false;

        String lowerName = fileName.toLowerCase();
        // The match is case-insensitive and looks only at how the name ends.
        return lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") ||
                lowerName.endsWith(".png") || lowerName.endsWith(".gif") ||
                lowerName.endsWith(".webp") || lowerName.endsWith(".bmp");
    }

    /**
     * 验证文件可读性
     */
    private boolean verifyFileReadability(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int bytesRead;
            long totalRead = 0;

            while ((bytesRead = fis.read(buffer)) != -1) {
                totalRead += bytesRead;

                // Reading stops at the first chunk that pushes the total past 1,048,576 bytes, so
                // with full 8192-byte chunks at most 1,056,768 bytes are read; a shorter file is
                // read to its end.
                if (totalRead > 1024 * 1024) { // 读取超过1MB就停止
                    break;
                }
            }

            Log.d(TAG, "File readability check passed, read " + totalRead + " bytes");
            // Only an IOException fails this check; the bytes read are not inspected.
            return true;

        } catch (IOException e) {
            Log.w(TAG, "File readability check failed", e);
            return false;
        } finally {
            closeQuietly(fis);
        }
    }

    /**
     * 增强的Bitmap解码方法，包含更多验证
     */
    private Bitmap decodeBitmapFromFileWithVerification(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // 首先获取图片尺寸信息
            BitmapFactory.decodeStream(fis, null, options);

            // With inJustDecodeBounds the decode returns no bitmap and only fills outWidth and
            // outHeight, which are set to -1 when the data cannot be parsed; this test catches
            // that case.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                Log.w(TAG, "Invalid image dimensions: " + options.outWidth + "x" + options.outHeight);
                return null;
            }

            // The 10000-pixel limit applies to each side separately, so 10000 x 10000 passes and
            // 10001 x 10 fails.
            if (options.outWidth > 10000 || options.outHeight > 10000) {
                Log.w(TAG, "Image dimensions too large: " + options.outWidth + "x" + options.outHeight);
                return null;
            }

            closeQuietly(fis);
            // The bounds pass consumed the stream, so the file is reopened to decode from byte 0.
            fis = new FileInputStream(file);

            // 检查内存使用
            long estimatedMemory = estimateBitmapMemory(options);
            // The estimate uses the default ARGB_8888 (4 bytes per pixel), because
            // inPreferredConfig is not set yet. Free heap is maxMemory minus what is in use, and
            // the image may need at most 80% of it. Example: a 4000 x 3000 image needs 48,000,000
            // bytes, so it is refused when less than 60,000,000 bytes are free.
            long availableMemory = Runtime.getRuntime().maxMemory() -
                    (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());

            if (estimatedMemory > availableMemory * 0.8) {
                Log.w(TAG, "Insufficient memory for original image. " +
                        "Estimated: " + estimatedMemory + ", Available: " + availableMemory);
                return null;
            }

            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // inSampleSize 1 decodes at full resolution, so the memory used matches the estimate
            // above.
            options.inSampleSize = 1;

            Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);

            if (bitmap == null) {
                Log.w(TAG, "BitmapFactory.decodeStream returned null");
                return null;
            }

            // 验证解码后的图片
            if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                Log.w(TAG, "Decoded bitmap has invalid dimensions");
                // recycle frees the pixel memory at once, since this bitmap is never handed out.
                bitmap.recycle();
                return null;
            }

            Log.d(TAG, "Successfully decoded bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            return bitmap;

        } catch (FileNotFoundException e) {
            Log.e(TAG, "Temp file not found for decoding", e);
            return null;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory while decoding bitmap from file", e);
            // The OutOfMemoryError is caught here, so a decode that runs out of memory reaches
            // downloadOriginalBitmap as null and is reported as DECODING_FAILED rather than
            // OUT_OF_MEMORY.
            System.gc();
            return null;
        } finally {
            closeQuietly(fis);
        }
    }

    /**
     * 计算文件的MD5哈希值
     */
    private String calculateFileMD5(File file) {
        FileInputStream fis = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int bytesRead;

            while ((bytesRead = fis.read(buffer)) != -1) {
                md.update(buffer, 0, bytesRead);
            }

            byte[] hashBytes = md.digest();
            return bytesToHex(hashBytes);

        } catch (Exception e) {
            Log.w(TAG, "Failed to calculate MD5", e);
            return null;
        } finally {
            closeQuietly(fis);
        }
    }
}
