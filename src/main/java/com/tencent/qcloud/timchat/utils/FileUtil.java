/*
 * Helpers for files under the app cache directory. They build paths there and create temporary
 * recording files. getFilePath resolves a Uri to a local path: file Uris are used directly, and
 * other Uris are copied into the cache under the provider's display name or a time-based fallback
 * name.
 */
package com.tencent.qcloud.timchat.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.cyvonor.application.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具：缓存目录、临时文件、Uri转本地路径
 */
public class FileUtil {

    public enum FileType {
        AUDIO,
    }

    private static File cacheDir() {
        return MyApplication.getContext().getCacheDir();
    }

    /**
     * 缓存目录下该文件名的完整路径
     */
    public static String getCacheFilePath(String fileName) {
        // Only builds the path; the file need not exist.
        return new File(cacheDir(), fileName).getAbsolutePath();
    }

    /**
     * 在缓存目录创建一个临时文件
     */
    public static File getTempFile(FileType type) {
        // Every type gets the ".aac" suffix, and the type name in lower case is the prefix.
        String suffix = ".aac";
        try {
            // createTempFile adds a unique part and creates the file; if that throws, a File named
            // with the current milliseconds is returned without being created on disk.
            return File.createTempFile(type.name().toLowerCase(), suffix, cacheDir());
        } catch (Exception e) {
            return new File(cacheDir(), type.name().toLowerCase() + System.currentTimeMillis() + suffix);
        }
    }

    /**
     * Uri对应的本地文件路径；content://的内容先复制到缓存目录
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // File Uris already point at a local path, so no copy is made.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Fallback name used when the provider reports no usable display name.
        String name = "file" + System.currentTimeMillis();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0 && cursor.getString(index) != null) {
                    // getName keeps only the last path segment, and empty, "." and ".." are
                    // rejected, so the copy always lands directly inside the cache directory.
                    String displayName = new File(cursor.getString(index)).getName();
                    if (!displayName.isEmpty() && !".".equals(displayName) && !"..".equals(displayName)) {
                        name = displayName;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A cached file with the same name is overwritten.
        File file = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to open or copy returns null, so callers must check the result.
            return null;
        }
        return file.getAbsolutePath();
    }
}
