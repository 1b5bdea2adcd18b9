/*
 * Computes lowercase hex MD5 digests and builds a 32-character random string by hashing a random
 * long plus a nanosecond clock value.
 */
package com.cyvonor.util;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * MD5摘要与随机串
 */
public class MD5 {

	private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	/**
	 * 字节数组的MD5，32位小写十六进制，失败返回null
	 */
	public static String getMessageDigest(byte[] buffer) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(buffer);
			char[] str = new char[digest.length * 2];
			int k = 0;
			for (byte b : digest) {
				// The byte is sign-extended to int, so the mask is what keeps the high nibble in
				// 0-15. For example, byte 0xA3 gives 'a' from this line and '3' from the next.
				str[k++] = HEX_DIGITS[b >>> 4 & 0xf];
				str[k++] = HEX_DIGITS[b & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 32位随机串(签名用)
	 */
	public static String genNonceStr() {
		SecureRandom random = new SecureRandom();
		// The sum may overflow, which only wraps the value. The decimal text is plain ASCII, so
		// the default charset doesn't change the digest.
		return getMessageDigest(String.valueOf(random.nextLong() + System.nanoTime()).getBytes());
	}
}
