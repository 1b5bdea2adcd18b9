/*
 * Measures an OkHttp request body in mebibytes; when the body reports an unknown length, it writes
 * the body into an in-memory okio Buffer to count the bytes.
 */
package com.cyvonor.util;

import okhttp3.RequestBody;

import okio.Buffer;

public class RequestBodyUtil {
    private static final String TAG = "RequestBodyUtil";

    public static double bytesToMB(long bytes) {
        //这里除以 1024^2 得到的是MiB，标准MB应该除以1000^2，这里直接使用MiB表示。
        return NumberUtils.numberFormat(bytes / (1024.0 * 1024.0), 2);
    }

    public static Double getRequestBodySizeMB(RequestBody requestBody) {
        try {
            // -1表示长度未知，需写入缓冲区计算
            long contentLength = requestBody.contentLength();
            if (-1L == contentLength) {
                Buffer buffer = new Buffer();
                // writeTo can throw IOException, and any failure makes the method return null
                // rather than a size.
                requestBody.writeTo(buffer);
                contentLength = buffer.size();
            }
            return bytesToMB(contentLength);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }


}
