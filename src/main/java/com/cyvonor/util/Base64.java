/*
 * Thin wrapper over the platform Base64 codec: decode accepts the DEFAULT flags, and encode uses
 * NO_WRAP so the output is a single unbroken line.
 */
package com.cyvonor.util;

/**
 * Base64编解码(不换行)
 */
public class Base64 {

	public static byte[] decode(String str) {
		return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
	}

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
