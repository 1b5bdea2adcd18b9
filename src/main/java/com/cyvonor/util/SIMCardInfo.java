/*
 * Reads the device's line number through TelephonyManager, returning null without READ_PHONE_STATE
 * permission.
 */
package com.cyvonor.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * 手机SIM卡信息
 */
public class SIMCardInfo {

	private Context context;
	private TelephonyManager telephonyManager;

	public SIMCardInfo(Context context) {
		this.context = context;
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 本机号码(可能带+86)，没有权限或读不到时返回null
	 */
	public String getNativePhoneNumber() {
		if (telephonyManager == null
				|| context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		try {
			// This may still return null or an empty string when the SIM doesn't expose a number.
			return telephonyManager.getLine1Number();
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		}
	}
}
