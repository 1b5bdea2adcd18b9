/*
 * Uploads a local file as one multipart/form-data part named userFile over HttpURLConnection and
 * returns the server's reply as text. All three upload methods write the same body: a boundary
 * line, the Content-Disposition header, a blank line, the file bytes, then a CRLF and the closing
 * boundary. uploadFile and uploadForumPicFile return an empty string on any exception.
 * uploadForumPicFileV2 instead checks the file, sets timeouts, checks the status code and throws.
 * uploadForumPicFile may replace a large image with a downsampled JPEG before sending, and two
 * private readers turn the response into a String.
 */
package com.cyvonor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FileUploadUtil {

    public static String uploadFile(String serverUrl, String localPath, String userFile) {

        // This boundary must match the one declared in Content-Type. It is written with a --
        // prefix before the part and with -- on both sides at the end.
        final String newLine = "\r\n";
        final String boundaryPrefix = "--";
        final String boundary = "*****";
        HttpURLConnection httpURLConnection;
        String str = "";
        try {
            URL url = new URL(serverUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("Charset", "UTF-8");
            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
            // Getting the output stream connects, so every request property must be set before
            // this line.
            DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
            // writeBytes keeps only the low byte of each char, so userFile arrives intact only
            // when every char is at most U+00FF.
            dataOutputStream.writeBytes(boundaryPrefix + boundary + newLine);
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"userFile\";filename=\"" + userFile + "\"" + newLine);
            dataOutputStream.writeBytes(newLine);
            FileInputStream fileInputStream = new FileInputStream(localPath);//文件输入流
            byte[] buf = new byte[1024];
            int len;//缓冲区
            while ((len = fileInputStream.read(buf)) != -1) {
                dataOutputStream.write(buf, 0, len);
            }

            // The CRLF ends the file data and the boundary with a trailing -- closes the body.
            dataOutputStream.writeBytes(newLine);
            dataOutputStream.writeBytes(boundaryPrefix + boundary + boundaryPrefix + newLine);
            fileInputStream.close();
            dataOutputStream.flush();
            // Reading the reply sends the request. On a 4xx or 5xx status getInputStream throws,
            // and the catch below returns an empty string, the same as an empty reply.
            str = readUtf8(httpURLConnection.getInputStream()).trim();//去掉首尾的空格

            dataOutputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
            str = "";
        }
        return str;
    }


    /**
     * 论坛发帖图片上传
     */

    public static String uploadForumPicFile(String serverUrl, String localPath, String userFile) {

        final String newLine = "\r\n";
        final String boundaryPrefix = "--";
        final String boundary = "*****";
        HttpURLConnection httpURLConnection;
        String str = "";
        Boolean aBoolean;
        double lengthOfFile = 0;
        //获取临时文件大小
        File file = new File(localPath);
        // Computed for logging only; File.length() is 0 for a missing file.
        lengthOfFile = (file.length() / 1024.0);
        Log.e("bitmapSize==", "临时文件大小1111: " + lengthOfFile + " KB");


        try {
            URL url = new URL(serverUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("Charset", "UTF-8");
            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
            DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
            dataOutputStream.writeBytes(boundaryPrefix + boundary + newLine);
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"userFile\";filename=\"" + userFile + "\"" + newLine);
            dataOutputStream.writeBytes(newLine);


            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding reads just the image header: decodeFile returns null and fills
            // outWidth and outHeight, which are -1 if the file cannot be decoded.
            options.inJustDecodeBounds = true;
            // 获取这个图片的宽和高，注意此处的bitmap为null
            BitmapFactory.decodeFile(localPath, options);
            int mWidth = options.outWidth;
            int mHeight = options.outHeight;
            int inSampleSize = 1;

            // Doubles inSampleSize until either side divided by it is at most 2000, so only images
            // with both sides above 2000 shrink. For example, 5000x3000 stops at 2 (2500x1500),
            // while 4000x1500 stops at 1 and is sent as is.
            while (true) {
                if (mWidth / inSampleSize <= 2000 || mHeight / inSampleSize <= 2000)
                    break;
                inSampleSize *= 2;
            }

            // 如果图片的大小小于约定值，返回true
            aBoolean = (inSampleSize <= 1);


            if (!aBoolean) {

                try {
                    int heigth = mHeight / inSampleSize;
                    int width = mWidth / inSampleSize;
                    options = new BitmapFactory.Options();
                    // A fresh Options with inJustDecodeBounds false decodes real pixels at
                    // 1/inSampleSize per side.
                    options.inSampleSize = inSampleSize;
                    // 완전히 decode한다.
                    options.inJustDecodeBounds = false;

                    options.outHeight = heigth;
                    options.outWidth = width;

                    Bitmap bitmap = BitmapFactory.decodeFile(localPath, options);
                    try {
                        //第一个参数为需要压缩的格式，第二个参数为压缩后图片保存的质量，第三个参数为保存压缩后的数据的流
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, dataOutputStream);
                        aBoolean = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            //第一个参数为需要压缩的格式，第二个参数为压缩后图片保存的质量，第三个参数为保存压缩后的数据的流
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, dataOutputStream);
                            aBoolean = false;
                        } catch (Exception e1) {

                            e1.printStackTrace();
                            aBoolean = true;
                        }
                    }

                    // Encodes the bitmap again into memory only to log the JPEG size in KB;
                    // nothing here reaches the request.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                    Log.e("bitmapSize==", "bitmap==" + (double) bos.toByteArray().length / 1024);


                } catch (Exception e) {
                    // If decodeFile returned null, both compress calls above throw, then the
                    // logging compress throws into this catch, so aBoolean stays true and the raw
                    // file is sent.
                    e.printStackTrace();
                    // 压缩过程出错时改为上传原文件
                    aBoolean = true;
                }
            }


            // Taken when no downsampling was needed or when decoding or encoding failed.
            if (aBoolean) {
                //获取临时文件大小
                file = new File(localPath);
                lengthOfFile = (file.length() / 1024.0);
                Log.e("bitmapSize==", "临时文件大小222: " + lengthOfFile + " KB");

                FileInputStream fileInputStream = new FileInputStream(localPath);//文件输入流
                byte[] buf = new byte[1024];
                int len;//缓冲区
                while ((len = fileInputStream.read(buf)) != -1) {
                    dataOutputStream.write(buf, 0, len);
                }
                fileInputStream.close();
            }

            // Both branches stop right after the file data, so one CRLF and closing boundary
            // finish the body.
            dataOutputStream.writeBytes(newLine);
            dataOutputStream.writeBytes(boundaryPrefix + boundary + boundaryPrefix + newLine);

            dataOutputStream.flush();
            str = readUtf8(httpURLConnection.getInputStream()).trim();//去掉首尾的空格
            dataOutputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
            str = "";
        }
        return str;
    }


    /**
     * 论坛发帖图片上传
     *
     * @param serverUrl  上传URL
     * @param localPath  图片本地路径
     * @param userFile   文件名字
     */
    public static String uploadForumPicFileV2(String serverUrl, String localPath, String userFile) throws IOException {
        // Throws instead of returning an empty string, and disconnects in the finally block
        // whenever a connection was opened.
        final String newLine = "\r\n";
        final String boundaryPrefix = "--";
        HttpURLConnection httpURLConnection = null;
        DataOutputStream dataOutputStream = null;
        String responseStr = "";

        try {
            // 1. 验证文件是否存在
            File file = new File(localPath);
            // File checks run before any connection is opened. Their exceptions are thrown outside
            // the inner try, so the logging catch there does not see them.
            if (!file.exists() || !file.isFile()) {
                throw new FileNotFoundException("File not found: " + localPath);
            }

            if (!file.canRead()) {
                throw new IOException("File not readable: " + localPath);
            }

            // 2. 生成随机字符串作为 boundary
            String boundary = "----" + UUID.randomUUID().toString().replace("-", "");

            try {
                // 3. 建立 HTTP 连接
                URL url = new URL(serverUrl);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setRequestMethod("POST");
                // Times are in milliseconds; the default of 0 would mean no limit.
                httpURLConnection.setConnectTimeout(15000); // 15秒连接超时
                httpURLConnection.setReadTimeout(30000);    // 30秒读取超时
                httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                httpURLConnection.setRequestProperty("Charset", "UTF-8");
                httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                // 4. 发送文件
                dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                try (FileInputStream fis = new FileInputStream(file)) {
                    // 写入 multipart 头部
                    byte[] headerBytes = (boundaryPrefix + boundary + newLine).getBytes(StandardCharsets.UTF_8);
                    byte[] dispositionBytes = ("Content-Disposition: form-data; name=\"userFile\"; filename=\"" + userFile + "\"" + newLine).getBytes(StandardCharsets.UTF_8);
                    byte[] headerEndBytes = (newLine).getBytes(StandardCharsets.UTF_8);

                    dataOutputStream.write(headerBytes);
                    dataOutputStream.write(dispositionBytes);
                    dataOutputStream.write(headerEndBytes);

                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = fis.read(buf)) != -1) {
                        dataOutputStream.write(buf, 0, len);
                    }
                    dataOutputStream.flush();

                    // 写入 multipart 尾部
                    byte[] tailBytes = (newLine + boundaryPrefix + boundary + boundaryPrefix + newLine).getBytes(StandardCharsets.UTF_8);
                    dataOutputStream.write(tailBytes);
                    dataOutputStream.flush();
                } catch (Throwable e) {
                    // 出错时关闭输出流，关闭时的异常附加到原异常上
                    try {
                        // Closes the output stream on any failure. An error from that close is
                        // attached as suppressed, so the original error is the one rethrown.
                        // Precise rethrow lets this Throwable pass through a method declaring only
                        // IOException.
                        dataOutputStream.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                    throw e;
                }

                // The body is closed before asking for the status, which then waits for the
                // server's reply.
                dataOutputStream.close();
                // 检查响应码
                int responseCode = httpURLConnection.getResponseCode();
                // For status 400 and above, the error body goes into the IOException message,
                // empty if the error stream is null. The catch below logs and rethrows it.
                if (responseCode >= 400) {
                    try (InputStream errorStream = httpURLConnection.getErrorStream()) {
                        String errorResponse = readStream(errorStream, "UTF-8");
                        throw new IOException("Server responded with error code " + responseCode + ": " + errorResponse);
                    }
                }

                try (InputStream inputStream = httpURLConnection.getInputStream()) {
                    // readStream joins lines without separators, and this reply is not trimmed,
                    // unlike the other two methods.
                    responseStr = readStream(inputStream, "UTF-8");
                }
            } catch (IOException e) {
                Log.e("UploadError", "Upload failed for file: " + localPath, e);
                throw e;
            }

        } finally {
            // 清理资源
            if (httpURLConnection != null) {
                httpURLConnection.disconnect(); // 最后断开连接
            }
        }

        return responseStr;

    }

    /**
     * Reads the whole stream as UTF-8 text. The stream is left open.
     */
    private static String readUtf8(InputStream inputStream) throws IOException {
        // Bytes are collected first and decoded once, so a multi-byte UTF-8 character split across
        // two 1 KB reads still decodes correctly.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = inputStream.read(buf)) != -1) {
            bytes.write(buf, 0, len);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * 从 InputStream 中读取字符串
     *
     * @param inputStream 输入流
     * @param charsetName 字符编码
     * @return 字符串内容
     * @throws IOException IO异常
     */
    private static String readStream(InputStream inputStream, String charsetName) throws IOException {
        // A null stream, as getErrorStream gives when there is no error body, reads as empty.
        if (inputStream == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        // Closing the reader also closes inputStream; readLine strips line terminators, so "a\nb"
        // comes back as "ab".
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, charsetName))) {
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
        }
        return result.toString();
    }

}
