/*
 * Static, stateless string and bitmap helpers. It offers blank checks that other utilities use as
 * guards, PNG and size-capped JPEG encoding, and number extraction. It also gives MD5 hex,
 * query-string parsing for push parameters and whitespace stripping.
 */
package com.cyvonor.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class UtilString {

	/**
	 * null、空串或只含空白字符时为true
	 */
	public static boolean isBlank(String str) {
		// trim removes only characters up to U+0020, so a string of full-width spaces is not
		// blank.
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * null或空串时为true，空格不算空
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 图片转字节数组(微信分享缩略图)，needRecycle为true时转换后回收原图
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		if (bmp == null) {
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG ignores the quality value. Recycling comes after compress, so the pixels are already
		// encoded.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 压缩图片直到不超过maxkb千字节(微信缩略图上限)，质量最低降到10
	 */
	public static byte[] bitmap2Bytes2(Bitmap image, int maxkb) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 90;
		// Starts at quality 100, then retries at 90, 80 and down to 10 while the size in KB
		// exceeds maxkb. The last attempt is returned even if still larger. KB is floored, so 20.9
		// KB passes a limit of 20.
		while (baos.toByteArray().length / 1024 > maxkb && options >= 10) {
			baos.reset();
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);
			options -= 10;
		}
		return baos.toByteArray();
	}

	/**
	 * 取字符串中的第一个数字(可带小数)，没有数字时返回null，例如"2片"得"2"
	 */
	public static String getNumberFromStr(String str) {
		if (str == null) {
			return null;
		}
		// Matches the first run of digits with an optional fraction. For example, "1.5g" gives
		// "1.5", "-3" gives "3", and "1." gives "1".
		Matcher m = Pattern.compile("\\d+(\\.\\d+)?").matcher(str);
		if (m.find()) {
			return m.group();
		}
		return null;
	}

	/**
	 * 32位小写MD5
	 */
	public static String md5(String str) {
		if (str == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Masking to 0..255 stops negative bytes from sign-extending, giving two hex
				// digits per byte and 32 in all.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the decimal hashCode is returned instead of a hex digest.
			return String.valueOf(str.hashCode());
		}
	}

	/**
	 * 解析 a=1&b=2 形式的查询串(js返回值两端的引号会去掉)，值按UTF-8解码
	 */
	public static Map<String, String> parseUrlQuery(String query) {
		Map<String, String> map = new HashMap<String, String>();
		if (isBlank(query)) {
			return map;
		}
		query = query.trim();
		// Strips one pair of surrounding double quotes, then drops everything up to the first '?',
		// so a full URL is accepted too.
		if (query.length() >= 2 && query.startsWith("\"") && query.endsWith("\"")) {
			query = query.substring(1, query.length() - 1);
		}
		if (query.indexOf('?') >= 0) {
			query = query.substring(query.indexOf('?') + 1);
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			// Splits at the first '=', so a=b=c gives key a and value b=c. A bare key maps to an
			// empty string, and a later duplicate key overwrites the earlier one. Decoding turns +
			// into a space, and if decoding fails the raw value is kept.
			int idx = pair.indexOf('=');
			String key = idx >= 0 ? pair.substring(0, idx) : pair;
			String value = idx >= 0 ? pair.substring(idx + 1) : "";
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			map.put(key, value);
		}
		return map;
	}

	/**
	 * 去掉换行符(\r \n)，用于单行显示
	 */
	public static String removeNewLineFlag(String str) {
		if (str == null) {
			return null;
		}
		// Each CR and LF is simply removed, so words on either side of a break are joined without
		// a space, unlike replaceLineFeed.
		return str.replaceAll("[\\r\\n]", "");
	}

	/**
	 * 去掉空格、制表符和换行符
	 */
	public static String replaceBlank(String str) {
		if (str == null) {
			return "";
		}
		// \s already covers tab, CR and LF, so every whitespace character is removed. Null gives
		// an empty string here rather than null.
		return str.replaceAll("\\s*|\t|\r|\n", "");
	}

	/**
	 * 换行符替换成空格
	 */
	public static String replaceLineFeed(String str) {
		if (str == null) {
			return "";
		}
		// A CRLF pair becomes a single space because the alternation tries \r\n before the single
		// characters.
		return str.replaceAll("\\r\\n|\\r|\\n", " ");
	}
}
