/*
 * Parses an Alipay authorization result map. resultStatus is copied as is, and the result string
 * is split on "&" into key=value pairs, from which four known keys are kept. A field stays null
 * when its key is absent or when the map or result is null.
 */
package com.cyvonor.util;

import java.util.Map;

/**
 * 支付宝授权结果：result串(a=1&b=2)中取result_code、auth_code、user_id、alipay_open_id
 */
public class AuthResult {

	private String resultStatus;
	private String resultCode;
	private String authCode;
	private String userId;
	private String alipayOpenId;

	/**
	 * removeBrackets为true时去掉值两端的引号或花括号
	 */
	public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
		if (rawResult == null) {
			return;
		}
		resultStatus = rawResult.get("resultStatus");
		String result = rawResult.get("result");
		if (result == null) {
			return;
		}
		for (String pair : result.split("&")) {
			// Splits on the first "=", so "auth_code=ab=c" gives "ab=c". Pairs without "=" are
			// skipped.
			int idx = pair.indexOf('=');
			if (idx < 0) {
				continue;
			}
			String key = pair.substring(0, idx);
			String value = pair.substring(idx + 1);
			if (removeBrackets) {
				value = removeBrackets(value);
			}
			// When a key repeats, the later pair overwrites the earlier one.
			if ("result_code".equals(key)) {
				resultCode = value;
			} else if ("auth_code".equals(key)) {
				authCode = value;
			} else if ("user_id".equals(key)) {
				userId = value;
			} else if ("alipay_open_id".equals(key)) {
				alipayOpenId = value;
			}
		}
	}

	private String removeBrackets(String str) {
		// Strips one matching pair only, so "\"abc\"" gives abc and "{x}" gives x. A single quote
		// or mismatched ends are left unchanged.
		if (str.length() >= 2 && (str.startsWith("\"") && str.endsWith("\"") || str.startsWith("{") && str.endsWith("}"))) {
			return str.substring(1, str.length() - 1);
		}
		return str;
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getAuthCode() {
		return authCode;
	}

	public String getUserId() {
		return userId;
	}

	public String getAlipayOpenId() {
		return alipayOpenId;
	}
}
