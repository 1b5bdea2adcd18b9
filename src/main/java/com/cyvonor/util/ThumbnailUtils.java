/*
 * Downscales a bitmap so its longer side fits within maxSide while keeping the aspect ratio;
 * smaller bitmaps pass through.
 */
package com.cyvonor.util;

import android.graphics.Bitmap;

/**
 * 聊天图片缩略图
 */
public class ThumbnailUtils {

	public enum ChatThumbnailType {
		IMAGE_MESSAGE
	}

	/**
	 * 按类型生成缩略图：长边缩到maxSide像素以内，保持比例，原图更小时不放大
	 */
	public static Bitmap getChatThumbnail(Bitmap bitmap, int maxSide, ChatThumbnailType type) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int longSide = Math.max(w, h);
		if (longSide <= maxSide) {
			// Returns the same instance, not a copy, when the bitmap is already small enough.
			return bitmap;
		}
		// For example, 2000x1000 with maxSide 400 gives scale 0.2 and a 400x200 bitmap. The max(1,
		// ...) keeps very thin images at least one pixel wide or high.
		float scale = (float) maxSide / longSide;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
	}
}
