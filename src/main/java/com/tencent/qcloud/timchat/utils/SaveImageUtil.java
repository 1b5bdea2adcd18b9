/*
 * Writes a bitmap as a full-quality JPEG into the shared Pictures collection through MediaStore,
 * and shows a toast for success or failure.
 */
package com.tencent.qcloud.timchat.utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.OutputStream;

/**
 * 保存图片到相册
 */
public class SaveImageUtil {

    public static void saveBitmapToAlbum(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            // A null bitmap only shows the failure toast.
            Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        ContentValues values = new ContentValues();
        // The display name is built from the current milliseconds, for example "IMG_1000.jpg".
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Places the image under the Pictures folder of shared storage.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        try {
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = context.getContentResolver().openOutputStream(uri);
            // Quality 100 keeps JPEG compression at its highest quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            Toast.makeText(context, "已保存到相册", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            // Any error while inserting or writing shows the failure toast instead of propagating.
            Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
        }
    }
}
