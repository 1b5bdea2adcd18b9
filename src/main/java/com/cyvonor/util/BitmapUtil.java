/*
 * Loads, downsamples, scales and saves images. File decoding goes through getBitmap(String), which
 * falls back to decodeWantedBitmap when a full decode runs out of memory. decodeWantedBitmap
 * shrinks only by powers of two, so its result can still be larger than MAX_SIDE. compressBitmap
 * then scales it exactly with getBitmap(Bitmap, int, int). None of the methods keep state between
 * calls.
 */
package com.cyvonor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片处理工具类
 */
public class BitmapUtil {

	/** 压缩后图片长边的最大像素 */
	private static final int MAX_SIDE = 1280;

	/**
	 * 从本地文件读取图片，文件不存在或解码失败时返回null
	 */
	public static Bitmap getBitmap(String filePath) {
		// A blank or missing path returns null before any decode is tried, so the out-of-memory
		// fallback below is only reached for files that exist.
		if (UtilString.isBlank(filePath) || !new File(filePath).exists()) {
			return null;
		}
		try {
			return BitmapFactory.decodeFile(filePath);
		} catch (OutOfMemoryError e) {
			// If the full-size decode runs out of memory, the file is decoded again with a
			// power-of-two sample size capped by MAX_SIDE instead of failing.
			e.printStackTrace();
			return decodeWantedBitmap(filePath, MAX_SIDE, MAX_SIDE);
		}
	}

	/**
	 * 按比例缩放图片，使其不超过给定的宽高(不放大)
	 */
	public static Bitmap getBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		// The smaller ratio keeps the aspect ratio and makes both sides fit. For example,
		// 4000x3000 into 1280x1280 gives min(0.32, 0.4267) = 0.32, so the result is 1280x960.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		if (scale >= 1) {
			return bitmap;
		}
		// Rounding a very thin image could give 0, which createScaledBitmap rejects, so each side
		// is kept at 1 or more.
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * 按需要的宽高计算采样率解码，减少内存占用
	 */
	public static Bitmap decodeWantedBitmap(String filePath, int wantedWidth, int wantedHeight) {
		if (UtilString.isBlank(filePath)) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only outWidth and outHeight and allocates no pixels. If the file
		// can't be decoded, these stay non-positive, the loop below never runs, and the final
		// decode returns null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int sample = 1;
		if (wantedWidth > 0 && wantedHeight > 0) {
			// The sample keeps doubling only while the halved image would still cover the wanted
			// size on both sides. For example, 4000x3000 with 1280 gives sample 2 (2000x1500),
			// because 4000/4 = 1000 is already below 1280.
			while (options.outWidth / (sample * 2) >= wantedWidth && options.outHeight / (sample * 2) >= wantedHeight) {
				sample *= 2;
			}
		}
		// The bounds-only flag must be cleared, or the second decode would again return no bitmap.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * 按屏幕大小的上限解码本地图片
	 */
	public static Bitmap getScaledBitmap(String filePath) {
		return decodeWantedBitmap(filePath, MAX_SIDE, MAX_SIDE);
	}

	/**
	 * 压缩图片：长边超过1280像素时等比缩小
	 */
	public static Bitmap compressBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		return getBitmap(bitmap, MAX_SIDE, MAX_SIDE);
	}

	/**
	 * 把图片以JPEG(质量80)存到缓存目录的临时文件，失败返回null
	 */
	public static File saveToTempFile(Bitmap bitmap, Context context) {
		if (bitmap == null || context == null) {
			return null;
		}
		FileOutputStream out = null;
		try {
			// createTempFile picks a unique name in the cache directory, so repeated calls never
			// overwrite one another.
			File file = File.createTempFile("img_", ".jpg", context.getCacheDir());
			out = new FileOutputStream(file);
			// JPEG has no alpha channel, so transparent areas don't survive this save.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 缩略图文件名：在扩展名前加"_small"，例如 a.jpg 得 a_small.jpg
	 */
	public static String getSmallImageName(String name) {
		if (name == null) {
			return null;
		}
		// The last dot is used. For example, "a.b.png" gives "a.b_small.png", and a name with no
		// dot just gets "_small" appended.
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return name + "_small";
		}
		return name.substring(0, dot) + "_small" + name.substring(dot);
	}

	/**
	 * base64图片(可带 data:image/...;base64, 前缀)解码成Bitmap
	 */
	public static Bitmap base64ToBitmap(String base64Data) {
		if (UtilString.isBlank(base64Data)) {
			return null;
		}
		// Everything up to and including "base64," is dropped, so a data-URI prefix such as
		// "data:image/png;base64," is removed. A bare Base64 string passes through unchanged.
		int comma = base64Data.indexOf("base64,");
		if (comma >= 0) {
			base64Data = base64Data.substring(comma + "base64,".length());
		}
		try {
			// Malformed Base64 throws IllegalArgumentException, which the catch turns into null.
			// Bytes that decode but aren't an image make decodeByteArray return null.
			byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 以RGB_565读取资源图片，省内存
	 */
	public static Bitmap ReadBitmapById(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, but it drops alpha, so
		// transparent resources render opaque.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeStream(context.getResources().openRawResource(resId), null, options);
	}
}
